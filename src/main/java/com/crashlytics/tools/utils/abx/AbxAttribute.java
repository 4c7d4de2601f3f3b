/*
 * Holds one parsed attribute's name, value and index as mutable fields filled in by setters.
 */
package com.crashlytics.tools.utils.abx;

public class AbxAttribute {

  private String _name;
  private String _value;
  private int _index;

  public String getName() {
    return _name;
  }

  public void setName(String name) {
    _name = name;
  }

  public String getValue() {
    return _value;
  }

  public void setValue(String value) {
    _value = value;
  }

  public void setIndex(int index) {
    _index = index;
  }
}
