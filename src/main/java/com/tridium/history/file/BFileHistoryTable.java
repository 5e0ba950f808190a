package com.tridium.history.file;

import com.tridium.history.db.BHistoryDbTable;
import com.tridium.history.db.BLocalHistoryDatabase;
import com.tridium.history.file.fixed.BFixedLengthHistoryTable;
import com.tridium.history.file.recstore.BRecordStoreHistoryTable;
import com.tridium.history.io.FileRandomAccess;
import com.tridium.history.io.RandomAccess;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.logging.Level;

import javax.baja.history.BCapacity;
import javax.baja.history.BFullPolicy;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.BIHistoryRecordSet;
import javax.baja.history.HistoryException;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.io.RandomAccessFileInputStream;
import javax.baja.io.RandomAccessFileOutputStream;
import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BIcon;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Queue;

/**
 * Abstract base class for all history tables based on the file system.
 *
 */
public abstract class BFileHistoryTable
  extends BHistoryDbTable
{
////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////   
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFileHistoryTable.class);

  /**
   * Make a new history table with the given configuration and 
   * database.
   */
  public static BFileHistoryTable make(BHistoryDatabase db, BHistoryConfig config, boolean local)
    throws HistoryException
  {
    BFileHistoryTable result = makeDefault(config.makeRecord());
    result.setConfig(config);
    result.setDatabase(db);

    result.setConfig(config);
    result.local = local;

    return result;
  }

  /**
   * Make a history table for test cases
   */
  public static BFileHistoryTable makeTest( BHistoryConfig config, RandomAccess dataAccess )
  {
    BFileHistoryTable result = makeDefault(config.makeRecord());
    result.setConfig(config);
    result.dataAccess = dataAccess;
    return result;
  }
  
  private static BFileHistoryTable makeDefault(BHistoryRecord rec)
  {
    // Fixed-size records get the fixed-length table; all others get the record-store table.
    if(rec.isFixedSize())
      return new BFixedLengthHistoryTable();
    else
      return new BRecordStoreHistoryTable();    
  }
  
  /**
   * Default constructor.
   */
  public BFileHistoryTable()
  {
  }

  public BFileHistoryTable(BHistoryConfig config)
  {
    super(config);
  }

  /**
   * Create a history table from a data table file. 
   */
  public static BFileHistoryTable createFromFile(BHistoryDatabase db, File file, boolean local)
       throws IOException, FileNotFoundException, HistoryException
  {
    if (!file.exists())
      throw new FileNotFoundException(file.getAbsolutePath()+" does not exist.");

      //open it
      int version;
      BHistoryConfig config = null;
      DataInputStream in = null;
      try
      {
        in = new DataInputStream(new FileInputStream(file));

        checkMagic(in.readInt(), file);
        // The file's own version is kept, so an older format such as VERSION_1 is reported as such
        // rather than as VERSION.
        checkVersion(version = in.readInt(), file);
        // the data offset is used in the open process... so 
        // ignore it here
        in.readInt();
  
        //read in the config
        config = (BHistoryConfig)(new ValueDocDecoder(in)).decodeDocument();
        // Local tables are re-homed to this station's name so a file copied from another station
        // opens as local.
        if (local)
        {
          // make sure the id really is local
          BHistoryId id = config.getId();
          if (!(((BLocalHistoryDatabase)db).isLocal(id)))
          {
            id = BHistoryId.make(((BLocalHistoryDatabase)db).getLocalStationName(), id.getHistoryName());
            config.setId(id);
          }
        }
      }
      catch (Exception e)
      {
        // Any failure, including a bad magic number or a decode error, surfaces as an IOException
        // carrying the original message.
        throw new IOException(e.getMessage());
      }
      finally
      {
        if (in != null) in.close();
      }
      

      //create the data Table from the config
      BFileHistoryTable table = BFileHistoryTable.make(db,config,local);
      // Assigning the file directly means getFile does not look it up in the database.
      table.version = version;
      table.file = file;

      return table;
  }

  /**
   * Change the id of a history file directly.
   */
  public static void setId(File file, BHistoryId newId)
  {
    RandomAccessFile access = null;
    try
    {
      // Rewrites the config in place at CONFIG_OFFSET, leaving the magic, version, data offset and
      // data section as they are.
      access = new RandomAccessFile(file, "rws");
      // skip past magic, version and data offset
      InputStream in = new RandomAccessFileInputStream(access, CONFIG_OFFSET);
      BHistoryConfig config = (BHistoryConfig)(new ValueDocDecoder(in)).decodeDocument();
      config.setId(newId);
      
      OutputStream out = new RandomAccessFileOutputStream(access, CONFIG_OFFSET);
      ValueDocEncoder enc = new ValueDocEncoder(out);
      enc.encodeDocument(config);
      out.flush();
    }
    catch (HistoryException e)
    {
      // Rethrown as is so it is not wrapped a second time below.
      throw e;
    }
    catch (Exception e)
    {
      throw new HistoryException(e);
    }
    finally
    {
      if (access != null) try { access.close(); }
      catch (Exception e) {}
    }
  }
  
////////////////////////////////////////////////////////////////
// BDataTable
////////////////////////////////////////////////////////////////   
    
  public File[] getFiles()
  {
    return new File[] { getFile() };
  }
  
  protected File getFile()
  {
    if (file == null)
    {
      BLocalHistoryDatabase db = (BLocalHistoryDatabase)getDatabase();
      if (db == null)
      {
        throw new IllegalStateException("Cannot open a history without a database.");
      }
      // Resolved once from the database and cached. Without a database this method throws.
      file = db.getFile( getConfig().getId(), true );
    }
    return file;
  }
  
////////////////////////////////////////////////////////////////
// version
////////////////////////////////////////////////////////////////
  
  /**
   * The history file version.
   */
  public int getVersion()
  {
    return version;
  }
   
////////////////////////////////////////////////////////////////
// Data
////////////////////////////////////////////////////////////////
  
  /**
   * Get the number of records stored in the data table.
   */
  public final int getRecordCount()
  {
    synchronized (tableLock)
    {
      checkDeleted();
  
      try { return doGetRecordCount(); }
      catch(IOException ex) { throw new HistoryException(ex); }
    }
  }
  
  /**
   * Returns the number of records in this table.
   */
  protected abstract int doGetRecordCount()
    throws IOException;
  
  /**
   * Get the timestamp of the first record stored in the data 
   * table.
   */
  public final BAbsTime getFirstTimestamp()
  {
    synchronized (tableLock)
    {
      checkDeleted();

      try { return doGetFirstTimestamp(); }
      catch(IOException ex) { throw new HistoryException(ex); }
    }
  }

  protected abstract BAbsTime doGetFirstTimestamp()
    throws IOException;
   
  /**
   * Get the timestamp of the most recently added record.  
   */
  public BAbsTime getLastTimestamp()
    throws HistoryException
  {
    synchronized (tableLock)
    {
      checkDeleted();
  
      try { return doGetLastTimestamp(); }
      catch(IOException ex) { throw new HistoryException(ex); }
    }
  }
  
  protected abstract BAbsTime doGetLastTimestamp()
    throws IOException;
    
  /**
   * Gets the most recent record stored in the data table.
   */ 
  public BHistoryRecord getLastRecord()
    throws HistoryException
  {
    synchronized (tableLock)
    {
      checkDeleted();
  
      try { return doGetLastRecord(); }
      catch(IOException ex) { throw new HistoryException(ex); }
    }
  }
  
  protected abstract BHistoryRecord doGetLastRecord()
    throws IOException;

////////////////////////////////////////////////////////////////
// File
////////////////////////////////////////////////////////////////   

  /** Magic bytes used in data files. */
  private static final int MAGIC = -1593380578;
  
  /** The first version of the file format. */
  public static final int VERSION_1 = 1;

  /** The version of the file format supported by this release. */
  public static final int VERSION = 2;  

  /** The default offset for the history config. */
  private static final int CONFIG_OFFSET = 3 * 4;
  
  /** The default data offset  */
  private static final int DEFAULT_DATA_OFFSET = 1600;  

  private File file;
  
  /** 
   * If true, this is a local history, therefore it must always be stored in the local database.
   */
  private boolean local = false;
  
  private RandomAccessFile access;
  private HistoryFileOutput output;
  private RandomAccess dataAccess;
  private int version = VERSION;
  private int dataOffset;
  private boolean resizing = false;
      
  public static void checkMagic(int magic, File f)
    throws IOException
  {
    if (magic != MAGIC) 
    {
      StringBuffer s = new StringBuffer(128);
      s.append("File is not a valid history file. ");
      s.append("Bad magic number (0x");
      // Integer.toString keeps the sign, so a negative value prints with a leading minus rather
      // than as two's complement.
      s.append(Integer.toString(magic, 16).toUpperCase());
      s.append(") for ").append(f.getName());
      throw new IOException(s.toString());
    }
  }
  
  public static void checkVersion(int version, File f)
    throws IOException
  {
    // Only newer formats are rejected; older versions are accepted.
    if (version > VERSION)
    {
      StringBuffer s = new StringBuffer(128);
      s.append("File format version is not supported by this release. ");
      s.append("The maximum version supported by this release is ");
      s.append(VERSION).append(" but the format version for this file is ");
      s.append(version).append('.');
      throw new IOException(s.toString());
    }
  }
  
  private Object lockSync = new Object();
  
////////////////////////////////////////////////////////////////
// BDataTable Initialization
////////////////////////////////////////////////////////////////

  /**
   * Open the underlying data file.
   */
  protected final void doOpen() throws HistoryException
  {
    try
    {
      AccessController.doPrivileged(new DoOpenPrivilegedAction());
    }
    catch(PrivilegedActionException pae)
    {
      // run declares only HistoryException as a checked exception, so that is the only cause
      // expected here.
      throw (HistoryException)pae.getException();
    }
  }
  
  protected abstract void createDataSection() throws IOException;
  
  protected abstract void openDataSection()  throws IOException;
  
  private class DoOpenPrivilegedAction implements PrivilegedExceptionAction<Object>
  {
    public Object run() throws HistoryException  
    {         
      File file = getFile();
      // Must be read before the RandomAccessFile below is constructed: opening in "rw" or "rws"
      // creates a missing file, so checking afterwards would always take the existing-file branch.
      boolean createNew = !file.exists();

      // see if file is already open
      if (access != null) throw new IllegalStateException( "File is already open." );
      
      try
      {
        // open the file for random reads/writes;
        // in migration mode writes are not synchronous
        String openMode = isMigrationMode ? "rw" : "rws";
        // "rws" makes every write reach the device, content and metadata, before returning.
        // Migration mode gives that up for speed.
        access = new RandomAccessFile(file, openMode);
    
        // output class
        output = new HistoryFileOutput(access, this);

        if (createNew)
        {
          // create header for data table file          
          dataOffset = DEFAULT_DATA_OFFSET;
  
          // magic:int - file magic number
          access.writeInt(MAGIC);
    
          // version:int - format version number
          access.writeInt(version);
          
          // data offset, re-written below if the config does not fit
          access.writeInt(dataOffset);
          
          // BHistoryConfig - the table config (start at offset 12 or CONFIG_OFFSET)
          RandomAccessFileOutputStream out = new RandomAccessFileOutputStream(access,CONFIG_OFFSET);
          ValueDocEncoder enc = new ValueDocEncoder(out);
          enc.encodeDocument(getConfig());
          out.flush();
          
          // figure out the correct data offset and re-write
          long configEnd = access.getFilePointer();
          // if we exceed our size, try a bigger offset
          if (configEnd > dataOffset)
          {
            // Doubles until the encoded config fits before the data section. For example, a config
            // ending at byte 2000 moves the offset from 1600 to 3200.
            while(configEnd > dataOffset)
              dataOffset = dataOffset * 2;
            // Offset 8 is the data-offset field, after the 4-byte magic and the 4-byte version.
            access.seek(8); //goto offset for data section start and re-write
            access.writeInt(dataOffset);
          }
          
          // write a 0 at the very end, just so the file is really that big on disk
          if (configEnd < dataOffset-1)
          {
            // Writing one byte at dataOffset-1 makes the file exactly dataOffset bytes long, so
            // the data section starts at the end of the file.
            access.seek(dataOffset-1);
            access.write(0);
          }          
                    
          // create the data section
          access.seek(dataOffset);
          createDataSection();  
          
          // perform any additional opening necessary
          openDataSection();
        } 
        else 
        {
          // read header from existing file

          // check the magic number
          checkMagic(access.readInt(),file);

          // check the version number
          checkVersion(version = access.readInt(),file);
          
          // data offset
          dataOffset = access.readInt();          
          
          // perform any additional opening necessary
          openDataSection();                    
        }
      }
      catch (IOException e)
      {
        // The partly opened file is closed and dropped so a failed open does not hold the handle.
        if (access != null)
        {
          // close file
          try { access.close(); } catch (Exception ignore) {}            
          dataAccess = null;
          access = null;
          output = null;
        }
        throw new HistoryException(e);
      }
     
      return null;
    } 
  }
  
  protected void doFlush()
    throws HistoryException
  {
    try
    {
      flushData();
    }
    catch(IOException ex)
    {
      throw new HistoryException(ex);
    }
  }

  protected abstract boolean flushData() throws IOException;
  
  protected void doClose()
  {
    // close the data section
    try { closeData(); } catch (Exception e) {}
    
    // close file
    try
    {
      access.close();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    // The wrappers are dropped together with the file so nothing keeps using a closed handle.
    dataAccess = null;
    access = null;
    output = null;
    
    BLocalHistoryDatabase db = (BLocalHistoryDatabase)getDatabase();
    if ( db != null )
      db.tableClosed(this);
  }
  
  protected abstract void closeData();
  
  protected boolean doDelete()
  {
    // If the subclass cannot delete its data, nothing is closed and the file stays.
    if (!deleteData()) return false;
    
    // close file
    try
    {
      if (access != null)
      {
        access.close();
        dataAccess = null;
        access = null;
        output = null;
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }

    return (AccessController.doPrivileged(
      (PrivilegedAction<Boolean>) () -> {
        // A table whose file was never resolved has nothing on disk, which counts as deleted.
        if (file != null)
          return file.delete();
        else
          return true;        
      }).booleanValue());
  }
  
  protected abstract boolean deleteData();
  
  /**
   * Rename this history by copying its contents to
   * a new history and deleting the original.
   */
  public void doRenameHistory(String historyName)
  {
    BHistoryId.validateName(historyName);  
    String initName = getConfig().getId().getHistoryName();
    // Renaming to the current name does nothing.
    if (initName != null && initName.equals(historyName)) return;
    BHistoryId newId = BHistoryId.make(getConfig().getId().getDeviceName(), historyName);

    try(HistorySpaceConnection conn = getDatabase().getConnection(null))
    {
      // Refuses to overwrite an existing history. The records are copied before the original is
      // deleted, so a failed delete leaves both histories in place.
      if (conn.exists(newId))
        throw new HistoryException(historyName + " already exists.  Cannot rename history.");
      
      // copy our attributes to the new config
      BHistoryConfig newConfig = (BHistoryConfig)getConfig().newCopy(true);
      newConfig.setId(newId);
      
      // create the new history
      conn.createHistory(newConfig);
      BIHistory newHistory = conn.getHistory(newId);
      
      // read records from cursor and append to new table
      Cursor<BHistoryRecord> keep = timeQuery(null, null, false);
      while (keep.next())
        conn.append(newHistory, (BIHistoryRecordSet)keep.get());
    }
    
    // delete the original history
    if (!delete())
      throw new HistoryException("Cannot delete original history.");
  }

////////////////////////////////////////////////////////////////
// Operations
////////////////////////////////////////////////////////////////   
  
  protected void doResize(BCapacity capacity, BFullPolicy fullPolicy)
  {
    AccessController.doPrivileged(new ResizePrivilegedAction( capacity, fullPolicy ));
  }
  
  private class ResizePrivilegedAction implements PrivilegedAction<Object>
  {
    BCapacity capacity;
    BFullPolicy fullPolicy;
    
    private ResizePrivilegedAction(BCapacity capacity, BFullPolicy fullPolicy)
    {
      this.capacity = capacity;
      this.fullPolicy = fullPolicy;
    }
      
    /**
     * Copies every record into a temporary file built with the new capacity and full policy. It
     * then moves that file to .chk, deletes the original, moves .chk into the original's place and
     * reopens. If the move to .chk or the delete fails, the copy is removed and the original is
     * kept.
     */
    public Object run()
    {
      // get the original file
      File oldFile = getFile();
      
      // create the new history
      String newFilePath = oldFile.getAbsolutePath();
      // "x.hdb" becomes "x.tmp"; only the last three characters are replaced.
      if ( newFilePath.endsWith(".hdb") )
        newFilePath = newFilePath.substring(0, newFilePath.length() - 3) + "tmp";
      File newFile = new File( newFilePath );
      if ( newFile.exists() ) newFile.delete();
      
      // create the new table by copying our attributes to the new config
      BHistoryConfig newConfig = (BHistoryConfig)getConfig().newCopy(true);
      newConfig.setCapacity(capacity);
      newConfig.setFullPolicy(fullPolicy);
      // The temporary table has no database, so its file is assigned directly and getFile never
      // needs one. doClose likewise skips tableClosed for it.
      BFileHistoryTable newTable = BFileHistoryTable.make( null, newConfig, local );
      newTable.file = newFile;
      
      // open the new table
      newTable.open();
      
      // read the data from the original table into the new table
      Cursor<BHistoryRecord> recs = timeQuery(null, null, false);
      while(recs.next())
        newTable.append((BIHistoryRecordSet)recs.get());
      
      // close the new history
      newTable.close();

      // rename the new file to <filename>.chk and delete the original
      try
      {
        // The old and new paths have the same length when the name ends in ".hdb", so for example
        // "x.hdb" becomes "x.chk".
        String chkFilePath = oldFile.getAbsolutePath().substring(0, 
          newFilePath.length() - 3) + "chk";
        File check = new File(chkFilePath);
        if ( check.exists() ) check.delete();
        if (!newFile.renameTo(check))
          throw new HistoryException( "Cannot rename new history: " + newFile.getAbsolutePath() );        
        // From here on the catch block removes the .chk copy rather than the already renamed .tmp
        // path.
        newFile = check;
        if (!doDelete())
          throw new HistoryException("Cannot delete original history.");
      }
      catch ( HistoryException he )
      {
        if ( newFile.exists() ) newFile.delete();
        throw he;
      }
      
      // rename the new table as the original
      if (!newFile.renameTo(oldFile))
        throw new HistoryException( "Cannot rename new history: " + newFile.getAbsolutePath() );
      
      // change our settings to the new config
      resizing=true;
      setConfig(newConfig);
      resizing=false;
      
      // re-open the new table
      doOpen();
      return null;
    }
  };
  
  /**
   * Deleting removes the file, so the following open takes the create path and writes a fresh
   * header and config.
   */
  public void doClear()
  {
    doDelete();
    doOpen();
  }
  
  public void doClear(final BAbsTime before)
  {
    // A null or null-valued time leaves the table untouched.
    if ( before == null || before.isNull())
      return;
    
    // Keeps only the records returned by a query starting at before and rebuilds the file from
    // them. It uses the same .tmp, .chk and rename sequence as resizing.
    final File oldFile = getFile();
    
    try
    {
      AccessController.doPrivileged((PrivilegedExceptionAction<Void>)()->{
        // With no file on disk there is nothing to keep, so this falls back to a full clear.
        if (!oldFile.exists())
        {
          doClear();
          return null;
        }
        
        // create a new history
        String newFilePath = oldFile.getAbsolutePath();
        if ( newFilePath.endsWith(".hdb") )
          newFilePath = newFilePath.substring(0, newFilePath.length() - 3) + "tmp";
        File newFile = new File( newFilePath );
        if ( newFile.exists() ) 
          newFile.delete();
        
        // create the new history table by copying our attributes to the new config
        BHistoryConfig newConfig = (BHistoryConfig)getConfig().newCopy(true);
        BFileHistoryTable newTable = BFileHistoryTable.make( null, newConfig,  local );
        newTable.file = newFile;
        
        // open the new table
        newTable.open();
        
        // read the data from the original table into the new table,
        // close and delete the original, and rename the new table
        // as the original
        {
          // read records from cursor and append to new table
          Cursor<BHistoryRecord> keep = timeQuery(before, null, false);
          while (keep.next())
             newTable.append((BIHistoryRecordSet)keep.get());
          
          // close the new history
          newTable.close();

          // rename the new file to <filename>.chk and delete the original
          try
          {
            String chkFilePath = oldFile.getAbsolutePath().substring(0, newFilePath.length() - 3) + "chk";
            File check = new File(chkFilePath);
            if ( check.exists() ) check.delete();
            if (!newFile.renameTo(check))
              throw new HistoryException( "Cannot rename new history: " + newFile.getAbsolutePath() + " to " + check.getAbsolutePath());        
            newFile = check;
            if (!doDelete())
              throw new HistoryException("Cannot delete original history.");
          }
          catch ( HistoryException he )
          {
            if ( newFile.exists() ) newFile.delete();
            throw he;
          }
          
          // rename the new table as the original
          if (!newFile.renameTo(oldFile))
            throw new HistoryException( "Cannot rename new history: " + newFile.getAbsolutePath() 
              + " to " + oldFile.getAbsolutePath() );
        }
        // re-open the new table
        doOpen();
        return null;
      });
    }
    catch(PrivilegedActionException pae)
    {
      // HistoryException is unchecked (setId rethrows it without declaring it), so it passes
      // through unchanged. Other checked causes are wrapped.
      if (pae.getException() instanceof RuntimeException)
        throw (RuntimeException)pae.getException();
      throw new HistoryException(pae.getException());
    }
  }

////////////////////////////////////////////////////////////////
// Queries
////////////////////////////////////////////////////////////////

  /**
   * Time query.
   */
  public final Cursor<BHistoryRecord> timeQuery(BAbsTime startTime, BAbsTime endTime, boolean descending)
    throws HistoryException
  {
    synchronized (tableLock)
    {
      checkDeleted();
      // Opens the file on first use. The count and timestamp getters above do not open it
      // themselves.
      open();
      
      try { return doTimeQuery(startTime, endTime, descending); }
      catch(IOException ex) { throw new HistoryException(ex); }
    }
  }
  
  protected abstract Cursor<BHistoryRecord> doTimeQuery(BAbsTime startTime,
                                                        BAbsTime endTime,
                                                        boolean descending)
  throws IOException;

  // while the table is locked, records are appended to this queue
  private Queue appendQueue = new Queue();

  private boolean locked = false;
  
  /**
   * Lock the table for appends.
   */
  public final void lock()
  {
    synchronized (tableLock)
    {
      locked = true;
    }
  }
  
  /**
   * Unlock the table for appends.
   */
  public final void unlock()
  {
    synchronized (tableLock)
    {
      locked = false;
  
      // Append any records that came in while the table was locked.
      while (!appendQueue.isEmpty())
      {
        BIHistoryRecordSet recSet = (BIHistoryRecordSet)appendQueue.dequeue();
        append(recSet);
      }
    }
  }
  
////////////////////////////////////////////////////////////////
// Append Records
////////////////////////////////////////////////////////////////

  /**
   * Append an array of new records.  Records older than the last
   * timestamp will be ignored.
   */
  public final int append(BIHistoryRecordSet newRecords)
    throws HistoryException
  {
    synchronized (tableLock)
    {
      // While locked, record sets are only queued. The caller gets their full count even though
      // nothing has been checked or written yet.
      if (locked)
      {
        appendQueue.enqueue(newRecords);
        return (newRecords != null) ? newRecords.getRecordCount() : 0;
      }

      checkDeleted();
      open();

      try
      {
        // A count of zero returns before the last timestamp is read.
        int count = newRecords.getRecordCount();
        if (count==0) return 0;
        int added = 0;
        BAbsTime lastTimestamp = getLastTimestamp();
        
        // go through records and append
        for (int i=0; i<count; ++i)
        {
          // get each record from the record set
          BHistoryRecord rec = newRecords.getRecord(i);
          BAbsTime recTimestamp = rec.getTimestamp();
  
          // A record is accepted when the table is empty or its timestamp is not earlier than the
          // last accepted one, so equal timestamps are kept. For example, with last 10:00, inputs
          // 09:59, 10:00 and 10:01 add two records and return 2.
          if (lastTimestamp == null || lastTimestamp.isNull() 
              || !recTimestamp.isBefore( lastTimestamp ))
          {
            // A false result from the subclass stops the loop, and the remaining records of this
            // set are dropped.
            if (!doAppend(rec)) 
              break;
            
            ++added;
            lastTimestamp = recTimestamp;
          }
          else // report a problem with the appending of a record
          {
            StringBuffer sb = new StringBuffer();
            sb.append("Unable to append out-of-order record to ");
            sb.append(getConfig().getId().toString()).append(": ");
            sb.append(rec.toString());
            // A rejected record is reported on standard output and skipped; it does not abort the
            // rest of the set.
            System.out.println(sb.toString());
          }
        }
        return added;
      }
      catch(IOException ex) { throw new HistoryException(ex); }
    }
  }

  /**
   * Append a record to the data table as defined by the capacity.  
   */
  protected abstract boolean doAppend(BHistoryRecord event)
    throws IOException;

////////////////////////////////////////////////////////////////
// Update Record
////////////////////////////////////////////////////////////////

  /**
   * Update the old history record with the new one.
   */
  public void update(BHistoryRecord oldRecord, BHistoryRecord newRecord)
    throws HistoryException, UnsupportedOperationException
  {
    synchronized(tableLock)
    {
      checkDeleted();
      open();
      
      try { doUpdate(oldRecord, newRecord); }
      catch(IOException ex) { throw new HistoryException(ex); }
    }
  }

  protected abstract void doUpdate(BHistoryRecord oldRecord, BHistoryRecord newRecord)
    throws IOException;

  
////////////////////////////////////////////////////////////////
// History Config
////////////////////////////////////////////////////////////////
  private void readConfig()
    throws HistoryException
  {
    synchronized (tableLock)
    {
      InputStream in = new RandomAccessFileInputStream(access,CONFIG_OFFSET);
      try
      {
        //read in the config
        BHistoryConfig config = (BHistoryConfig)(new ValueDocDecoder(in)).decodeDocument();
        
        // a local history always carries this station's name
        BHistoryId inId = config.getId();
        // A local history always carries this station's name, whatever device name was stored in
        // the file.
        if (local && !inId.getDeviceName().equals(Sys.getStation().getStationName()))
        {
          inId = BHistoryId.make(Sys.getStation().getStationName(), inId.getHistoryName());
          config.setId(inId);
        }
        
        setConfig(config);
      }
      catch (Exception e)
      {
        throw new HistoryException(e);
      }
    }
  }
  
  private void writeConfig()
    throws HistoryException
  {
    synchronized (tableLock)
    {
      boolean wasOpen = isOpen();
      // Opens only for the write and closes again afterwards, so the table's open state is
      // unchanged on return. Failures are printed and not rethrown.
      if (!wasOpen) open();

      try
      {
        // encode the config to a buffer to find out how much space it needs
        ByteArrayOutputStream temp = new ByteArrayOutputStream();
        ValueDocEncoder tempEnc = new ValueDocEncoder(temp);
        tempEnc.encodeDocument(getConfig());
        int numBytes = temp.size();
        // With the default offset of 1600, the config may take at most 1588 bytes here. A larger
        // config is handled by the resize, which rebuilds the file with a data offset big enough
        // for it.
        if (numBytes > dataOffset-CONFIG_OFFSET)
        {
          // if we exceed the data section, try resize
          doResize(getConfig().getCapacity(), getConfig().getFullPolicy());
        }
        else
        {
          // Write the config at CONFIG_OFFSET so it can go over the
          // standard header/config block and up to dataOffset.
          OutputStream out = new RandomAccessFileOutputStream(access, CONFIG_OFFSET);
          ValueDocEncoder enc = new ValueDocEncoder(out);
          enc.encodeDocument(getConfig());
          out.flush();
        }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }

      if (!wasOpen) close();
    }
  }
  
  public void doConfigChanged()
  {
    if (isOpen() && !resizing)
    {
      try
      {
        writeConfig();           
      }
      catch (Exception e)
      {
        BHistoryService.logger.log(
          Level.SEVERE,"Unable to save configuration for "+getConfig().getId(),e);
      }
    }
  }
  
////////////////////////////////////////////////////////////////
// I/O
////////////////////////////////////////////////////////////////

  public RandomAccess getAccess() 
  { 
    // Created lazily over the current file. It is cleared on close and delete, so a reopened file
    // gets a fresh wrapper.
    if (dataAccess == null)
      dataAccess = new FileRandomAccess(access, dataOffset);
    return dataAccess;
  }
  /**
   * Positions seen by subclasses are relative to the data section. For example, seek(0) lands at
   * file offset dataOffset, which is 1600 by default.
   */
  public void seek(long pos) throws IOException { access.seek(dataOffset+pos); }
  public long pos() throws IOException { return access.getFilePointer()-dataOffset; }
  /**
   * Excludes the header and config block. setLength(0) therefore leaves only that block.
   */
  public long length() throws IOException { return access.length()-dataOffset; }  
  public void setLength(long newLength) throws IOException { access.setLength( newLength + dataOffset ); }  
  public DataOutput out() { return output; }
  /**
   * Reads from the raw file pointer. Only seek() adds dataOffset, so callers position with seek()
   * first.
   */
  public DataInput in() { return access; }
        
//////////////////////////////////////////////////////////////
// Icon
//////////////////////////////////////////////////////////////

  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("history.png");

//////////////////////////////////////////////////////////////
// For Testing
//////////////////////////////////////////////////////////////  
  
  /**
   * Dump information about table.
   */
  public  void dump(PrintWriter out)
    throws IOException
  {
    out.println("version    : "+version);
    out.println("dataOffset   : "+dataOffset);
    out.flush();
  }
  
  /**
   * Get the number of pages writes performed by this table.
   */
  public abstract int getPageWriteCount();

  /**
   * Get the number of header writes performed by this table.
   */
  public abstract int getHeaderWriteCount();
  
  /**
   * Get the total number of record appends for this table.
   */
  public abstract int getTotalRecordAppends();

  /**
   * Read once at class load and true only when the system property "niagara.migration" equals
   * "true", ignoring case.
   */
  private static final boolean isMigrationMode = Boolean.getBoolean("niagara.migration");
}
