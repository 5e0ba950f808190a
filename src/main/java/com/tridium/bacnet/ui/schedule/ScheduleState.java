package com.tridium.bacnet.ui.schedule;

import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrState;

public class ScheduleState extends MgrState
{
  public static ScheduleState getState() { return state; }
  /**
   * Both managers return the same key, so import and export share one saved state.
   */
  public static String toKey(BBacnetScheduleImportManager manager) { return KEY; }
  public static String toKey(BBacnetScheduleExportManager manager) { return KEY; }

    @Override
   public void save(BAbstractManager manager)
   {
      super.save( manager);
      // Remembered so restore can tell whether the shell is still at the same place.
      lastSaveTwinOrd = manager.getWbShell().getActiveOrd();
   }
   
    @Override
   public void restore(BAbstractManager manager)
   {
      super.restore( manager);
      if ( lastSaveTwinOrd == null)
         return;
      BOrd restoreTwinOrd = manager.getWbShell().getActiveOrd();
      // verify its still in same path...else don't bother using saved state data.
      // View queries are not compared.
      OrdQuery[] restoreQuery = restoreTwinOrd.parse();
      OrdQuery[] saveQuery = lastSaveTwinOrd.parse();
      // Only the shared leading queries are compared, so a shorter or longer path that agrees on
      // them still restores. Any pair where either side begins with "view" is skipped.
      int len = Math.min( restoreQuery.length, saveQuery.length);
      for ( int i=0; i<len; i++)
      {
         String r = restoreQuery[i].toString();
         String s = saveQuery[i].toString();
         if ( !r.startsWith( "view") && !s.startsWith( "view") && !restoreQuery[i].toString().equals( saveQuery[i].toString()))
            return;
      }
      
      restoreForOrd(manager);
   }

   /**
    * Save the state for the current ord.
    *
    * @param mgr the manager to use for saving the current state.
    */
   @Override
   protected void saveForOrd(BAbstractManager mgr)
   {
      super.saveForOrd( mgr);
      ScheduleLearn lrn = (ScheduleLearn)mgr.getLearn();
      
      lastLearn = lrn.lastLearn;
   }

   /**
    * Restore the state for the current ord.
    *
    * @param mgr the manager to use for restoring the current state.
    */
   @Override
   protected void restoreForOrd(BAbstractManager mgr)
   {
      super.restoreForOrd( mgr);
      ScheduleLearn lrn = (ScheduleLearn)mgr.getLearn();

      // Null until a save has captured discovery results, so the first restore leaves the learn
      // table alone.
      if ( lastLearn != null )
      {
         lrn.updateRoots( lastLearn);
      }
   }

  private static ScheduleState state = new ScheduleState();
  private static final String KEY = "bacnet:BacnetScheduleManager";

   static void d(String s)
   {
      System.out.println( "SchState:" + s);
   }

  BOrd lastSaveTwinOrd;
  Object[] lastLearn;
}
