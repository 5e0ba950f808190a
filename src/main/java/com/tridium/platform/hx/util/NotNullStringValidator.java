/*
 * Rejects a field value that is null or whose string form is empty after trimming, throwing a
 * localized "platform" lexicon error that names the field; callers share the single instance.
 */
package com.tridium.platform.hx.util;

import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableRuntimeException;

public class NotNullStringValidator implements SimpleValidator
{
   /**
    * private constructor to prevent instantiation
    */
   private NotNullStringValidator()
   {
   }
   
   public void checkValid(String fieldName, BSimple value, Context cx) throws Exception
   {
      // toString() is checked after trimming, so a value such as "   " counts as empty and fails
      // just like null.
      if (value == null || 
          value.toString().trim().length() == 0)
      {
         throw new LocalizableRuntimeException("platform", "validator.error.notNull", new String[]{fieldName});
      }
   }
   
   /**
    * The only way to get this validator, since the constructor is private.
    */
   public static NotNullStringValidator INSTANCE = new NotNullStringValidator();
}
