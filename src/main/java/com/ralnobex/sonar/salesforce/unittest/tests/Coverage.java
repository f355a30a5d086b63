package com.ralnobex.sonar.salesforce.unittest.tests;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

// The coverage records of a test run.
public class Coverage {

  @SerializedName("records")
  @Expose
  private List<Record> records = new ArrayList<>();

  /**
   * 
   * @return
   *     The records
   */
  public List<Record> getRecords() {
      return records;
  }

}
