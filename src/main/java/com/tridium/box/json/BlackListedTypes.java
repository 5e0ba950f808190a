package com.tridium.box.json;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.baja.nre.util.Array;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BSimple;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * There are Bajatypes that should never make it into the API
 * layer. Passwords are a good example. Utility class to pull
 * these out and keep them secure.
 *
 *
 */
public final class BlackListedTypes
{
  private BlackListedTypes()
  {
  }

  /**
   * Simple helper to tell us if a type or any of its super types are blacklisted.
   */
  public static boolean isTypeBlackListed(Type type)
  {
    // Type.is also matches subtypes, so a subclass of a listed type is blacklisted too.
    for(int i=0; i<types.length; ++i)
    {
      if(type.is(types[i]))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Get the blacklisted Types
   *
   * @return a handle on the internal Type array.  Do not modify!!!
   */
  public static Type[] getBlacklistedTypes()
  {
    // The array is shared; writing to it changes the blacklist for every caller.
    return types;
  }

  private static final String[] typeSpecs = {
    "baja:Blob",
    "baja:Password"
  };
  private static Type[] types;

  /*-
  ////////////////////////////////////////////////////////////////
  // Helpers
  ////////////////////////////////////////////////////////////////

  /**
   * Initialize the types members
   */
  static
  {
    // Built once at class load; later changes to the system property have no effect.
    Array<Type> blacklist = new Array<>(Type.class);
    for(int i=0; i<typeSpecs.length; ++i)
    {
      try
      {
        Type t = Sys.getType(typeSpecs[i]);
        // Only BSimple types may be listed; a non-simple type throws, and that throw is swallowed
        // below, so the entry is skipped.
        if(!t.is(BSimple.TYPE))
        {
          throw new BajaRuntimeException("Cannot black list non-Simple Type: " + t);
        }

        blacklist.add(t);
      }
      catch(Throwable ignore)
      {
      }
    }

    // Extra specs come from the box.blackListedTypes property, separated by ';', for example
    // "a:X;b:Y" adds two types. Reading it inside doPrivileged lets it work under a security
    // manager.
    String[] userTypeSpecs = TextUtil.splitAndTrim(AccessController.doPrivileged(
      new PrivilegedAction<String>()
      {
        @Override
        public String run()
        {
          return System.getProperty("box.blackListedTypes", "");
        }
      }), ';');
    for(int i=0; i<userTypeSpecs.length; ++i)
    {
      try
      {
        Type t = Sys.getType(userTypeSpecs[i]);
        if(!t.is(BSimple.TYPE))
        {
          throw new BajaRuntimeException("Cannot black list non-Simple User Type: " + t);
        }

        blacklist.add(t);
      }
      catch(Throwable ignore)
      {
      }
    }

    // trim() gives an array sized to the entries that were actually added.
    types = blacklist.trim();
  }
}
