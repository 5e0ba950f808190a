/*
 * Merges several trend-record tables into one random-access table whose rows group the records
 * that share a timestamp. The constructor builds the column list first and then reads every table
 * fully into memory. It walks the tables together, each time taking the earliest pending timestamp
 * and pulling the matching record from each table, leaving null for tables without one. Cursors
 * and rows read from this prebuilt list, and each cell is fetched by casting its column to
 * MultiColumn and handing it the merged record.
 */
package com.tridium.bacnet.ui.history;

import com.tridium.bacnet.history.BBacnetTrendRecord;
import com.tridium.history.collection.BRecordTable;
import com.tridium.history.collection.HistoryColumns;
import com.tridium.history.collection.PropertyColumn;

import java.util.ArrayList;

import javax.baja.collection.AbstractRow;
import javax.baja.collection.BIRandomAccessTable;
import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.collection.Row;
import javax.baja.collection.TableCursor;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIObject;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BMultiRecordTable extends BObject implements BIRandomAccessTable<BMultiRecord>
{
   public BMultiRecordTable(BITable<BBacnetTrendRecord>[] recTables, String[] histNames)
   {
      // histNames must be set before getColumns runs, because the column naming reads it.
      this.histNames = histNames;
      columns = getColumns(recTables);
      recList = mergeRecTables(recTables);
   }
   
   public Type getType()
   {
      return TYPE;
   }

   /**
    * Drains the whole table into an array; try-with-resources closes the cursor even if reading
    * fails.
    */
   private BObject[] getRecsFromTable(BITable<BBacnetTrendRecord> t)
   {
     ArrayList<BBacnetTrendRecord> alist = new ArrayList<BBacnetTrendRecord>();
     
      try(TableCursor<BBacnetTrendRecord> c = t.cursor())
      {
        while (c.next())
        {
          BBacnetTrendRecord rec = c.get();
          alist.add(rec);
        }
      
        return alist.toArray(new BBacnetTrendRecord[alist.size()]);
      }
   }
   
   /**
    * Example: table A holds times 1 and 3, table B holds 1 and 2; the rows become [A1, B1], [null,
    * B2], [A3, null].
    */
   private ArrayList<BMultiRecord> mergeRecTables(BITable<BBacnetTrendRecord>[] recTables)
   {  
      ArrayList<BMultiRecord> al = new ArrayList<BMultiRecord>(128);
      
      int numTabls = recTables.length;
      
      // Position of the next unconsumed record in each table; a table is exhausted once its
      // position reaches its array length.
      int[] ndxs = new int[numTabls];
      
      BObject[][] recs = new BObject[numTabls][];
     
      for(int i = 0; i < numTabls; i++)
      {
        recs[i] = getRecsFromTable(recTables[i]);
        ndxs[i] = 0;
      }

      // The loop runs only while at least one table still has a record, so empty tables add no
      // rows.
      boolean process = false;
      for(int i = 0; i < numTabls; i++)
        if(recs[i].length > 0) process = true;
      
      while(process)
      {
         // Starts at the latest possible time so that any pending timestamp replaces it as the
         // minimum.
         BAbsTime nxtTm = BAbsTime.END_OF_TIME;
         
         for(int i = 0; i < numTabls; i++)
         {
            BBacnetTrendRecord rec = getNextRecord(i, ndxs, recs);
            if(rec != null)
            {
               BAbsTime ts = rec.getTimestamp();
               if (ts.isBefore(nxtTm)) nxtTm = ts;
            }
         }

         BBacnetTrendRecord[] btrs = new BBacnetTrendRecord[numTabls];
         
         for(int i = 0; i < numTabls; i++)
         {
            BBacnetTrendRecord rec = getNextRecord(i, ndxs, recs);
            // Only one record per table is consumed per row, so two records in one table with the
            // same timestamp land in consecutive rows.
            if ( (rec != null) && ( nxtTm.equals(rec.getTimestamp()) ) )
            {
               btrs[i] = rec;
               ndxs[i]++;
            }
            else btrs[i] = null;
         }
         
         // Every merged record has one slot per input table, in input order, null where that table
         // had no record at this time.
         al.add(new BMultiRecord(btrs));
         
         // loop while have at least one record from any table
         
         process = false;
         
         for(int i = 0; i < numTabls; i++)
         {
            if(getNextRecord(i, ndxs, recs)!= null)
            {
               process = true;
               break;
            }
         }
      }
      return al;
   }
 
   private BBacnetTrendRecord getNextRecord(int tbl, int[] ndxs, BObject[][] recs)
   {
      int nxtNdx = ndxs[tbl];
      
      // Null past the end is how exhausted tables are signalled to both the minimum search and the
      // loop test.
      if (nxtNdx >= recs[tbl].length) return null;
      
      return (BBacnetTrendRecord)recs[tbl][nxtNdx];
   }

   private ColumnList getColumns(BITable<?>[] results)
   {
      HistoryColumns columns = new HistoryColumns(10);
      
      // Needs at least one table, the first being a BRecordTable with at least five columns, or
      // the cast or array access throws.
      BRecordTable rec = (BRecordTable)results[0];
      Column[] cols = rec.getColumns().list();

      //add first 5 columns as is
      for (int i = 0; i < 5; i++)
      {
         if (cols[i] instanceof PropertyColumn)
         {
            PropertyColumn pc = (PropertyColumn)cols[i];
            // The shared leading columns get index -1, marking them as not tied to one input
            // table.
            columns.addColumn( new MultiColumn(pc.getProperty(), pc.getDisplayName(null), pc.getFacets(), -1));
         } 
      }

      //add rest of columns with a synthetic name that identifies the history
      for (int i = 0; i < results.length; i++)
      {
         rec = (BRecordTable)results[i];
         cols = rec.getColumns().list();
         
         for (int n = 5; n < cols.length; n++)
         {
          
            if (cols[n] instanceof PropertyColumn)
            {
               PropertyColumn pc = (PropertyColumn)cols[n];
               String nam = histNames[i];
               // With more than one value column the name is qualified: a seven-column table named
               // h yields columns "h.x" and "h.y"; a six-column table yields just "h".
               if(cols.length > 6)
                  nam = nam.concat(".").concat(pc.getDisplayName(null));
               // Passes the table index i so the column matches the slot of that table in each
               // merged record.
               columns.addColumn( new MultiColumn(pc.getProperty(), nam, pc.getFacets(), i) );
            } 
         }
      }
      return columns;
   }
   

   @Override
   public TableCursor<BMultiRecord> cursor()
   {
      return new RecordCursor(recList);
   }

   @Override
   public ColumnList getColumns()
   {
      return columns;
   }

   public BFacets getTableFacets()
   {
      return tableFacets;
   }

   @Override
   public Row<BMultiRecord> get(int row)
   {
      // An out-of-range row index throws from the ArrayList.
      return new RecordCursorRow(recList.get(row));
   }

   @Override
   public int size()
   {
      return recList.size();
   }

   private class RecordCursor implements TableCursor<BMultiRecord>
   {
      public RecordCursor(ArrayList<BMultiRecord> recList)
      {
         myList = recList;
      }

      public BITable<BMultiRecord> getTable()
      {
         return BMultiRecordTable.this;
      }

      public Context getContext()
      {
         return null;
      }

      /**
       * Example with two rows: calls return true (index 0), true (index 1), then false at index 2
       * and false on every later call; an empty list returns false at once.
       */
      @Override
      public boolean next()
      {
         int count = myList.size();
         if (index == count)
            return false;
         index++;
         return !(index == count);
      }

      @Override
      public BMultiRecord get()
      {
         // Calling get before the first next uses index -1 and throws.
         return myList.get(index);
      }

      public Row<BMultiRecord> row()
      {
         return new RecordCursorRow(get());
      }

      public BIObject cell(Column column)
      {
         return row().cell(column);
      }

      @Override
      public void close()
      {
      }

      /**
       * Starts before the first row, so next must be called before get.
       */
      int index = -1;

      ArrayList<BMultiRecord> myList;
   }

   /**
    * Wraps one merged record; any column passed in must be a MultiColumn or the cast throws.
    */
   class RecordCursorRow extends AbstractRow<BMultiRecord>
   {
      RecordCursorRow(BMultiRecord mrec)
      {
         super(BMultiRecordTable.this, mrec);
         multiRecord = mrec;
      }

      @Override
      public BIObject cell(Column column)
      {
         return ((MultiColumn)column).get(multiRecord);
      }

      public int getCellFlags(Column column)
      {
         return ((MultiColumn)column).getFlags(multiRecord);
      }

      public BFacets getCellFacets(Column column)
      {
         return ((MultiColumn)column).getFacets(multiRecord);
      }

    	public Row<BMultiRecord> safeCopy()
    	{
        // The copy wraps the same merged record object in a new row.
        return new RecordCursorRow((BMultiRecord)rowObject());
      }

     private BMultiRecord multiRecord;
   }

   private String[] histNames;
   private ColumnList columns;
   private BFacets tableFacets;
   private ArrayList<BMultiRecord> recList;

   public static final Type TYPE = Sys.loadType(BMultiRecordTable.class);
}
