package com.ralnobex.sonar.salesforce.unittest.tests;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * One test method result read from JSON; every field stays null when its key is missing from the
 * input.
 */
public class Test {
  
  /**
   * As in Record, the anonymous subclass keeps the element type for Gson, so a list of Test is
   * produced rather than untyped maps.
   */
  public static final TypeToken<ArrayList<Test>> TYPE =
        new TypeToken<ArrayList<Test>>() {
            // Type meta-object for fromJson()
        };

  @SerializedName("Id")
  @Expose
  private String id;
  @SerializedName("AsyncApexJobId")
  @Expose
  private String asyncApexJobId;
  @SerializedName("MethodName")
  @Expose
  private String methodName;
  @SerializedName("Message")
  @Expose
  private String message;  
  @SerializedName("ApexClass")
  @Expose
  private ApexClass apexClass;
  /**
   * Boxed, so a missing value stays null instead of zero; unboxing it without a check throws
   * NullPointerException.
   */
  @SerializedName("RunTime")
  @Expose 
  private Integer runTime;
  @SerializedName("QueueItemId")
  @Expose 
  private String queueItemId;
  @SerializedName("StackTrace")
  @Expose 
  private String stackTrace;          
  /**
   * Kept as the raw string, with no check against a fixed set of values.
   */
  @SerializedName("Outcome")
  @Expose 
  private String outcome;
  @SerializedName("ApexTestRunResultId")
  @Expose 
  private String apexTestRunResultId;
  
  /**
   *
   * @return
   *     The apexClass
   */
  public ApexClass getApexClass() {
      return apexClass;
  }

  /**
   *
   * @param apexClass
   *     The ApexClass
   */
  public void setApexClass(ApexClass apexClass) {
      this.apexClass = apexClass;
  }

  /**
   *
   * @return
   *     The asyncApexJobId
   */
  public String getAsyncApexJobId() {
      return asyncApexJobId;
  }

  /**
   *
   * @param asyncApexJobId
   *     The AsyncApexJobId
   */
  public void setAsyncApexJobId(String asyncApexJobId) {
      this.asyncApexJobId = asyncApexJobId;
  }
 
  /**
   *
   * @return
   *     The apexTestRunResultId
   */
  public String getApexTestRunResultId() {
      return apexTestRunResultId;
  }

  /**
   *
   * @param apexTestRunResultId
   *     The ApexTestRunResultId
   */
  public void setApexTestRunResultId(String apexTestRunResultId) {
      this.apexTestRunResultId = apexTestRunResultId;
  }
  /**
   *
   * @return
   *     The id
   */
  public String getId() {
      return id;
  }

  /**
   *
   * @param id
   *     The ID
   */
  public void setId(String id) {
      this.id = id;
  }
 
  /**
   * 
   * @return
   *     The message
   */
  public String getMessage() {
      return message;
  }

  /**
   * 
   * @param message
   *     The Message
   */
  public void setMessage(String message) {
      this.message = message;
  }
  
  /**
   * 
   * @return
   *     The methodName
   */
  public String getMethodName() {
      return methodName;
  }

  /**
   * 
   * @param methodName
   *     The MethodName
   */
  public void setMethodName(String methodName) {
      this.methodName = methodName;
  }
  
  /**
   * 
   * @return
   *     The outcome
   */
  public String getOutcome() {
      return outcome;
  }

  /**
   * 
   * @param outcome
   *     The Outcome
   */
  public void setOutcome(String outcome) {
      this.outcome = outcome;
  }
  
  /**
   * 
   * @return
   *     The queueItemId
   */
  public String getQueueItemId() {
      return queueItemId;
  }

  /**
   * 
   * @param queueItemId
   *     The QueueItemId
   */
  public void setQueueItemId(String queueItemId) {
      this.queueItemId = queueItemId;
  }
  
  /**
   * 
   * @return
   *     The runTime
   */
  public Integer getRunTime() {
      return runTime;
  }

  /**
   * 
   * @param runTime
   *     The RunTime
   */
  public void setRunTime(Integer runTime) {
      this.runTime = runTime;
  }
  
  /**
   * 
   * @return
   *     The stackTrace
   */
  public String getStackTrace() {
      return stackTrace;
  }

  /**
   * 
   * @param stackTrace
   *     The StackTrace
   */
  public void setStackTrace(String stackTrace) {
      this.stackTrace = stackTrace;
  }
  

}
