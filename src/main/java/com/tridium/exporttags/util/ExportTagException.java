/*
 * Builds checked exceptions whose messages come from lexicon patterns of the export tag module.
 * Each is keyed by name and filled with zero, one or several arguments, with or without a cause.
 */
package com.tridium.exporttags.util;

import com.tridium.exporttags.BNiagaraExportTag;

import javax.baja.sys.BajaException;
import javax.baja.util.BFormat;

public final class ExportTagException
   extends BajaException
{
   public ExportTagException(String key)
   {
      // An empty argument array formats the pattern with no substitutions.
      super(BFormat.getLexiconPattern(moduleName, key, new String[0]));
   }
   
   public ExportTagException(String key, String arg)
   {
      super(BFormat.getLexiconPattern(moduleName, key, new String[] {arg}));
   }
   
   public ExportTagException(String key, String[] args)
   {
      super(BFormat.getLexiconPattern(moduleName, key, args));
   }
   
   public ExportTagException(String key,  Throwable cause)
   {
      super(BFormat.getLexiconPattern(moduleName, key, new String[0]), cause);
   }
   
   public ExportTagException(String key, String arg, Throwable cause)
   {
      super(BFormat.getLexiconPattern(moduleName, key, new String[] {arg}), cause);
   }
   
   public ExportTagException(String key, String[] args, Throwable cause)
   {
      super(BFormat.getLexiconPattern(moduleName, key, args), cause);
   }
   
   /**
    * The module name is read once from the type of BNiagaraExportTag and used for every lexicon
    * lookup.
    */
   private final static String moduleName = BNiagaraExportTag.TYPE.getModule().getModuleName();
}
