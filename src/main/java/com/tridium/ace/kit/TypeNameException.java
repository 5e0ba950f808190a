/*
 * Checked exception that CatalogKit.add throws when the kit already holds a type with the same
 * name.
 */
package com.tridium.ace.kit;

public class TypeNameException
  extends Exception
{
  public TypeNameException()
  {
    super();
  }

  public TypeNameException( String msg )
  {
    super( msg );
  }

  public TypeNameException( String msg, Throwable cause )
  {
    super( msg, cause );
  }
}
