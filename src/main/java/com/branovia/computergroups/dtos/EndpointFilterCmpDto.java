/*
 * Holds two named filter queries side by side, name1 going with query1 and name2 with query2, for
 * code that compares them; every field starts null and the fluent setters return this for
 * chaining.
 */
package com.branovia.computergroups.dtos;

import java.util.List;

public class EndpointFilterCmpDto {

  String name1;
  String name2;
  List<SmartGroupFilterDto> query1;
  List<SmartGroupFilterDto> query2;

  public String getName1() {
    return name1;
  }

  public EndpointFilterCmpDto setName1(String name1) {
    this.name1 = name1;
    return this;
  }

  public String getName2() {
    return name2;
  }

  public EndpointFilterCmpDto setName2(String name2) {
    this.name2 = name2;
    return this;
  }


  public List<SmartGroupFilterDto> getQuery1() {
    return query1;
  }

  /**
   * Stores the caller's list itself, so later changes to that list show through getQuery1.
   */
  public EndpointFilterCmpDto setQuery1(List<SmartGroupFilterDto> query1) {
    this.query1 = query1;
    return this;
  }

  public List<SmartGroupFilterDto> getQuery2() {
    return query2;
  }

  public EndpointFilterCmpDto setQuery2(List<SmartGroupFilterDto> query2) {
    this.query2 = query2;
    return this;
  }
}
