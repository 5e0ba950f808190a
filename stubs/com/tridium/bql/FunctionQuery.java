// Stand-in for the BQL engine (com.tridium.bql): a query that calls the function of a type,
// "module:Type(arguments)"; spec names the type.
package com.tridium.bql;

import javax.baja.bql.BqlQuery;
import javax.baja.util.BTypeSpec;

public class FunctionQuery
  extends BqlQuery
{
  public FunctionQuery(String body)
  {
    super(body);
    spec = BTypeSpec.make(body.substring(0, body.indexOf('(')).trim());
  }

  /** Whether the body is a function call of a type. */
  public static boolean isFunction(String body) { return body.trim().matches("[A-Za-z]\\w*:[A-Za-z]\\w*\\s*\\(.*\\)"); }

  public final BTypeSpec spec;
}
