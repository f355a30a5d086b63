package com.ralnobex.sonar.salesforce.unittest.tests;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

// The covered and uncovered line numbers of one coverage record.
public class RecordCoverage {

  @SerializedName("coveredLines")
  @Expose
  private List<Integer> coveredLines;

  @SerializedName("uncoveredLines")
  @Expose
  private List<Integer> uncoveredLines;

  /**
   * 
   * @return
   *     The coveredLines
   */
  public List<Integer> getCoveredLines() {
      return coveredLines;
  }

  /**
   * 
   * @return
   *     The uncoveredLines
   */
  public List<Integer> getUncoveredLines() {
      return uncoveredLines;
  }

}
