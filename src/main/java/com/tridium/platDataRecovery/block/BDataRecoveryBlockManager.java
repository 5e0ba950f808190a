package com.tridium.platDataRecovery.block;

import com.tridium.platDataRecovery.BDataRecoveryService;
import com.tridium.platDataRecovery.collection.DataRecoveryLinkedList;
import com.tridium.platDataRecovery.collection.DataRecoveryRecord;
import com.tridium.platDataRecovery.exceptions.DataRecoveryBlockInvalidException;
import com.tridium.platDataRecovery.exceptions.DataRecoveryStoreUnavailableException;
import com.tridium.platDataRecovery.exceptions.DataRecoveryTooLargeEventEncounteredException;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.data.BIDataValue;
import javax.baja.dataRecovery.BIDataRecoverySource;
import javax.baja.dataRecovery.DataRecoveryException;
import javax.baja.dataRecovery.IDataRecoveryRecord;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.ByteBuffer;
import javax.baja.nre.util.SortUtil;
import javax.baja.nre.util.TextUtil;
import javax.baja.rpc.NiagaraRpc;
import javax.baja.rpc.Transport;
import javax.baja.rpc.TransportType;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBlob;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BValue;
import javax.baja.sys.BVector;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.units.BDimension;
import javax.baja.units.BUnit;

/**
 * BDataRecoveryBlockManager Manages blocks within a particular long term Data
 * Recovery storage file.  This contains static methods for managing
 * global access to what may potentially be multiple BDataRecoveryBlockManager
 * classes that need to read/write/format the Data Recovery storage file.
 * </p>
 * Subclasses implement the algorithm used for purging old data or appending
 * incoming data.
 */
public abstract class BDataRecoveryBlockManager
  extends BComponent
{
////////////////////////////////////////////////////////////////
// Property - maxCapacity
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code maxCapacity} property.
   * Max capacity of the Data Recovery file.
   *
   * @see #getMaxCapacity
   * @see #setMaxCapacity
   */
  public static final Property maxCapacity = newProperty(3, 0, BFacets.make(new String[]{"units", "min", "max"}, new BIDataValue[]{BUnit.make("byte", "B", BDimension.NULL, 1.0),BInteger.make(0),BInteger.MAX}));

  /**
   * Get the {@code maxCapacity} property.
   * Max capacity of the Data Recovery file.
   *
   * @see #maxCapacity
   */
  public int getMaxCapacity() { return getInt(maxCapacity); }

  /**
   * Set the {@code maxCapacity} property.
   * Max capacity of the Data Recovery file.
   *
   * @see #maxCapacity
   */
  public void setMaxCapacity(int v) { setInt(maxCapacity, v, null); }

////////////////////////////////////////////////////////////////
// Property - currentManagerStatus
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code currentManagerStatus} property.
   * Status of this specific data recovery block manager.
   *
   * @see #getCurrentManagerStatus
   * @see #setCurrentManagerStatus
   */
  public static final Property currentManagerStatus = newProperty(3, BDataRecoveryBlockManagerStatus.unknown, null);

  /**
   * Get the {@code currentManagerStatus} property.
   * Status of this specific data recovery block manager.
   *
   * @see #currentManagerStatus
   */
  public BDataRecoveryBlockManagerStatus getCurrentManagerStatus() { return (BDataRecoveryBlockManagerStatus)get(currentManagerStatus); }

  /**
   * Set the {@code currentManagerStatus} property.
   * Status of this specific data recovery block manager.
   *
   * @see #currentManagerStatus
   */
  public void setCurrentManagerStatus(BDataRecoveryBlockManagerStatus v) { set(currentManagerStatus, v, null); }

////////////////////////////////////////////////////////////////
// Action - dumpRecoveryData
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code dumpRecoveryData} action.
   * Debug interface to dump internal recovery data structure
   * to standard out.
   *
   * @see #dumpRecoveryData()
   */
  public static final Action dumpRecoveryData = newAction(4, null);

  /**
   * Invoke the {@code dumpRecoveryData} action.
   * Debug interface to dump internal recovery data structure
   * to standard out.
   *
   * @see #dumpRecoveryData
   */
  public BBoolean dumpRecoveryData() { return (BBoolean)invoke(dumpRecoveryData, null, null); }

////////////////////////////////////////////////////////////////
// Topic - blockFlushed
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code blockFlushed} topic.
   *
   * @see #fireBlockFlushed
   */
  public static final Topic blockFlushed = newTopic(0, null);

  /**
   * Fire an event for the {@code blockFlushed} topic.
   *
   * @see #blockFlushed
   */
  public void fireBlockFlushed(BValue event) { fire(blockFlushed, event, null); }

////////////////////////////////////////////////////////////////
// Topic - SizesUpdated
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code sizesUpdated} topic.
   *
   * @see #fireSizesUpdated
   */
  public static final Topic sizesUpdated = newTopic(0, null);

  /**
   * Fire an event for the {@code sizesUpdated} topic.
   * @see #sizesUpdated
   */
  public void fireSizesUpdated(BValue event) { fire(sizesUpdated, event, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDataRecoveryBlockManager.class);


  /**
   * This method should be implemented to open the Data Recovery Data File
   * and allocate resources or throw an exception if the file can not be opened.
   *
   * @param name of the file to be opened inside common directory.
   */
  public abstract void openActiveFile(String name) throws Exception;

  /**
   * This method should be implemented to close the Data Recovery Data File
   * and clean up internal resources, or throw an exception if any problem
   * occurs.
   */
  public abstract void closeActiveFile() throws Exception;

  /**
   * This method should implement all logic required to read/allocate resources
   * and initialized the state of the object. Subclasses that implement more
   * than one recovery method should consider that both BDataRecoveryBlockManagers
   * may be performing a read/allocation.
   *
   * @throws Exception generic exception base class
   */
  protected abstract void readFromActive() throws Exception;

  /**
   * This method should implement a forced write of all data to the Data Recovery
   * Data file.
   *
   * @throws Exception generic exception base class
   */
  protected abstract void writeToActive() throws Exception;

  /**
   * This method should implement a format of the Data Recovery Data File
   * of all blocks internally inside this object and also in the Data Recovery Data file.
   * After this method returns it should be assumed that the data inside the
   * file and the data structure within memory should be identical with a
   * single newly formatted block of application requested size.
   *
   * @throws Exception generic exception base class
   */
  protected abstract void formatActiveFile() throws Exception;

  /**
   * This method should implement the specific requirements of the Data Recovery
   * algorithm.
   *
   * @param sourceByte  Source byte associated with this append operation.
   * @param key         byte array identifier for the associated data Record.
   * @param data        byte array associated with this data Record.
   * @throws DataRecoveryException if the data can not be appended.
   * @return true if a flush of recovery data was required due to algorithm requirements.
   */
  public abstract boolean appendData(byte sourceByte, byte[] key, byte[] data) throws DataRecoveryException;

  /**
   * This method should implement the specific requirements of the Data Recovery
   * algorithm.
   *
   * @param sourceByte  Source byte associated with this update operation.
   * @param key         byte array identifier for the associated data Record.
   * @param data        byte array associated with this data Record.
   * @throws DataRecoveryException if the data can not be updated.
   * @return true if a flush of recovery data was required due to algorithm requirements.
   */
  public abstract boolean updateData(byte sourceByte, byte[] key, byte[] data) throws DataRecoveryException;

////////////////////////////////////////////////////////////////
// Class Methods
////////////////////////////////////////////////////////////////

  /**
   * Initialize both directories for this station for writing
   * and reading Block Manager files.
   *
   * @param tempActiveDirectory directory of this station for the active file.
   * @param tempPersistentDirectory directory of this station for the persistent directory.
   */
  public static void initializeDirectories(String tempActiveDirectory, String tempPersistentDirectory)
    throws Exception
  {
    final boolean trace = log.isLoggable(Level.FINEST);

    // make sure the active directory is available
    if (dirsInitialized)
    { // already initialized once
      if (trace) log.finest("Data recovery active directory already initialized");

      // The new path is compared with the stored absolute path. A relative path that points to the
      // same directory counts as a change, and the File object is rebuilt.
      if (tempActiveDirectory.equals(activeDirectory.getAbsolutePath()))
      { // directory already initialized with correct value, nothing to do.
      }
      else
      { // directory is changing from old value
        if (trace) log.finest("Setting active data recovery directory to: " + tempActiveDirectory);

        // use monitor when setting/creating the directory
        synchronized (activeDirectoryMonitor)
        {
          activeDirectory = new File(tempActiveDirectory);

          // An existing directory is reused as it is. A file with that name is an error, as is a
          // failed mkdirs.
          if (activeDirectory.exists())
          { // make sure it is a directory
            if (activeDirectory.isDirectory())
            { // directory is valid, no action needed.
            }
            else
            { // exists as a file instead
              log.severe("Active data recovery file already exists but is not a directory.");
              throw new BajaRuntimeException("Active data recovery file already exists but is not a directory");
            }
          }
          else
          { // directory does not exist, create it
            boolean directoryCreated = AccessController.doPrivileged((PrivilegedAction<Boolean>) activeDirectory::mkdirs);
            if (!directoryCreated)
            {
              log.severe("Failed to create active data recovery directory: " + activeDirectory.getAbsolutePath());
              throw new BajaRuntimeException("Failed to create active data recovery directory");
            }
          }
        }
      }
    }
    else
    { // first time initialization brings here
      if (trace) log.finest("Setting active data recovery directory to: " + tempActiveDirectory);

      // use monitor when setting/creating the directory
      synchronized (activeDirectoryMonitor)
      {
        activeDirectory = new File(tempActiveDirectory);

        if (activeDirectory.exists())
        { // make sure it is a directory
          if (activeDirectory.isDirectory())
          { // directory is valid, no action needed.
          }
          else
          { // exists as a file instead
            log.severe("Active data recovery file already exists but is not a directory.");
            throw new BajaRuntimeException("Active data recovery file already exists but is not a directory");
          }
        }
        else
        { // directory does not exist, create it
          boolean directoryCreated = AccessController.doPrivileged((PrivilegedAction<Boolean>) activeDirectory::mkdirs);
          if (!directoryCreated)
          {
            log.severe("Failed to create active data recovery directory: " + activeDirectory.getAbsolutePath());
            throw new BajaRuntimeException("Failed to create active data recovery directory");
          }
        }
      }
    }

    // Do the actual directory creation for the persistent
    // - checking for old values and existence if directories do not exist.

    // make sure directory is available
    if (dirsInitialized)
    { // already initialized once
      if (trace) log.finest("Data recovery persistent directory already initialized");

      if (tempPersistentDirectory.equals(persistentDirectory.getAbsolutePath()))
      { // directory already initialized with correct value, nothing to do.
      }
      else
      { // directory is changing from old value
        if (trace) log.finest("Setting persistent data recovery directory to: " + tempPersistentDirectory);

        // use monitor when setting/creating the directory
        synchronized (persistentDirectoryMonitor)
        {
          persistentDirectory = new File(tempPersistentDirectory);

          // check if persistent directory exists
          if (persistentDirectory.exists())
          { // make sure it is a directory
            if (persistentDirectory.isDirectory())
            { // directory is valid, no action needed.
            }
            else
            { // exists as a file instead
              log.severe("Persistent data recovery file already exists but is not a directory.");
              throw new BajaRuntimeException("Persistent data recovery file already exists but is not a directory");
            }
          }
          else
          { // directory does not exist, create it
            boolean directoryCreated = AccessController.doPrivileged((PrivilegedAction<Boolean>) persistentDirectory::mkdirs);
            if (!directoryCreated)
            {
              log.severe("Failed to create persistent data recovery directory: " + persistentDirectory.getAbsolutePath());
              throw new BajaRuntimeException("Failed to create persistent data recovery directory");
            }
          }
        }
      }
    }
    else
    { // first time initialization brings here
      if (trace) log.finest("Setting persistent data recovery directory to: " + tempPersistentDirectory);

      // use monitor when setting/creating the directory
      synchronized (persistentDirectoryMonitor)
      {
        persistentDirectory = new File(tempPersistentDirectory);

        // check if persistent directory exists
        if (persistentDirectory.exists())
        { // make sure it is a directory
          if (persistentDirectory.isDirectory())
          { // directory is valid, no action needed.
          }
          else
          { // exists as a file instead
            log.severe("Persistent data recovery file already exists but is not a directory.");
            throw new BajaRuntimeException("Persistent data recovery file already exists but is not a directory");
          }
        }
        else
        { // directory does not exist, create it
          boolean directoryCreated = AccessController.doPrivileged((PrivilegedAction<Boolean>) persistentDirectory::mkdirs);
          if (!directoryCreated)
          {
            log.severe("Failed to create persistent data recovery directory: " + persistentDirectory.getAbsolutePath());
            throw new BajaRuntimeException("Failed to create persistent data recovery directory");
          }
        }
      }
    }

    // since all directories get initialized at the same time, we can safely do this.
    dirsInitialized = true;
    return;
  }

  /**
   * Use this method verify if any recovery data currently exist.
   */
  public static boolean recoveryDataExists() throws DataRecoveryException
  {
    if (!dirsInitialized)
    {
      throw new DataRecoveryStoreUnavailableException("Data recovery directories are not initialized");
    }

    // Enumerate the persistent directory files, if any were found we are done.
    synchronized (persistentDirectoryMonitor)
    {
      // Any persistent file counts as recovery data, even an empty one. An active file counts only
      // if it is not empty.
      File[] persistentChildren = persistentDirectory.listFiles(BDataRecoveryService.DATA_RECOVERY_FILE_FILTER);
      if (persistentChildren != null && persistentChildren.length != 0)
      {
        return true;
      }
    }

    // Checking if the active file exists and has records in it.
    synchronized (activeDirectoryMonitor)
    {
      // Enumerate the active directory files, any non-empty file counts.
      File[] activeChildren = activeDirectory.listFiles(BDataRecoveryService.DATA_RECOVERY_FILE_FILTER);

      if (activeChildren != null && activeChildren.length != 0)
      {
        for (File activeChild : activeChildren)
        {
          if (BDataRecoveryService.lengthOfFile(activeChild) != 0)
          {
            return true;
          }
        }
      }
    }

    // There must be no active files or active file records.
    return false;
  }

  /**
   * This method will recalculate the used and free space in the current data
   * recovery file if the current state is acceptable.
   *
   * @throws DataRecoveryStoreUnavailableException if the current file is not open.
   */
  protected final void recalculateSpace()
    throws DataRecoveryException
  {
    // The sizes can only be counted while the active file is open. This check is made without
    // holding blocksMonitor.
    if (!activeFileOpen)
    {
      throw new DataRecoveryStoreUnavailableException("Active data recovery file is not open.");
    }

    synchronized (blocksMonitor)
    {
      if (log.isLoggable(Level.FINEST))
      {
        log.finest("Recalculating allocation sizes for file: " + file.getName());
      }

      int totalOverheadSpace = 0;
      int totalFreeSpace = 0;
      int totalUsedSpace  = 0;

      // This is the only place where the blocks array should be iterated to
      // calculate used/free/overhead fields.
      Iterator<DataRecoveryBlock> blockIterator = blocks.iterator();

      //re-calculate these on every re-count if using
      //chunks
      if(chunkSize > 0){
        remainingChunks = totalChunks;
      }

      while (blockIterator.hasNext())
      {
        DataRecoveryBlock current = blockIterator.next();

        // A negative chunkSize, -1 by default, means chunking is off and the block figures are
        // summed as they stand. A chunkSize of 0 takes the chunked branch and would divide by
        // zero.
        if (chunkSize < 0)
        { // not using file chunking, count all blocks.
          totalFreeSpace += current.getFreeSpace();

          totalUsedSpace += current.getUsedSpace();

          totalOverheadSpace += current.getOverheadSpace();
        }
        else
        { // using chunk size, so block boundaries need to align with chunks.

          // do not reflect any free space left in a free block
          // we are removing space based on chunk size and not actual free space (changes space accounting)
          if(current.getBlockState() == 0){
            continue;
          }

          //calculate how many chunks occupied by this block
          int chunksOccupiedByBlock = current.getTotalSize() / chunkSize;

          // whole block does not line up evenly with chunks
          if((current.getTotalSize() % chunkSize) != 0){
            chunksOccupiedByBlock++;
          }

          //how much wasted space was there since no more room in the last chunk
          int chunkOverhead = ((chunksOccupiedByBlock * chunkSize) - current.getTotalSize());

          //update statistics
          totalUsedSpace += current.getUsedSpace();

          // Add the difference between total block size used and the data and the overhead for the block
          totalOverheadSpace += (current.getOverheadSpace() + chunkOverhead);

          // therefore, after counting this block,
          // we know we have lost X chunks to it
          remainingChunks -= chunksOccupiedByBlock;

          //recalculate free space based on chunk size
          totalFreeSpace = remainingChunks * chunkSize;
        }       
      }

      synchronized(sizeMonitor)
      {
        // Verify that the total space available matches the maximum size
        if (getMaxCapacity() == 0)
        {
          if (log.isLoggable(Level.FINEST))
          {
            log.finest("In BDataRecoveryBlockManager::recalculateSpace(), setting maxCapacity to: " + (totalFreeSpace + totalUsedSpace + totalOverheadSpace));
          }

          setMaxCapacity(totalFreeSpace + totalUsedSpace + totalOverheadSpace);
        }
        else
        { // check to see if total used and free overhead do not add up
          if (log.isLoggable(Level.FINEST))
          {
            log.finest("In BDataRecoveryBlockManager::recalculateSpace(), maxCapacity was already set to: " + getMaxCapacity());
          }

          if ((totalUsedSpace + totalFreeSpace + totalOverheadSpace) != getMaxCapacity())
          {
            // adjust the free space so the totals match the maximum capacity
            totalFreeSpace = getMaxCapacity() - totalUsedSpace - totalOverheadSpace;
          }
          // When every byte is free, the chunk count goes back to the full total so the chunk and
          // byte figures agree.
          if((chunkSize > 0) && (totalFreeSpace == getMaxCapacity()))
          {
            remainingChunks = totalChunks;
          }
        }

        try{
          // these methods throw an exception if some error occurs.
          setUsedSpace(totalUsedSpace);
          setFreeSpace(totalFreeSpace);
          setOverheadSpace(totalOverheadSpace);
        }catch(Exception e){
          throw new DataRecoveryException("Error while recalculating sizes: ", e);
        }

        // only fire this at most once in a 5 second window
        if (isSubscribed())
        {
          long currentMillis = System.currentTimeMillis();
          if ((currentMillis - lastMillisFired) > 5000)
          {
            fireSizesUpdated(null);
            lastMillisFired = currentMillis;
          }
        }

        if (log.isLoggable(Level.FINEST))
        {
          log.finest("In BDataRecoveryBlockManager::recalculateSpace(), free space is now: " + totalFreeSpace);
        }

        if (log.isLoggable(Level.FINEST))
        {
          log.finest("In BDataRecoveryBlockManager::recalculateSpace(), used space is now: " + totalUsedSpace);
        }

        if (log.isLoggable(Level.FINEST))
        {
          log.finest("In BDataRecoveryBlockManager::recalculateSpace(), overhead space is now: " + totalOverheadSpace);
        }
      }
    }
  }

  /**
   * Use this method after a shutdown to replay all active Data Recovery
   * data.
   */
  public static DataRecoveryLinkedList replayActiveRecoveryData()
  {
    return replayActiveRecoveryData(DEFAULT_ACTIVE_FILE_COMPARATOR);
  }

  public static DataRecoveryLinkedList replayActiveRecoveryData(Comparator<File> sortMetric)
  {
    if (sortMetric == null) { return replayActiveRecoveryData(); }

    DataRecoveryLinkedList activeRecoveryData = new DataRecoveryLinkedList();

    // Do not even attempt a search if directories are not even initialized.
    if (!dirsInitialized) return activeRecoveryData;

    synchronized (activeDirectoryMonitor)
    {
      // Enumerate the active directory files.
      File[] activeChildren = activeDirectory.listFiles(BDataRecoveryService.DATA_RECOVERY_FILE_FILTER);

      if (activeChildren != null)
      {
        log.finer("Sorting active file database for replay...");
        // By default, active files are replayed from the largest file to the smallest, as
        // DEFAULT_ACTIVE_FILE_COMPARATOR orders them by length in descending order.
        SortUtil.sort(activeChildren, activeChildren, sortMetric);

        for (int index = 0; index < activeChildren.length; index++)
        {
          if (log.isLoggable(Level.FINER))
          {
            // This reads and parses the whole file a second time, only to log its sequence number.
            // It happens only when FINER logging is on.
            long sequenceNumber = BDataRecoveryService.extractActiveSequenceNumberFromRecoveryData(replayRecoveryDataHelper(activeChildren[index], true));
            log.finer("Replaying active file " + (index + 1) + " of " + activeChildren.length + ", sequence number is " + sequenceNumber);
          }

          activeRecoveryData.addAll(replayRecoveryDataHelper(activeChildren[index], true));
        }
      }
    }

    return activeRecoveryData;
  }

  public static DataRecoveryLinkedList replayPersistentRecoveryData()
  {
    DataRecoveryLinkedList persistentRecoveryData = new DataRecoveryLinkedList();

    // Do not even attempt a search if directories are not even initialized.
    if (!dirsInitialized) return persistentRecoveryData;

    synchronized (persistentDirectoryMonitor)
    {
      // Enumerate the persistent directory files.
      File[] persistentChildren = persistentDirectory.listFiles(BDataRecoveryService.DATA_RECOVERY_FILE_FILTER);

      if (persistentChildren != null)
      {
        log.finer("Sorting persistent file database for replay...");
        SortUtil.sort(persistentChildren, persistentChildren, PERSISTENT_FILE_COMPARATOR);

        for (int index = 0; index < persistentChildren.length; index++)
        {
          if (log.isLoggable(Level.FINER))
          {
            log.finer("Replaying persistent file " + (index + 1) + " of " + persistentChildren.length);
          }

          persistentRecoveryData.addAll(replayRecoveryDataHelper(persistentChildren[index], false));
        }
      }
    }

    return persistentRecoveryData;
  }

  /**
   * Simple method which will replay only the last persistent file from disk.
   */
  public static DataRecoveryLinkedList replayLastPersistentFile()
  {
    DataRecoveryLinkedList persistentRecoveryData = new DataRecoveryLinkedList();

    // Do not even attempt a search if directories are not even initialized.
    if (!dirsInitialized) return persistentRecoveryData;

    synchronized (persistentDirectoryMonitor)
    {
      // Enumerate the persistent directory files.
      File[] persistentChildren = persistentDirectory.listFiles(BDataRecoveryService.DATA_RECOVERY_FILE_FILTER);

      if (persistentChildren != null)
      {
        log.finer("Sorting persistent file database for last replay...");
        SortUtil.sort(persistentChildren, persistentChildren, PERSISTENT_FILE_COMPARATOR);

        if (persistentChildren.length != 0)
        {
          if (log.isLoggable(Level.FINER))
          {
            log.finer("Replaying last persistent file \"" + persistentChildren[persistentChildren.length - 1] + "\"");
          }

          persistentRecoveryData.addAll(replayRecoveryDataHelper(persistentChildren[persistentChildren.length - 1], false));
        }
      }
    }

    return persistentRecoveryData;
  }

  /**
   * This method will replay all persistent and active recovery data for the
   * current station and distribute event copies appropriately to all sources
   * identified by IDs.
   *
   * @param dataRecoverySources List of the recovery sources in the system.
   */
  public static void replayRecoveryData(HashMap<Byte, BIDataRecoverySource> dataRecoverySources)
  {
    replayRecoveryData(dataRecoverySources, DEFAULT_ACTIVE_FILE_COMPARATOR);
  }

  public static void replayRecoveryData(HashMap<Byte, BIDataRecoverySource> dataRecoverySources, Comparator<File> activeSortMetric)
  {
    if (activeSortMetric == null) { replayRecoveryData(dataRecoverySources); return; }

    if (!dirsInitialized)
    {
      log.severe("Directories are not initialized, can not replay data at this time");
      return;
    }

    if (dataRecoverySources == null)
    {
      log.severe("Provided dataRecoverySources null, can not replay data");
      return;
    }

    try{
      // Start with persistent records from the persistent files.
      synchronized (persistentDirectoryMonitor)
      {
        File[] persistentChildren = persistentDirectory.listFiles(BDataRecoveryService.DATA_RECOVERY_FILE_FILTER);

        if (persistentChildren != null)
        {
          log.finer("Sorting persistent file database for replay...");
          SortUtil.sort(persistentChildren, persistentChildren, PERSISTENT_FILE_COMPARATOR);

          for (int index = 0; index < persistentChildren.length; index++)
          {
            if (log.isLoggable(Level.FINER))
            {
              log.finer("Replaying persistent file " + (index + 1) + " of " + persistentChildren.length);
            }

            restoreRecoveryDataHelper(replayRecoveryDataHelper(persistentChildren[index], false), dataRecoverySources);
          }
        }
      }

      synchronized (activeDirectoryMonitor)
      {
        // Then records from the active files.
        File[] activeChildren = activeDirectory.listFiles(BDataRecoveryService.DATA_RECOVERY_FILE_FILTER);

        if (activeChildren != null)
        {
          log.finer("Sorting active file database for replay...");
          SortUtil.sort(activeChildren, activeChildren, activeSortMetric);

          for (int index = 0; index < activeChildren.length; index++)
          {
            if (log.isLoggable(Level.FINER))
            {
              long sequenceNumber = BDataRecoveryService.extractActiveSequenceNumberFromRecoveryData(replayRecoveryDataHelper(activeChildren[index], true));
              log.finer("Replaying active file " + (index + 1) + " of " + activeChildren.length + ", sequence number is " + sequenceNumber);
            }

            restoreRecoveryDataHelper(replayRecoveryDataHelper(activeChildren[index], true), dataRecoverySources);
          }
        }
      }
    }

    catch(DataRecoveryTooLargeEventEncounteredException drtlee)
    {
      IDataRecoveryRecord record = drtlee.getRecord();
      log.warning("Encountered Data Recovery Too Large Event");
      byte[] tooLargeDataBytes = record.getData();

      try{
        ByteBuffer bufferUtil = new ByteBuffer(tooLargeDataBytes);
        BAbsTime occurredAt = (BAbsTime) BAbsTime.DEFAULT.decode(bufferUtil);
        BOrd sourceOrd = (BOrd) BOrd.DEFAULT.decode(bufferUtil);
        log.severe("Data Recovery encountered an event from source \"" + sourceOrd + "\" that was too large to restore.");
        log.severe("The station cannot be completely restored.  Station is current as of " + occurredAt);
      }catch(IOException ioe){
        log.severe("Error decoding Data Recovery Too Large data, can not print");
      }
    }

    // Every source is told that the restore is complete, even after a too-large event stopped the
    // replay part way.
    Set<Map.Entry<Byte, BIDataRecoverySource>> sourceSet = dataRecoverySources.entrySet();
    for (Map.Entry<Byte, BIDataRecoverySource> entry : sourceSet)
    {
      entry.getValue().dataRecoveryRestoreComplete();
    }
  }

  /**
   * This method will open the provided file name and attempt to reconstruct
   * all Data Recovery Records; if corruption is found a runtime warning is
   * issued and parsing stops.
   *
   * @param fileToReplay to attempt to reconstruct entry recovery events from.
   * @param addOnFailure describes if we should return successfully populated DataRecoveryLinkedList if failure occurs. Active files
   *                     should return valid entries, Persistent files should return clean or none.
   */
  public static DataRecoveryLinkedList replayRecoveryDataHelper(File fileToReplay, boolean addOnFailure)
  {
    final boolean trace = log.isLoggable(Level.FINER);
    if (trace) log.finer("Replaying file name: " + fileToReplay.getName());
    DataRecoveryLinkedList dataRecoveryRecordsInFile = new DataRecoveryLinkedList();

    DataInputStream dis;
    try
    {
      dis = new DataInputStream(new FileInputStream(fileToReplay));
    }
    catch (FileNotFoundException e)
    {
      log.log(Level.SEVERE, "File not found: " + fileToReplay.getName(), e);
      return new DataRecoveryLinkedList();
    }

    // set the the default max read size to the length of the data recovery file
    DataRecoveryBlock.maxReadSize = BDataRecoveryService.lengthOfFile(fileToReplay);

    boolean errorOccurred = false;

    int count = 0;
    // The loop ends only by a break: at EOF, at a corrupt block, or on any other exception. count
    // is the 1-based number of the block being read.
    while (count >= 0)
    {
      try
      {
        count++;
        DataRecoveryBlock currentBlock = DataRecoveryBlock.read(dis);

        // Free blocks hold no records, skip them.
        if (currentBlock.getBlockState() == 0)
        {
          if (trace) log.finer("Ignoring free block of size " + currentBlock.getTotalSize() + " in data recovery file.");
        }
        else
        {
          IDataRecoveryRecord recordToAdd = new DataRecoveryRecord(currentBlock.getSpaceIdentifier(), currentBlock.getKeyInSourceSpaceCopy(), currentBlock.getPayloadCopy());
          dataRecoveryRecordsInFile.addLast(recordToAdd);
        }        
      }
      catch (EOFException e)
      { // reached the end of the file as expected
        if (trace) log.finer("Reached expected EOF in data recovery file.");
        break;
      }
      catch (DataRecoveryBlockInvalidException e)
      { // This is blocking exception, we can no longer continue parsing this file.
        log.warning("Data recovery block " + count + " was determined to be corrupted (" + e.getMessage() + "), data may be lost");
        errorOccurred = true;


        // A bad start marker means the position in the stream is unknown, so the record added just
        // before it is dropped as well. A bad end marker leaves the records already read
        // untouched.
        if (e.wasMagicStartByteInvalid())
        { // we don't know how much data has been consumed at this point
          // so we must throw away what we just read because we may have bogus data
          if (dataRecoveryRecordsInFile.size() > 0)
          {
            dataRecoveryRecordsInFile.removeLast();
          }
        }
        else if (e.wasMagicEndByteInvalid())
        { // nothing to discard
        }
        // break because we had some kind of exception that can not be handled
        break;
      }
      catch (Exception e)
      { // Catch all other Exceptions, we can no longer continue parsing this file.
        log.log(Level.SEVERE, "General exception errorOccurred while reading data recovery block, error errorOccurred on record " + count + ":", e);
        errorOccurred = true;
        break;
      }
    }

    try
    {
      dis.close();
    }
    catch (IOException e)
    { // the stream is not used again
    }

    // This indicates we encountered a bad record. We should not replay any of this file.
    // We do this to ensure our files are always contiguous, clean data.
    if (errorOccurred && !addOnFailure)
    {
      return new DataRecoveryLinkedList();
    }

    return dataRecoveryRecordsInFile;
  }

  /**
   * Hidden helper method to restore all data recovery records to their
   * sources.
   */
  private static void restoreRecoveryDataHelper(DataRecoveryLinkedList records, HashMap<Byte, BIDataRecoverySource> sources)
  {
    // avoid null checking individual cases below
    if (records == null) { return; }
    if (sources == null) { return; }

    while (!records.isEmpty())
    {
      // The records are taken from the front of the list, so the list is emptied and each record
      // goes to its source in file order.
      IDataRecoveryRecord currentRecord = records.remove(0);

      if (currentRecord == null)
      {
        log.warning("Ignoring NULL DateRecoveryRecord");
        continue;
      }

      // Verify the data records are not a TooLargeEvent from the service
      byte sourceByte = currentRecord.getDataRecoverySourceIdentifier();

      // If the data record came from the common services data manager
      // then we should make sure there is no TooLargeEvent registered
      if (sourceByte == 0)
      {
        boolean tooLargeFound = false;

        try
        {
          BBlob testBlob = (BBlob)BBlob.DEFAULT.decode(new ByteBuffer(currentRecord.getKey()));

          if (testBlob.equals(BDataRecoveryService.TOO_LARGE_EVENT_AS_BLOB))
          {
            tooLargeFound = true;
          }
        }
        catch (Exception e)
        {
          log.warning("Unable to decode record that originated from service, ignoring record.");
          continue;
        }

        if (tooLargeFound)
        {
          // Too Large Event found, abort the restore
          throw new DataRecoveryTooLargeEventEncounteredException("Encountered Too Large Event while restoring data.", currentRecord);
        }
      }

      // Handle any data records that are not a TooLargeEvent
      BIDataRecoverySource targetSource = sources.get(currentRecord.getDataRecoverySourceIdentifier());
      if (targetSource != null)
      {
        try{
          targetSource.dataRecoveryRestore(currentRecord);
        }catch(Exception e){
          // This exception indicates we were not able to restore the data
          // into the source properly.
          log.log(Level.SEVERE, "Exception restoring data recovery record", e);

          // failFast directs the system to kill the VM, this will
          // preserve the corrupted data recovery file
          // (by not allowing it to be truncated/overwritten by new data)
          if (failFast)
          {
            log.severe("Data recovery Source indicated an error on restore, closing VM to preserve corrupted records.");
            // Immediately terminate the JVM to preserve the data recovery file until further investigation
            AccessController.doPrivileged((PrivilegedAction<Void>) () -> {System.exit(-1); return null;});
          }
        }
      }
      else
      {
        log.warning("Ignoring record with source byte " + currentRecord.getDataRecoverySourceIdentifier() + ", no BIDataRecoverySource available");
      }
    }
  }

  /**
   * Returns the number of the last persistent file (taken from the part of
   * its name before the '.'), or -1 if there is none.
   */
  public static long getLastPersistentFileNumber()
  {
    // Return -1 if the persistent directory has not been initialized.
    if (!dirsInitialized) return -1;

    long lastPersistentFileNumber = -1;

    synchronized (persistentDirectoryMonitor)
    {
      File[] persistentChildren = persistentDirectory.listFiles(BDataRecoveryService.DATA_RECOVERY_FILE_FILTER);

      if (persistentChildren != null)
      {
        log.finest("Sorting persistent file database for last persistent file name...");
        SortUtil.sort(persistentChildren, persistentChildren, PERSISTENT_FILE_COMPARATOR);

        if (persistentChildren.length != 0)
        {
          File last = persistentChildren[persistentChildren.length - 1];
          // Persistent file names must begin with a number followed by '.'. A name without a '.'
          // makes substring throw, and a name that is not a number makes parseLong throw.
          String lastName = last.getName().substring(0, last.getName().indexOf('.'));
          lastPersistentFileNumber = Long.parseLong(lastName);
        }
      }
    }

    return lastPersistentFileNumber;
  }

  /**
   * Get the directory where persistent files are kept.
   */
  static public File getPersistentDirectory()
    throws DataRecoveryException
  {
    // Throw a blocking exception if the directories have not
    // been initialized yet (i.e. initializeDirectories has not been called).
    if (!dirsInitialized)
    {
      throw new DataRecoveryStoreUnavailableException("data recovery directories are not initialized");
    }

    return persistentDirectory;
  }

  /**
   * Get the directory where active files are kept.
   */
  static public File getActiveDirectory()
    throws DataRecoveryException
  {
    // Throw a blocking exception if the directories have not
    // been initialized yet (i.e. initializeDirectories has not been called).
    if (!dirsInitialized)
    {
      throw new DataRecoveryStoreUnavailableException("data recovery directories are not initialized");
    }

    return activeDirectory;
  }

  /**
   * Creates a 'combined' key from the source byte and the key array
   */
  public static BBlob createCombinedKey(byte sourceByte, byte[] providedKey)
  {
    // allocate room for the source byte
    byte[] resultKey = new byte[providedKey.length + 1];

    // set the first byte
    resultKey[0] = sourceByte;

    // append the provided key to the resulting combined key
    System.arraycopy(providedKey, 0, resultKey, 1, providedKey.length);

    return BBlob.make(resultKey);
  }

  /**
   * Extracts the source byte from the provided combination key
   */
  public static byte getSourceFromCombinedKey(BBlob combinedKey)
  {
    return combinedKey.byteAt(0);
  }

  /**
   * Extracts the resulting recovery key without the source byte
   */
  public static byte[] getRecoveryKeyFromCombinedKey(BBlob combinedKey)
  {
    // allocate room for resulting key (take into account the source byte)
    byte[] originalKey = new byte[combinedKey.length() - 1];

    // copy original key out of the combined key
    combinedKey.copyBytes(1, originalKey, 0, originalKey.length);

    return originalKey;
  }


  /**
   * This is the generic implementation of a purge operation to force the
   * active data recovery file held by this manager to be formatted.
   */
  public final BBoolean doPurgeRecoveryData()
  {
    BBoolean purged = BBoolean.TRUE;
    synchronized (blocksMonitor)
    {
      BDataRecoveryBlockManagerStatus old = getCurrentManagerStatus();
      setCurrentManagerStatus(BDataRecoveryBlockManagerStatus.purging);

      // If the active file is open
      if (activeFileOpen)
      {
        long ticks = 0;

        if (debug) { ticks = Clock.ticks(); }

        // A format failure is logged and makes the purge return FALSE. The status is always
        // restored.
        try
        { // Format the active file
          formatActiveFile();

        }
        catch (Exception e)
        { // report the failure and continue.
          log.log(Level.SEVERE, "Error formatting active data recovery file during purge: ", e);
          purged = BBoolean.FALSE;
        }

        if (debug && (ticks != 0))
        {
          System.out.println("BDataRecoveryBlockManager::doPurgeRecoveryData() took: " + (Clock.ticks() - ticks) + " ms");
        }
      }

      // A manager that was awaitingIdle when the purge began ends up idle, not back in
      // awaitingIdle. Any other earlier status is restored as it was.
      if (old == BDataRecoveryBlockManagerStatus.awaitingIdle)
      {
        setCurrentManagerStatus(BDataRecoveryBlockManagerStatus.idle);
      }
      else
      {
        setCurrentManagerStatus(old);
      }
    }

    return purged;
  }

  /**
   * Forces the active recovery data to be written out to a persistent
   * file and notifies others about the flush.
   * @param fileName the filename that this flush will used to write
   * the data recovery file to.
   * @return BBoolean.TRUE if the flush operation succeeded.
   */
  public final BBoolean doFlushRecoveryData(String fileName)
  {
    return doFlushRecoveryData(fileName, true);
  }

  /**
   * This is the generic implementation of a state that will force the active
   * recovery data buffer to be drained and written out to disk.
   * @param fileName the filename that this flush will used to write
   * the data recovery file to.
   * @param notifyOthers whether to notify others about this flush.
   * @return BBoolean.TRUE if the flush operation succeeded.
   */
  public final BBoolean doFlushRecoveryData(String fileName, boolean notifyOthers)
  {
    // The active file must be open before anything can be flushed. This is checked before the lock
    // is taken.
    if (!activeFileOpen)
    { // This is an illegal operation - no file open to flush.
      return BBoolean.FALSE;
    }

    synchronized (blocksMonitor)
    {
      BDataRecoveryBlockManagerStatus old = getCurrentManagerStatus();
      setCurrentManagerStatus(BDataRecoveryBlockManagerStatus.flushing);

      // check to see if the current file is a single free block.
      if ((blocks.size() == 1) && (blocks.get(0).getBlockState() == 0))
      { // nothing to flush
        if (log.isLoggable(Level.FINER))
        {
          log.finer("Not flushing formatted data recovery block: " + getName());
        }

        setCurrentManagerStatus(old);
        return BBoolean.TRUE;
      }

      if(log.isLoggable(Level.FINER))
      {
        log.finer("Flushing data recovery block: " + getName() + "...");
      }

      final File persistentFile = new File(persistentDirectory, fileName);
      try
      {
        BBoolean result = AccessController.doPrivileged((PrivilegedExceptionAction<BBoolean>) () -> {
          synchronized (persistentDirectoryMonitor)
          {
            // Persistent file names must be unique.
            if (persistentFile.exists())
            {
              log.severe("Persistent file with name: " + persistentFile + " already exists!");
              setCurrentManagerStatus(old);
              return BBoolean.FALSE;
            }

            // Write to a working file first, then move it to the persistent name
            File persistentFileWorking = new File(persistentDirectory, fileName + "_working");
            // createNewFile fails if a stale "_working" file is still there from an earlier try,
            // and the flush is then refused.
            if (!persistentFileWorking.createNewFile())
            {
              log.severe("Unable to create persistent file: " + persistentFileWorking.getName() + ", can not flush");
              setCurrentManagerStatus(old);
              return BBoolean.FALSE;
            }

            Iterator<DataRecoveryBlock> blockIterator = blocks.iterator();
            DataOutputStream dataOut = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(persistentFileWorking, false), 128000));
            try
            {
            int count = 0;
            while (blockIterator.hasNext())
            {
              DataRecoveryBlock current = blockIterator.next();
              count++;

              // Only used blocks (state 1) are written. Free blocks (state 0) are dropped, so the
              // persistent file holds records with no gaps. A pending block (state 2) is logged
              // and left out.
              if (current.getBlockState() == 1)
              { // used block
                current.write(dataOut);
              }
              else if (current.getBlockState() == 2)
              { // pending block
                log.severe("No blocks should have pending status at time of flush, block: " + count + " was pending.");
                current.visual(System.out);
              }
            }

            // Flush the contents staged to be written and close the stream.
            dataOut.flush();
            }
            catch (Exception e)
            { // close and remove the working file so later flushes are not blocked
              try { dataOut.close(); } catch (Exception ce) { }
              persistentFileWorking.delete();
              throw e;
            }
            try
            {
              dataOut.close();
            }
            catch (Exception e)
            { // swallow this exception so we can stay running
            }

            // Atomically move the working file to the persistent file name.
            try
            {
              Files.move(persistentFileWorking.toPath(), persistentFile.toPath(), StandardCopyOption.ATOMIC_MOVE);
            }
            catch(AtomicMoveNotSupportedException amnse)
            {
              log.severe("Unable to atomic move persistent file: " + persistentFile.getName() + ", can not flush");
              setCurrentManagerStatus(old);
              return BBoolean.FALSE;
            }
          }

          // The active file is formatted only after the persistent file has been renamed into
          // place. If the format came first, a failure would lose the records.
          formatActiveFile();
          return BBoolean.TRUE;
        });

        // A FALSE result means an early return inside the action, which has already put the status
        // back. No event is fired.
        if (!result.getBoolean())
        { // creation of persistent file failed somehow.
          // this should have set the state of the block back to previous value,
          // we just need to return here.
          return result;
        }
      }
      catch (PrivilegedActionException pae)
      {
        log.log(Level.SEVERE, "Error creating persistent file: ", pae.getException());
        setCurrentManagerStatus(old);
        return BBoolean.FALSE;
      }

      setCurrentManagerStatus(old);

    }

    // The blockFlushed event fires after blocksMonitor has been released, and only when the flush
    // succeeded.
    if(notifyOthers){
      fireBlockFlushed(null);
    }
    return BBoolean.TRUE;
  }

  /**
   * The implementation of a VISUAL dump to stdout of this manager's blocks.
   */
  public final BBoolean doDumpRecoveryData()
  {
    synchronized (blocksMonitor)
    {
      visualDump(System.out);
    }

    return BBoolean.TRUE;
  }

  /**
   * The implementation of the human readable summary dump
   * of the in memory header cache blocks list.
   */
  public void dump(PrintStream out)
  {
    if(!activeFileOpen)
      return;

    synchronized (blocksMonitor)
    {

      out.println("Active Path     :            " + activeDirectory);
      out.println("Persistent Path :            " + persistentDirectory);
      out.println("Status          :            " + getCurrentManagerStatus().getDisplayTag(BFacets.NULL));
      out.println("File Size       :            " + getMaxCapacity() + " bytes");
      out.println("Overhead Space  :            " + getOverheadSpace() + " bytes");
      out.println("Free Space      :            " + getFreeSpace() + " bytes");
      out.println("Used Space      :            " + getUsedSpace() + " bytes");
      out.println("Blocks          :            ");
      out.println("{");

      int currentOffset = 0;

      for (int i=0; i < blocks.size(); i++)
      {
        DataRecoveryBlock current = blocks.get(i);
        out.println("  Block Number [ " + i + " ] at offset: " + currentOffset);

        out.println("  {");
        out.println("    Total Size           :  " + current.getTotalSize() + " bytes");
        out.println("    Header Size          :  " + current.getHeaderSize() + " bytes");
        out.println("    State                :  " + current.getBlockState());

        if (current.getBlockState() != 0)
        {
          out.println("    Source ID            :  " + current.getSpaceIdentifier());
          out.println("    Client Key Size      :  " + current.getKeyInSourceSpaceSize() + " bytes");
          out.println("    Client Key as String :  " + TextUtil.bytesToHexString(current.getKeyInSourceSpaceCopy()));
          out.println("    Payload Size         :  " + current.getPayloadSize() + " bytes");
          out.println("    Payload as String    :  " + TextUtil.bytesToHexString(current.payload));
        }
        else
        {
          out.println("    Payload Size         :  " + current.getPayloadSize() + " bytes");
        }

        out.println("  }");

        currentOffset += current.getTotalSize();
      }

      out.println("}");
      out.println();
    }
  }

  /**
   * The implementation of the VISUAL dump of the in
   * memory header cache blocks list.
   */
  public void visualDump(PrintStream out)
  {
    if(!activeFileOpen)
      return;

    synchronized (blocksMonitor)
    {
      out.println("File Size     :            " + getMaxCapacity() + " bytes");
      out.println("Overhead Space:            " + getOverheadSpace() + " bytes");
      out.println("Free Space    :            " + getFreeSpace() + " bytes");
      out.println("Used Space    :            " + getUsedSpace() + " bytes");

      Iterator<DataRecoveryBlock> blockIterator = blocks.iterator();

      int count = 0;
      while (blockIterator.hasNext())
      {
        DataRecoveryBlock current = blockIterator.next();
        out.println("At index: " + count++);
        current.visual(out);
      }

      out.println();
    }
  }

  /**
   * Returns true if the file has no used or overhead space
   */
  public boolean isEmpty()
  {
    // Free space is left out, so a file that has only been formatted counts as empty.
    return (overheadSpaceAttribute + usedSpaceAttribute == 0);
  }


  /**
   * Retrieve the file handle for this DataRecoveryBlockManager
   */
  public File getFile()
  {
    return file;
  }

  /** Space accounting for the active data recovery file **/
  private int overheadSpaceAttribute = 0;
  private int usedSpaceAttribute     = 0;
  private int freeSpaceAttribute     = 0;

  protected final Object sizeMonitor = new Object();
  /**
   * Set the size of the data recovery overhead space.
   */
  void setOverheadSpace(int overheadSpace)
    throws Exception
  {
    if (overheadSpace < 0)
    {
      throw new Exception("Invalid overhead space size: " + overheadSpace);
    }

    this.overheadSpaceAttribute = overheadSpace;
  }

  /**
   * Set the size of the data recovery used space.
   */
  void setUsedSpace(int usedSpace)
    throws Exception
  {
    if (usedSpace < 0)
    {

      throw new Exception("Invalid used space size: " + usedSpace);
    }

    this.usedSpaceAttribute = usedSpace;
  }

  /**
   * Set the size of the data recovery free space.
   */
  void setFreeSpace(int freeSpace)
    throws Exception
  {
    if (freeSpace < 0)
    {
      throw new Exception("Invalid free space size: " + freeSpace);
    }

    this.freeSpaceAttribute = freeSpace;
  }

  /**
   * Get the size of the data recovery overhead space.
   */
  public int getOverheadSpace() {  return overheadSpaceAttribute; }

  /**
   * Get the size of the data recovery used space.
   */
  public int getUsedSpace()   { return usedSpaceAttribute; }

  /**
   * Get the size of the data recovery free space.
   */
  public int getFreeSpace() { return freeSpaceAttribute; }

  long lastMillisFired = 0;

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  protected static boolean debug = AccessController.doPrivileged((PrivilegedAction<Boolean>)() -> Boolean.getBoolean("niagara.platDataRecovery.blockDebug"));
  protected static boolean failFast = AccessController.doPrivileged((PrivilegedAction<Boolean>)() -> Boolean.getBoolean("niagara.platDataRecovery.exitOnRestoreFailure"));
  protected static final Logger log = Logger.getLogger("platDataRecovery.manager");
  protected static final Comparator<DataRecoveryBlock> DATA_RECOVERY_BLOCK_COMPARATOR = DataRecoveryBlock::compareTo;

  public static final Comparator<BDataRecoveryBlockManager> DEFAULT_RECOVERY_MANAGER_COMPARATOR =
    (o1, o2) -> {
      // Managers are ordered by free space in ascending order, so the manager with the most free
      // space comes last.
      if (o1.getFreeSpace() > o2.getFreeSpace()) { return 1; }
      if (o2.getFreeSpace() > o1.getFreeSpace()) { return -1;}
      return 0;
    };

  public static final Comparator<File> DEFAULT_ACTIVE_FILE_COMPARATOR =
    (o1, o2) -> {
      // The order is reversed, so longer files come first. A 4096-byte file sorts before a
      // 1024-byte file.
      if (o1.length() < o2.length()) { return 1; }
      if (o2.length() < o1.length()) { return -1;}
      return 0;
    };

  public static final Comparator<File> PERSISTENT_FILE_COMPARATOR =
    (o1, o2) -> {
      // parse the string before the '.' obtaining ordering valid for long parsing
      String name1 = o1.getName().substring(0, o1.getName().indexOf('.'));
      String name2 = o2.getName().substring(0, o2.getName().indexOf('.'));
      long long1 = Long.parseLong(name1);
      long long2 = Long.parseLong(name2);

      // compare based on magnitude, NOT filesize.
      if (long1 < long2) { return -1; }
      if (long2 < long1) { return 1;  }
      return 0;
    };

  @NiagaraRpc(
    permissions = "unrestricted",
    transports  = @Transport(type = TransportType.fox)
  )
  public BVector getSpaceRemote(Object obj, Context cxt)
  {
    BVector sizeVector = new BVector();
    synchronized(this.sizeMonitor)
    {
      sizeVector.add("freespace",BInteger.make(freeSpaceAttribute));
      sizeVector.add("usedspace",BInteger.make(usedSpaceAttribute));
      sizeVector.add("overheadspace",BInteger.make(overheadSpaceAttribute));
    }
    return sizeVector;
  }

  @Override
  public void spy(SpyWriter out)
    throws Exception
  {
    spy(out, true);
  }

  public void spy(SpyWriter out, boolean spySuper)
    throws Exception
  {
    if (spySuper)
    {
      super.spy(out);
    }

    out.startProps("data recovery Block Manager " + getName() + " Sizes");
    synchronized (sizeMonitor)
    {
      out.prop("Current Status", getCurrentManagerStatus().encodeToString());
      out.prop("Maximum Capacity", getMaxCapacity());
      out.prop("Block Free Space", getFreeSpace());
      out.prop("Block Used Space", getUsedSpace());
      out.prop("Block Overhead Space", getOverheadSpace());
    }
    out.endProps();
  }

  public DataRecoveryLinkedList scanBlocksForSource(byte sourceByte)
  {
    DataRecoveryLinkedList currentEntries = new DataRecoveryLinkedList();

    synchronized (blocksMonitor)
    {
      // Only UsedDataRecoveryBlock entries from the given source are copied out. Free and pending
      // blocks are never returned.
      blocks.stream().filter(block -> block instanceof UsedDataRecoveryBlock && block.getSpaceIdentifier() == sourceByte).forEach(block -> currentEntries.addLast(new DataRecoveryRecord(sourceByte, block.getKeyInSourceSpaceCopy(), block.getPayloadCopy())));
    }

    return currentEntries;
  }

  /////////////////////////////////////////////////////////////////////////
  // Implementation
  /////////////////////////////////////////////////////////////////////////

  // Synchronized variables
  protected ArrayList<DataRecoveryBlock> blocks = null;
  protected final Object blocksMonitor = new Object(); // When reading or writing the blocks object.
  protected boolean activeFileOpen = false;

  /** The current active data recovery file attached to this manager, will be null
   *  until opened.
   */
  protected File file = null;

  // True once initializeDirectories() has completed.
  protected static boolean dirsInitialized = false;

  /** The directory holding the persistent data recovery files.
   */
  protected static File persistentDirectory = null;

  /** The directory holding the active data recovery files.
   */
  protected static File activeDirectory = null;

  /** Monitor used when reading and writing to the persistent directory and
   * persistent file names.
   */
  public static final Object persistentDirectoryMonitor = new Object();

  /**
   * Monitor used when reading and writing to the active directory and active file names.
   */
  public static final Object activeDirectoryMonitor = new Object();

  protected static int chunkSize = -1;
  protected static int totalChunks = -1;
  /**
   * Used to indicate the preferred size to be written to file blocks when possible.     
   * This means block sizes are recalculated as if only chunks can be used by each block
   * rather than allocating as much space as specified by the size.
   *
   * @param newChunkSize the chunk size in bytes.
   */
  public static void setChunkSize(int newChunkSize)
  {
    // Any positive value turns on chunk-based space accounting for every manager, because the
    // field is static. It should be set together with setTotalChunks.
    chunkSize = newChunkSize;
  }

  
  /**
   * Used for calculating block free space when chunk boundries are in play (chunkSize > 0)
   * used block free space, and block overhead are affected by the boundaries of the chunks
   * thus we track how many chunks are remaining available in order to adjust other values
   * accordingly 
   */
  public static void setTotalChunks(int totalChunkSize)
  {
    totalChunks = totalChunkSize;
  }


  /** Keep track of how many available chunks were left as we loop through the blocks.
  */
  protected int remainingChunks = -1;
}
