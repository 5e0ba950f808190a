/*
 * Stores a reference value in one database column by handing the work to the translator for the
 * referenced type's single key property. The constructor resolves the target type from the default
 * ref and reads the default value of that type's key. It then builds the inner key translator from
 * that value. The column's SQL type, prepared-statement writes and result-set reads all pass
 * through that translator. A ref that is not bound is written as a typed SQL NULL, and a NULL
 * column is read back as a ref built from the type spec alone.
 */
package com.tridium.orion.priv.db.trans;

import com.tridium.orion.BRef;
import com.tridium.orion.OrionException;
import com.tridium.orion.OrionType;
import com.tridium.rdb.jdbc.RdbmsDialect;
import com.tridium.rdb.jdbc.RdbmsPreparedStatement;
import com.tridium.rdb.jdbc.RdbmsResultSet;
import com.tridium.rdb.jdbc.trans.BColumnTranslator;
import com.tridium.rdb.jdbc.trans.BSqlType;

import javax.baja.sys.BComplex;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

public class BRefTranslator
   extends BColumnTranslator
{
   public BRefTranslator(RdbmsDialect d, BValue defaultValue)
   {
      super(d, defaultValue);
     
      // The default value must be a BRef, or this cast fails; its target type spec fixes the
      // referenced type for every value this translator handles.
      BRef ref = (BRef) defaultValue;
      refTypeSpec = ref.getTargetTypeSpec();

      // The resolved type must be an OrionType, since its key properties decide which column holds
      // the ref.
      OrionType refType = (OrionType)refTypeSpec.getResolvedType();
      Property[] key = refType.getKey();
      // A ref maps to exactly one column, so a null key or a key of two or more properties is
      // rejected.
      if (key == null || key.length != 1)
         throw new OrionException("Ref types can have only one key.");
      // A default instance of the target type supplies the key's default value, and
      // TranslatorFactory picks the inner translator from that value's type.
      BComplex cmp = (BComplex)refTypeSpec.getInstance();
      BValue val = cmp.get(key[0]);      
      refTrans = TranslatorFactory.make(d, val);      
   }
       
   public BSqlType getSqlType()
   {
      return refTrans.getSqlType();
   }
   
   public void setPreparedStatementValue(RdbmsPreparedStatement s, int index, BValue v, Context cx)
   {
      BRef ref = (BRef)v;
      // A bound ref writes only its id through the key translator; otherwise the NULL is typed
      // from the key's SQL type so the driver gets the right JDBC code.
      if (ref.isBound())
         refTrans.setPreparedStatementValue(s, index, ref.getId(), cx);
      else
         s.setNull(index, lookupJdbcType(getDialect(), refTrans.getSqlType(), cx));
   }

   public BValue getResultSetValue(RdbmsResultSet r, int index, Context cx)
   {
      // A NULL column yields a ref with only the type spec; any other value must come back from
      // the key translator as a BSimple to become the ref's id.
      if (r.isNull(index))
         return BRef.make(refTypeSpec);
      return BRef.make(refTypeSpec, (BSimple)refTrans.getResultSetValue(r, index, cx));
   }
  
   // Maps a BSqlType ordinal to the dialect's JDBC type code.
   private static int lookupJdbcType(RdbmsDialect dialect,
                                     BSqlType sqlType,
                                     Context cx)
   {
      switch(sqlType.getOrdinal())
      {
         case 0:
            return dialect.getJdbcTypeInt();

         case 1:
            return dialect.getJdbcTypeLong();

         case 2:
            return dialect.getJdbcTypeFloat();

         case 3:
            return dialect.getJdbcTypeDouble();

         case 4:
            return dialect.getJdbcTypeBoolean();

         case 5:
            return dialect.getJdbcTypeTimestamp();
            
         case 6:
            return dialect.getJdbcTypeChar();
           
         case 7:
            // Ordinal 7 maps to CLOB only when a context is given and its facets set "clob" to
            // true; a null context gives VARCHAR.
            if (cx != null && cx.getFacets().getb("clob", false))
               return dialect.getJdbcTypeClob();
            else
               return dialect.getJdbcTypeVarchar();

         case 9:
            return dialect.getJdbcTypeUuid();
               
         case 10:
            return dialect.getJdbcTypeBlob();

         case 11:
            return dialect.getJdbcTypeDate();

         // Ordinals with no case here throw IllegalStateException.
         default:
            throw new IllegalStateException();
      }
   }
   
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BRefTranslator.class);
   
   private BTypeSpec refTypeSpec;
   /**
    * Translator for the key column, built once in the constructor and used for the SQL type,
    * writes and reads.
    */
   private BColumnTranslator refTrans;
}
