package com.ralnobex.sonar.salesforce.unittest.tests;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

// The test method results and coverage of a test run, as the Salesforce CLI writes them.
public class Results {

  @SerializedName("tests")
  @Expose
  private List<Test> tests;

  @SerializedName("coverage")
  @Expose
  private Coverage coverage;

  /**
   * 
   * @return
   *     The tests
   */
  public List<Test> getTests() {
      return tests;
  }

  /**
   * 
   * @param tests
   *     The tests
   */
  public void setTests(List<Test> tests) {
      this.tests = tests;
  }

  /**
   * 
   * @return
   *     The coverage
   */
  public Coverage getCoverage() {
      return coverage;
  }

  /**
   * 
   * @param coverage
   *     The coverage
   */
  public void setCoverage(Coverage coverage) {
      this.coverage = coverage;
  }

}
