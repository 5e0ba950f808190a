package com.tridium.exporttags.tags;

import com.tridium.nd.history.BNiagaraSystemHistoryImport;
import com.tridium.nv.NiagaraVirtualUtil;

import javax.baja.category.BCategoryMask;
import javax.baja.driver.history.BArchiveFolder;
import javax.baja.job.BJob;
import javax.baja.naming.SlotPath;
import javax.baja.nd.BINiagaraStation;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/*
 * Represents a history import that creates a system history import object
 * under the target parent.
 */
public final class BSystemHistoryImportTag
   extends BHistoryImportTag
{
   /*-
   class BSystemHistoryImportTag
   {
     systemTagPatterns        (| string |)
   }
   -*/
   /*@ $com.tridium.exporttags.tags.BSystemHistoryImportTag(2243691018)1.0$ @*/

   //region Property "systemTagPatterns"
   
   /**
    * Slot for the <code>systemTagPatterns</code> property.
    * @see com.tridium.exporttags.tags.BSystemHistoryImportTag#getSystemTagPatterns
    * @see com.tridium.exporttags.tags.BSystemHistoryImportTag#setSystemTagPatterns
    */
   public static final Property systemTagPatterns = newProperty(0, "",null);

   /**
    *
    * @return the value of the <code>systemTagPatterns</code> <i>systemTagPatterns</i> property.
    * @see #setSystemTagPatterns
    */
   public String getSystemTagPatterns()
   {
       return getString( systemTagPatterns );
   }

   /**
    * Set the <code>systemTagPatterns</code> property.
    * @param v value.
    * @see #getSystemTagPatterns
    */
   public void setSystemTagPatterns( String v )
   {
       setString( systemTagPatterns, v, null);
   }

   //endregion Property "systemTagPatterns"

   //region Type

   @Override
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BSystemHistoryImportTag.class);

   //endregion Type

   /**
    * Get the type of folder to be used in the hierarchy of
    * import destinations.
    */
   @Override
   protected Type getFolderType()
   {
      return BArchiveFolder.TYPE;
   }

   /**
    * Creates or reuses the system history import named after this tag under the target parent,
    * copies the tag patterns onto it, applies config overrides, registers it as a target and runs
    * it at once. The patterns are set before configImport so that step sees them, and execute is
    * invoked last so the run uses the finished configuration.
    */
   @Override
   protected void doJoin(BINiagaraStation target, BJob job, Subscriber s, BCategoryMask handleCategories,
                         Context cx)
      throws Exception
   {
      String importName = getHistoryImportName().format(this);
      // The formatted name may hold characters not allowed in a slot name, so it is escaped; the
      // escaped form is what is looked up and registered as the target.
      if (!SlotPath.isValidName(importName))
      {
         importName = SlotPath.escape(importName);
      }
      // The cast assumes findInstance returns an instance of the requested type.
      BNiagaraSystemHistoryImport imp = (BNiagaraSystemHistoryImport)NiagaraVirtualUtil.findInstance(getTargetParent(), importName,
         BNiagaraSystemHistoryImport.TYPE);
      imp.setString(BNiagaraSystemHistoryImport.systemTagPatterns,getSystemTagPatterns(),cx);
      s.subscribe(getConfigOverrides());
      configImport(imp, cx);
      addTarget(importName, imp, cx);
      imp.invoke(BNiagaraSystemHistoryImport.execute, null, cx);
   }

   @Override
   public String getDefaultHistoryImportName()
   {
      // The default import name is this tag's own slot name.
      return getName();
   }
}
