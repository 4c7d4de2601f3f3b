/*
 * Pairs a pooled string with its index in the pool.
 */
package com.crashlytics.tools.utils.abx;

public class AbxStringPoolEntry {

  private final String _value;
  private final int _index;

  public AbxStringPoolEntry(String value, int index) {
    _value = value;
    _index = index;
  }

  public String getValue() {
    return _value;
  }

  public int getIndex() {
    return _index;
  }
}
