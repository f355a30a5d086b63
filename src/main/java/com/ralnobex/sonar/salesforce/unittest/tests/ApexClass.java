package com.ralnobex.sonar.salesforce.unittest.tests;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

// An Apex class or trigger, as a row of its own or as the reference of a result.
public class ApexClass {

  /**
   * As in Record, the anonymous subclass keeps the element type for Gson.
   */
  public static final TypeToken<ArrayList<ApexClass>> TYPE =
          new TypeToken<ArrayList<ApexClass>>() {
            // Type meta-object for fromJson()
          };

  @SerializedName("Id")
  @Expose
  private String id;

  @SerializedName("Name")
  @Expose
  private String name;

  @SerializedName("NamespacePrefix")
  @Expose
  private String namespacePrefix;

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
   * @return
   *     The name
   */
  public String getName() {
      return name;
  }

  /**
   * 
   * @return
   *     The namespacePrefix
   */
  public String getNamespacePrefix() {
      return namespacePrefix;
  }

}
