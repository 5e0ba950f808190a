/*
 * Resolves "obix" ords by wrapping the base target, then passing the query to a sub-scheme picked
 * by the path's first name, with any "?..." suffix dropped. The registry def under
 * "obix.scheme.<name>" is decoded as a type spec and instantiated. Instances that report
 * themselves cachable are kept in a static map keyed by def, guarded by the class lock. An empty
 * path or "/" returns the wrapped base itself.
 */
package com.tridium.obix.naming;

import com.tridium.obix.util.ObixUtils;

import java.util.HashMap;

import javax.baja.naming.BOrdScheme;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SyntaxException;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * BObixOrdScheme implementation of OrdScheme "obix".
 * The first name of the path selects a registered sub-scheme
 * which resolves the rest of the query.
 */
@NiagaraType(ordScheme="obix")
public class BObixOrdScheme
  extends BOrdScheme
{

  public static final BObixOrdScheme INSTANCE = new BObixOrdScheme();
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixOrdScheme.class);
  private BObixOrdScheme() { super("obix"); }
  
////////////////////////////////////////////////////////////////
// BOrdScheme
////////////////////////////////////////////////////////////////  
  
  public OrdQuery parse(String body)
  {
    return new ObixQuery(body, ObixUtils.toPathArray(body));
  }
  
  public OrdTarget resolve(OrdTarget base, OrdQuery ordQuery)
  {
    ObixQuery query = (ObixQuery)ordQuery;

    // Wrapping happens before the branch, so even the root path yields an ObixTarget.
    base = new ObixTarget(base, null);

    String path = query.getBody();

    // obix:/
    if ("/".equals(path) || path.isEmpty())
    {
      return base;
    }
    else
    {
      String name = query.nameAt(0);
      // For example, a first name "points?x=1" selects the key "obix.scheme.points".
      int qMark = name.indexOf('?');
      if (qMark >= 0)
      {
        name = name.substring(0, qMark);
      }
      // query
      String def = Sys.getRegistry().getDef("obix.scheme." + name);
      BIObixScheme sch = getScheme(def);
      try
      {
        base = sch.resolve(base, query);
      }
      catch(UnresolvedException ux)
      {
        // Replaces the sub-scheme's message with one naming the whole query body; the caught
        // exception is not chained.
        throw new UnresolvedException("Cannot resolve " + query.getBody());
      }
      return base;
    }
  }

////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////
  
  protected BIObixScheme getScheme(String def)
  {
    try
    {  
      // The map is only read or written under the class lock, while the instance is built outside
      // it.
      synchronized (BObixOrdScheme.class)
      {
        if (schemes != null)
        {
          BIObixScheme ret = schemes.get(def);
          if (ret != null) return ret;
        }
      }
      BTypeSpec spec = (BTypeSpec)BTypeSpec.DEFAULT.decodeFromString(def);
      BIObixScheme ret = (BIObixScheme)spec.getInstance();
      // Schemes that are not cachable are built afresh on every resolve.
      if (ret.isCachable())
      {
        synchronized (BObixOrdScheme.class)
        {
          if (schemes==null) schemes = new HashMap<String, BIObixScheme>();
          schemes.put(def, ret);
        }
      }
      return ret;
    }
    catch(Exception x)
    {
      // Any decoding, instantiation or cast failure surfaces as a SyntaxException naming the def.
      throw new SyntaxException("Invalid subscheme: "+def, x);
    }
  }
  
  /**
   * Stays null until the first cachable scheme is stored.
   */
  protected static HashMap<String, BIObixScheme> schemes = null;

}
