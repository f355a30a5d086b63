package com.ralnobex.sonar.salesforce.unittest.tests;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

// Code coverage result returned for a tested class or trigger.
public class Record {

  /**
   * The anonymous subclass keeps the generic element type that erasure would drop, so Gson can
   * build a list of Record rather than of untyped maps.
   */
  public static final TypeToken<ArrayList<Record>> TYPE =
          new TypeToken<ArrayList<Record>>() {
            // Type meta-object for fromJson()
          };
      
  @SerializedName("Coverage")
  @Expose
  private RecordCoverage coverage;
  
  @SerializedName("ApexClassOrTrigger")
  @Expose
  private ApexClass apexClassOrTrigger;
  
  @SerializedName("ApexTestClass")
  @Expose
  private ApexClass apexTestClass;
  
  /**
   * Boxed so that an absent key leaves null rather than zero; callers must check before unboxing.
   */
  @SerializedName("NumLinesCovered")
  @Expose
  private Integer numLinesCovered;
  
  @SerializedName("NumLinesUncovered")
  @Expose
  private Integer numLinesUncovered;

  /**
   * 
   * @return
   *     The apexClassOrTrigger
   */
  public ApexClass getApexClassOrTrigger() {
      return apexClassOrTrigger;
  }

  /**
   * 
   * @param apexClassOrTrigger
   *     The apexClassOrTrigger
   */
  public void setApexClassOrTrigger(ApexClass apexClassOrTrigger) {
      this.apexClassOrTrigger = apexClassOrTrigger;
  }
  
  /**
   * 
   * @return
   *     The apexTestClass
   */
  public ApexClass getApexTestClass() {
      return apexTestClass;
  }

  /**
   * 
   * @param apexTestClass
   *     The apexTestClass
   */
  public void setApexTestClass(ApexClass apexTestClass) {
      this.apexTestClass = apexTestClass;
  }

  /**
   * 
   * @return
   *     The coverage
   */
  public RecordCoverage getCoverage() {
      return coverage;
  }

  /**
   * 
   * @param coverage
   *     The coverage
   */
  public void setCoverage(RecordCoverage coverage) {
      this.coverage = coverage;
  }

  /**
   * 
   * @return
   *     The numLinesCovered
   */
  public Integer getNumLinesCovered() {
      return numLinesCovered;
  }

  /**
   * 
   * @param numLinesCovered
   *     The NumLinesCovered
   */
  public void setNumLinesCovered(Integer numLinesCovered) {
      this.numLinesCovered = numLinesCovered;
  }

  /**
   * 
   * @return
   *     The numLinesUncovered
   */
  public Integer getNumLinesUncovered() {
      return numLinesUncovered;
  }

  /**
   * 
   * @param numLinesUncovered
   *     The NumLinesUncovered
   */
  public void setNumLinesUncovered(Integer numLinesUncovered) {
      this.numLinesUncovered = numLinesUncovered;
  }
    
}
