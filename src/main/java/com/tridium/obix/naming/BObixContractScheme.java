/*
 * Builds a fresh instance of the type named by the query's second path name and returns it as the
 * target. Parsing the type spec and creating the object sit in separate try blocks. A bad spec
 * becomes BadUriErr, while any failure in loading or instantiating the type is wrapped in
 * WrapperException.
 */
package com.tridium.obix.naming;

import com.tridium.obix.util.BadUriErr;
import com.tridium.obix.util.WrapperException;
import com.tridium.util.AbstractStubGen;

import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SyntaxException;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * ObixContractScheme obix sub-scheme resolving to an instance
 * of the type named by the query's type spec.
 */
public class BObixContractScheme
  extends BObject
  implements BIObixScheme
{

////////////////////////////////////////////////////////////////
// BIAgent
////////////////////////////////////////////////////////////////

  public boolean isCachable()
  {
    return true;
  }

  public OrdTarget resolve(OrdTarget base, OrdQuery q)
    throws SyntaxException, UnresolvedException
  {
    BTypeSpec spec = null;
    BObject o = null;
    try
    {
      ObixQuery query = (ObixQuery)q;
      // Index 1 is used because index 0 is the sub-scheme name itself. A path with only one name
      // throws an index exception, which the catch below reports as BadUriErr.
      String typespec = query.nameAt(1);
      spec = (BTypeSpec)BTypeSpec.DEFAULT.decodeFromString(typespec);
    }
    catch(Exception x)
    {
      throw new BadUriErr(x.toString());
    }

    try
    {
      // spec is non-null here, because any failure in the block above has already thrown.
      Type t = spec.getResolvedType();
      // abstract types are instantiated through a generated concrete stub
      if (t.isAbstract()) o = (BObject)AbstractStubGen.getConcreteClass(t.getTypeClass()).newInstance();
      else o = t.getInstance();

      return new ObixTarget(base, o);
    }
    catch(Exception x)
    {
      throw new WrapperException(x);
    }
  }
  
////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixContractScheme.class);
  
}
