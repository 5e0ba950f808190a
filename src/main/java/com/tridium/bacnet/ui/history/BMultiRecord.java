/*
 * Bundles the records several trend histories hold for one timestamp, one slot per history, with
 * null where a history has none.
 */
package com.tridium.bacnet.ui.history;

import com.tridium.bacnet.history.BBacnetTrendRecord;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BMultiRecord extends BObject
{
   public Type getType(){ return TYPE; }
   public static final Type TYPE = Sys.loadType(BMultiRecord.class);

   BMultiRecord(BBacnetTrendRecord[] btrs)
   {
      recs = btrs;

      for(int i = 0; i < recs.length; i++)
      {
         if(recs[i] != null)
         {
            base = (recs[i]);
            break;
         }
      }
   }

   /**
    * Index -1 returns the first non-null record, which columns shared by all histories read from.
    */
   BBacnetTrendRecord getRecord(int i)
   {
      if(i < 0)
         return base;
      else
         return recs[i];
   }

   BBacnetTrendRecord base;
   BBacnetTrendRecord[] recs;

}
