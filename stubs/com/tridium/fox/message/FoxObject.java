// Stand-in for the framework's fox protocol (com.tridium.fox.message): a message item holding a
// value (a simple or a component tree), as its value document.
package com.tridium.fox.message;

public class FoxObject
  extends FoxTuple
{
  public FoxObject(String name, String document)
  {
    super(name);
    this.document = document;
  }

  /** The value's document (as ValueDocEncoder writes it). */
  public final String document;
}
