// Stand-in for the framework's runtime utilities (com.tridium.nre.util): one element of a value
// document as a pull decoder sees it: its name and its attributes.
package com.tridium.nre.util;

public interface IElement
{
  String name();
  String get(String attrName);
  String get(String attrName, String def);
}
