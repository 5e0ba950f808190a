/*
 * A uniform view of a JavaScript value: navigate it by member name or index, call its methods,
 * test and convert it to Java primitives, and set members. setMember throws unless an
 * implementation overrides it.
 */
package com.tridium.workbench.web.browser;

/**
 * Simple interface to provide common access to JS values
 */
public interface IJs
{
  IJs[] toArray();
  IJs get(String nm);
  IJs get(int i);
  IJs call(String nm, Object... args);

  boolean isNumber();
  int toInt();
  double toDouble();
  boolean isBoolean();
  boolean toBool();
  boolean isNull();
  default void setMember(String name, Object value) { throw new IllegalStateException("Cannot call setMember on IJs"); }
  void set(String name, boolean value);
  void set(String name, String value);
  void set(String name, int value);
  void set(String name, double value);

  boolean isObject();

  IJs[] emptyArray = new IJs[0];
}
