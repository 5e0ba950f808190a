/*
 * Hands out column translators and caches one for each dialect instance and value type, so
 * repeated requests share a translator. The cache key joins the dialect's identity hash and the
 * value's type name with semicolons.
 */
package com.tridium.orion.priv.db.trans;

import com.tridium.orion.BRef;
import com.tridium.rdb.jdbc.RdbmsDialect;
import com.tridium.rdb.jdbc.trans.BColumnTranslator;

import java.util.HashMap;
import java.util.Map;

import javax.baja.sys.BValue;
import javax.baja.util.BTypeSpec;

public abstract class TranslatorFactory
{
   public static BColumnTranslator make(RdbmsDialect d, BValue defaultValue)
   {
      StringBuffer buf = new StringBuffer();
      if (defaultValue instanceof BRef)
      {
         BRef ref = (BRef)defaultValue;
         BTypeSpec targetSpec = ref.getTargetTypeSpec();
         // References also add their resolved target type, so references to different types get
         // separate translators even though their value type is the same.
         buf.append(String.valueOf(System.identityHashCode(d)))
            .append(";")
            .append(defaultValue.getType().toString())
            .append(";")
            .append(targetSpec.getResolvedType().toString());
      }
      else
         buf.append(String.valueOf(System.identityHashCode(d)))
            .append(";")
            .append(defaultValue.getType().toString());
      String key = buf.toString();

      // Lookup and creation happen under one lock, so concurrent callers with the same key get the
      // same instance.
      synchronized (TRANSLATORS)
      {
         BColumnTranslator trans = TRANSLATORS.get(key);
         if (trans == null)
         {
            trans = BColumnTranslator.makeTranslator(d, defaultValue);
            TRANSLATORS.put(key, trans);
         }
         return trans;
      }
   }


   private static final Map<String,BColumnTranslator>  TRANSLATORS = new HashMap<String,BColumnTranslator>();
}
