package com.tridium.platDataRecovery.block;

import com.tridium.platDataRecovery.BDataRecoveryService;
import com.tridium.platDataRecovery.exceptions.DataRecoveryBlockInactiveException;
import com.tridium.platDataRecovery.exceptions.DataRecoveryStoreFullException;
import com.tridium.platDataRecovery.exceptions.DataRecoveryStoreUnavailableException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.baja.dataRecovery.DataRecoveryException;
import javax.baja.dataRecovery.DataRecoveryTooLargeException;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This BComponent is used to control the storage and retrieval of data messages
 * to the device's local filesystem by appending blocks to an active file.
 */
public class BDataRecoveryBlockAppendManager extends BDataRecoveryBlockManager
{
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDataRecoveryBlockAppendManager.class);
  
  /**
   * This method will open active file stream to read/append data to.
   * If the file does not yet exist on the filesystem, it will be created.
   * @param activeFileName String containing the name of the store to read blocks in from.
   * @throws Exception if there any issues with opening or creating the store.  Or if there
   * were issues trying to read in existing data recovery blocks.
   */  
  @Override
  public final void openActiveFile(String activeFileName) throws Exception
 {
    // Reads the log level once so the FINEST checks below do not each query the logger.
    boolean trace = log.isLoggable(Level.FINEST);
    
    // The active directory must exist before a file can be created or read in it.
    if (!dirsInitialized)
    {
      throw new DataRecoveryStoreUnavailableException("Data recovery directories are not initialized");      
    }
    
    // Opening the file that is already open does nothing, while opening a different name closes
    // the current one first.
    if (activeFileOpen)
    {
      if (trace)
      {
        log.finest("Data recovery active file already open");
      }
      if (file.getName().equals(activeFileName))
      {
        return;
      }
      else
      {
        closeActiveFile();
      }
    }    
    
    if (trace) 
    {
      log.finest("Opening active data recovery store with filename: " + activeFileName);
    }
     
    // Holding the directory monitor stops two callers from creating or reading files in the active
    // directory at the same time.
    synchronized (activeDirectoryMonitor)
    {
      file = new File(activeDirectory, activeFileName);      

      boolean createdNew = false;
      if (!file.exists()) 
      {
        try 
        {
          // The file is created inside a privileged block so the caller's own file permissions are
          // not needed; a false return is turned into an exception so that failure reaches the
          // catch below.
          createdNew = AccessController.doPrivileged(
            (PrivilegedExceptionAction<Boolean>)() ->
            {
              if (!file.createNewFile())
              {
                throw new Exception("createNewFile() returned false");
              }
              else
              {
                return true;
              }
            }
          );                
        }
        catch (PrivilegedActionException pae)
        {
          log.log(Level.SEVERE, "Error creating active data recovery file with name: " + activeFileName, pae.getException());
          throw new DataRecoveryException("Error creating active data recovery file with name: " + activeFileName, pae.getException());
        }
      }
        
      try
      {
        // This is set before readFromActive runs, because readFromActive throws when the file is
        // not marked open.
        activeFileOpen = true;
        if (!createdNew)
        {
          // We didn't create a new file, so read in what is there right now.
          if (trace)
          {
            log.finest("Active data recovery file already existed at: " + file.getCanonicalPath() + ", reading contents.");
          }
          
          readFromActive();
        }
        else
        {
          if (trace)
          {
            log.finest("Formatting new active data recovery file at: " + file.getCanonicalPath());
            }            
            synchronized (blocksMonitor)
            {
              if (blocks == null)
              {
                blocks = new ArrayList<>();
              }
              else
              {
                blocks.clear();
              }
              // A newly created file holds no blocks, so the whole capacity is one free block.
              DataRecoveryBlock toAdd = new FreeDataRecoveryBlock(getMaxCapacity(), true);              
              blocks.add(toAdd);
        
              // Create a File OutputStream for Writing
              try
              {
                // The false argument truncates the file, so writing starts at offset zero.
                activeFileFileOutputStream = AccessController.doPrivileged(
                      (PrivilegedExceptionAction<FileOutputStream>)() -> new FileOutputStream(file, false));                
              }
              catch (PrivilegedActionException pae)
              {
                throw pae.getException();
              }
              
              activeFileDataOutputStream = new DataOutputStream(activeFileFileOutputStream);
              
              synchronized (sizeMonitor)
              {
                setUsedSpace(toAdd.getUsedSpace());
                setFreeSpace(toAdd.getFreeSpace());
                setOverheadSpace(toAdd.getOverheadSpace());
                // With chunking, a new file has every chunk free.
                if (chunkSize > 0)
                {
                  remainingChunks = totalChunks;
                }
                
                // Only bother firing the sizes updated here, if we have some
                // subscriptions to it.
                if (isSubscribed())
                {
                  fireSizesUpdated(null);
                  // Recording the fire time lets appendData limit later updates to at most one per
                  // second.
                  lastMillisFired = System.currentTimeMillis();
                }
              } 
            }            
        }
      }
      catch (Exception e)
      {
        activeFileOpen = false;
        log.log(Level.SEVERE, "Error creating/reading active data recovery file: " + file.getName(), e);
        throw new DataRecoveryException("Error creating/reading active data recovery file: " + file.getName(), e);
      }      
    }
  }

  /**
   * Close the active FileOutputStream.
   * @throws Exception if there is any issues closing the FileOutputStream
   */
  @Override
  public final void closeActiveFile() throws Exception
  {
    // Closing twice throws, so callers must track whether the file is open.
    if (!activeFileOpen)
    {
      throw new DataRecoveryStoreUnavailableException("Active data recovery file is not open.");       
    }
    
    // Using try/catch to guarantee this happens even if we have problems
    // closing activeFileFileOutputStream.
    try
    {
      // Closing the DataOutputStream also closes the FileOutputStream underneath it, so the later
      // streams opened here are new handles used only to truncate.
      activeFileDataOutputStream.close();
    }
    catch (Exception e)
    {
    }
    
    activeFileDataOutputStream = null;
    activeFileOpen = false;
             
    // Now truncate, or delete the active file.
    if (BDataRecoveryService.chunkFSPresent)
    {
      try
      {
      activeFileFileOutputStream = AccessController.doPrivileged(
            (PrivilegedExceptionAction<FileOutputStream>)() -> new FileOutputStream(file, false));
      }
      catch (PrivilegedActionException pae)
      {
        log.log(Level.WARNING, "Error truncating the active file: " + file.getName(), pae.getException());
      }
    
      try
      {
        // If the privileged open failed, the stream may still be the old closed one or null; a
        // closed stream or a NullPointerException is caught and ignored here.
        activeFileFileOutputStream.close();
      }
      catch (Exception e)
      {
      }
    }
    else
    {
      boolean deleted = false;
      try
      {
        deleted = AccessController.doPrivileged(
              (PrivilegedExceptionAction<Boolean>)() -> file.delete());
      }
      catch (PrivilegedActionException pae)
      {
        log.log(Level.WARNING, "Error deleting the active file: " + file.getName(), pae.getException());
      }
      
      if (!deleted)
      {
        log.log(Level.SEVERE, "Could not delete active data recovery file: " + file.getName() + ", truncating instead");
        try
        {
          activeFileFileOutputStream = AccessController.doPrivileged(
                (PrivilegedExceptionAction<FileOutputStream>)() -> new FileOutputStream(file, false));
        }
        catch (PrivilegedActionException pae)
        {
          log.log(Level.WARNING, "Error truncating the active file: " + file.getName(), pae.getException());
        }
    
        try
        {
          activeFileFileOutputStream.close();
        }
        catch (Exception e)
        {
        }
      }
    }
      
    activeFileFileOutputStream = null;
    // Clearing file means the next openActiveFile has to name a file again, because file.getName()
    // cannot be called on null.
    file = null;
    
    if (log.isLoggable(Level.FINEST))
    {
      log.finest("Leaving BDataRecoveryBlockAppendManager::closeActiveFile()");
    }
 }  
 
  /**
   *  Reads all blocks from the open active file into the block list, adds a
   *  trailing free block for the remaining capacity and opens the file for appending.
   *  @throws Exception if the active file is not open, or if there were issues
   *  trying to read in existing data recovery blocks.
   */
  @Override
  protected final void readFromActive() throws Exception
  {
    // The file is read while blocksMonitor is held, so appendData cannot see a block list that is
    // only partly rebuilt.
    if (!activeFileOpen)
    {
      throw new DataRecoveryStoreUnavailableException("Active data recovery file is not open.");       
    }
    
    synchronized (blocksMonitor)
 {
    // All of this needs to be done synchronized, so the block list can not replaced / manipulated.
    try
 {
      long ticks = 0;
      
      if (debug)
      {
        ticks = Clock.ticks();
      }
      
      // Go through the file, and read all the used blocks in to construct the
      // entire blocks ArrayList on the block manager
      // Because we're reading all the blocks into memory, this makes us very sensitive to the size
      // of the store.
      
      if (blocks != null)
 {
        // Clear out the list, we'll replace with whatever is in the store on disk.
        blocks.clear();
      }
 else
      {
        blocks = new ArrayList<>();
      }
      
      long fileLength = BDataRecoveryService.lengthOfFile(file);
      // Read sizes are limited to the file length, so a corrupt length field cannot cause a read
      // past the end of the file.
      DataRecoveryBlock.maxReadSize = fileLength;
      
      // This tracks our current read position in the stream / store.
      long currentPositionInStream = 0;
      
      // This is the current position within chunks that we have looked at.
      // Only needed when we have real chunks.
      long currentChunkPositionInStream = 0;
            
      DataInputStream activeFileInput = new DataInputStream(new FileInputStream(file));
      
      // While our current position in the stream is less than the overall length of the activeFile, it is
      // assumed that we have more blocks to read in.  The read method will throw an exception if it's
      // unable to create a block (or satisfy the read) such as when we're at the end of the file or
      // if we encounter a corrupted block.
      while (currentPositionInStream < fileLength)
      {
        if (debug)
     {
          System.out.println("ActiveFileInput.currentPosition: " + currentPositionInStream);
          System.out.println("ActiveFileInput.length(): " + fileLength);
        }
        
     try
     {
          DataRecoveryBlock current = DataRecoveryBlock.read(activeFileInput);            
          currentPositionInStream = currentPositionInStream + current.getTotalSize();
          if (chunkSize > 0)
          {
            // Each block takes whole chunks. For example, a 130-byte block with a chunkSize of 64
            // takes 3 chunks, which is 192 bytes.
            int requiredChunkSize = current.getTotalSize()/chunkSize;
            if ((current.getTotalSize()%chunkSize) != 0)
            {
              requiredChunkSize = requiredChunkSize + 1;
            }
            currentChunkPositionInStream = currentChunkPositionInStream + requiredChunkSize * chunkSize;
          }
          blocks.add(current);
     }
     catch (DataRecoveryException cde)
 {
          // A block could not be read; log it and stop reading further blocks.
          log.log(Level.SEVERE, "Error while reading in data recovery: ", cde);
          break;
        }            
      }
      
      // The trailing free block covers the rest of the capacity, counted in bytes or in whole
      // chunks. If the file already fills the capacity, no free block is added, and appendData
      // then reports the store as full.
      if (chunkSize <= 0)
      {
        if (currentPositionInStream < getMaxCapacity())
        {
          int difference = (int)(getMaxCapacity() - currentPositionInStream);
          blocks.add(new FreeDataRecoveryBlock(difference, true));
        }
      }
 else
 {
        if (currentChunkPositionInStream < getMaxCapacity())
        {
          int difference = (int)(getMaxCapacity() - currentChunkPositionInStream);
          blocks.add(new FreeDataRecoveryBlock(difference, true));
     }
      }
      
      try
      {
        activeFileInput.close();
      }
      catch (Exception e)
      {
      }
      
      // Create a new FileOutputStream here
      try
      {
        // The true argument opens the file in append mode, so new blocks are written after the
        // existing blocks.
        activeFileFileOutputStream = AccessController.doPrivileged(
            (PrivilegedExceptionAction<FileOutputStream>)() -> new FileOutputStream(file, true));
      }
      catch (PrivilegedActionException pae)
      {
        throw pae.getException();
      }
  
      activeFileDataOutputStream = new DataOutputStream(activeFileFileOutputStream);
               
      // Bytes after the last readable block are cut off, so new blocks follow the last good block.
      if (currentPositionInStream < fileLength)
      {
        activeFileFileOutputStream.getChannel().truncate(currentPositionInStream);
      }
      
      if (debug && (ticks != 0))
 {
        System.out.println("BDataRecoveryBlockManager::readFromActive() took: " + (Clock.ticks() - ticks) + " ms");
      }
      
    }
 catch (Exception e)
 {
      // Log and rethrow.
      log.log(Level.SEVERE, "Error reading blocks: ", e);
      throw e;
    }
    
    // Recalculate the sizes after reading from the active stream.
    recalculateSpace();
 }
}
  
  /**
 * Unimplemented in this manager.
 */
  @Override
  protected final void writeToActive() throws Exception
 {
            
 }    
  
  /**
   * Resets the block list to a single free block and truncates the active file.
   */
  @Override
  protected final void formatActiveFile() throws Exception
  {
    // The file must already be open, because formatting reuses the current file rather than naming
    // a new one.
    if (!activeFileOpen)
    {
      throw new DataRecoveryStoreUnavailableException("Active data recovery file is not open.");       
    }
    
    synchronized (blocksMonitor)
 {
      if (blocks == null)
      {
        blocks = new ArrayList<>();
      }
      else
      {
        blocks.clear();
      }
      
      DataRecoveryBlock toAdd = new FreeDataRecoveryBlock(getMaxCapacity(), true);                      
      blocks.add(toAdd);
      
      // Now, create a new FileOutputStream for Writing, need to close if it
      // already exists.
      try
      {
        try
        {
          if (activeFileDataOutputStream != null)
          {
            activeFileDataOutputStream.close();
            activeFileDataOutputStream = null;
          }
        }
        catch (Exception e)
        {          
        }
        
        try
        {         
          // The file is created again if it has gone missing, then opened with truncation, so the
          // file on disk is empty and matches the single free block.
          activeFileFileOutputStream = AccessController.doPrivileged(
                (PrivilegedExceptionAction<FileOutputStream>)() ->
                {
                  if (!file.exists())
                  {
                    if (!file.createNewFile())
                    {
                      throw new Exception("createNewFile() returned false");
                    }
                  }
                  return new FileOutputStream(file, false);
                });                
        }
        catch (PrivilegedActionException pae)
        {
          throw pae.getException();
        }
            
        activeFileDataOutputStream = new DataOutputStream(activeFileFileOutputStream);
      }
      catch (Exception e)
      {
        // Log only, the sizes are still reset below.
        log.log(Level.SEVERE, "Error formatting data recovery database: ", e);
      }
      
      // The sizes are reset even when reopening the file failed, so the reported space always
      // matches the block list in memory.
      synchronized (sizeMonitor)
      {
        setUsedSpace(toAdd.getUsedSpace());
        setFreeSpace(toAdd.getFreeSpace());
        setOverheadSpace(toAdd.getOverheadSpace());
        if (chunkSize > 0)
        {
          remainingChunks = totalChunks;
        }
        
        // Only bother firing the sizes updated here, if we have some
        // subscriptions to it.
        if (isSubscribed())
        {
          fireSizesUpdated(null);
          lastMillisFired = System.currentTimeMillis();
        }
      }        
    }
  }
  
  
  /**
   * Tries to append the byte[] dataToAdd to the BDataRecoveryStore.  This is
   * done through creating a UsedDataRecoveryBlock with the recoveryKeyInSpace and
   * dataToAdd properties.  The last block in the list must be a free block.
   * If its free space matches the size of the new block exactly, it is replaced
   * by the used block.  If it has more room, it is split into the used block
   * followed by a new, smaller free block.
   * @param sourceSpaceIdentifier Byte containing the value of the source.
   * @param recoveryKeyInSpace byte array containing the key with which to tag
   * this block and data with.
   * @param dataToAdd byte array containing the data associated with this
   * used data recovery block.
   * @return boolean signifying the success of the addition to the database.
   * @throws DataRecoveryTooLargeException if the data to add won't physically
   * fit into a DataRecoveryStore even if it was empty.
   * @throws DataRecoveryStoreFullException if this database doesn't currently have
   * the room to fit this data.
   * @throws DataRecoveryBlockInactiveException if this database is not currently
   * in the "Active" or "Reserved" BDataRecoveryBlockManagerStatus.
   */
  @Override
  public final boolean appendData(byte sourceSpaceIdentifier, byte[] recoveryKeyInSpace, byte[] dataToAdd) throws DataRecoveryException
  {
    // Sizes are checked before blocksMonitor is taken, so data that can never fit is rejected
    // without any locking.
    if (!activeFileOpen)
    {
      throw new DataRecoveryStoreUnavailableException("Active data recovery file is not open.");       
    }
    
    
    // Before we make the UsedDataRecoveryBlock, we can reject the block if the
    // overall size of the block is greater than the capacity of the database.
    
    // If chunkSize is set we need to make sure we adjust this to the right number
    // of bytes.
    int resultingByteSizeOfUsedBlock = 0;
    // Used only when we're chunking
    int resultingChunkSizeOfUsedBlock = 0;
    if (chunkSize <= 0)
    {
      // The block size is the data length plus the fixed header fields plus the key length.
      resultingByteSizeOfUsedBlock = dataToAdd.length + DataRecoveryBlock.fixedFieldsOfUsedBlockHeaderSize + recoveryKeyInSpace.length;
      if (resultingByteSizeOfUsedBlock > getMaxCapacity())
      {
        throw new DataRecoveryTooLargeException(dataToAdd.length, getMaxCapacity(), "Cannot store data with length of " + dataToAdd.length);
      }
    }
 else
 {
      // First go through and figure out how many bytes that would be taken up by this block in our total size
      resultingByteSizeOfUsedBlock = dataToAdd.length + DataRecoveryBlock.fixedFieldsOfUsedBlockHeaderSize + recoveryKeyInSpace.length;
      
      // Now go through and figure out how many chunks would be taken up by this block
      resultingChunkSizeOfUsedBlock = (resultingByteSizeOfUsedBlock)/chunkSize;
      // Rounds up to whole chunks. For example, 100 bytes with a chunkSize of 64 takes 2 chunks,
      // and the block size becomes 128 bytes.
      if ((resultingByteSizeOfUsedBlock % chunkSize)!=0)
      {
        resultingChunkSizeOfUsedBlock = resultingChunkSizeOfUsedBlock + 1;
      }
      
      // Now, see if this block (adjusted for the chunk) will be able to fit.
      // If not, we can reject it here.      
      
      resultingByteSizeOfUsedBlock = resultingChunkSizeOfUsedBlock * chunkSize;
      if (resultingChunkSizeOfUsedBlock > totalChunks)
      {
        throw new DataRecoveryTooLargeException(dataToAdd.length, getMaxCapacity(), "Cannot store data with length of " + dataToAdd.length);
      }
      
    }
      
    synchronized(blocksMonitor)
 {
      // Appends are accepted only in the active or reserved state; any other state throws.
      BDataRecoveryBlockManagerStatus currentStatus = getCurrentManagerStatus();
      if ((currentStatus != BDataRecoveryBlockManagerStatus.active) &&
          (currentStatus != BDataRecoveryBlockManagerStatus.reserved))
      {
        throw new DataRecoveryBlockInactiveException("The current block is not active, append can not be accomplished at this time");
      }
          
      if (chunkSize <= 0)
      {
        if (resultingByteSizeOfUsedBlock > getFreeSpace())
        {
          if (log.isLoggable(Level.FINEST))
          {
            log.finest("Size of used block exceeds free space, forcing flush of block");
          }
          throw new DataRecoveryStoreFullException();
        }        
      }
      else
      {
        if (resultingChunkSizeOfUsedBlock > remainingChunks)
        {
          if (log.isLoggable(Level.FINEST))
          {
            log.finest("Size of used block (" + resultingChunkSizeOfUsedBlock + " chunks) exceeds remaining chunk space (" + remainingChunks + "), forcing flush of block");
          }
          throw new DataRecoveryStoreFullException();
        }
      }
          
      // Blocks are only appended, so the free space is held by the last block in the list.
      int indexOfLastBlock = blocks.size() - 1;
      // An empty list would only happen without a trailing free block, which every open or format
      // path adds.
      if (indexOfLastBlock < 0)
      {
        log.log(Level.SEVERE, "Empty DataRecoveryBlockList when appending data.");
        return false;
      }
      DataRecoveryBlock lastBlockInList = blocks.get(indexOfLastBlock);            
      // Block state 0 marks a free block.
      if (lastBlockInList.getBlockState() != 0)
      {
        // If the last item in the block list is not a free block, the database
        // is full, and we can move on.
        throw new DataRecoveryStoreFullException();
      }
          
      // If the size of the block we're dealing with would fill the last span exactly,
      // we need to simply overwrite the last "free block" with a "UsedBlock", and write
      // the new contents out to the file store.
      // If the size of the block to add is smaller than the free span, we need to create
      // a new UsedBlock and a new FreeBlock.
      boolean added = false;
      if (lastBlockInList.getFreeSpace() == resultingByteSizeOfUsedBlock)
      {
        // This must be an exact match, so we won't need to create any new free blocks
        try
        {            
          // Try writing this new UsedBlock to the active file, then overwrite the one at the index in our linked blocks
          UsedDataRecoveryBlock newUsedBlock = new UsedDataRecoveryBlock(sourceSpaceIdentifier, recoveryKeyInSpace.length, recoveryKeyInSpace, dataToAdd.length, dataToAdd);
          // The list is updated after the write, so if the write fails the list still holds the
          // free block and the method returns false.
          newUsedBlock.write(activeFileDataOutputStream);
              
          // Flush our write to disk
          activeFileDataOutputStream.flush();
          blocks.set(indexOfLastBlock, newUsedBlock);
              
          // Added successfully
          added = true;
          
          // Without chunkFSPresent, the file descriptor is synced on each append so the block is
          // written to persistent storage before the method returns.
          if (!BDataRecoveryService.chunkFSPresent)
          {
            activeFileFileOutputStream.getFD().sync();
          }
          
          // Now we need to update the size properties on this block manager
          synchronized (sizeMonitor)          
          {
            // Need to add the new size but remove the lastBlockInList's size
            // from the current free space.
            
            if (chunkSize <=0)
            {
              setFreeSpace(getFreeSpace() - lastBlockInList.getFreeSpace());
              setUsedSpace(getUsedSpace() + newUsedBlock.getUsedSpace());
              setOverheadSpace(getOverheadSpace() + newUsedBlock.getOverheadSpace());            
            }
            else
            {
              remainingChunks = remainingChunks - resultingChunkSizeOfUsedBlock;
              // Need to figure out how many unused bytes this block now takes up with the chunk addition, so it's available in future calculations.
              int chunkOverhead = ((resultingChunkSizeOfUsedBlock * chunkSize) - newUsedBlock.getTotalSize());
              
              setFreeSpace(remainingChunks * chunkSize);              
              setUsedSpace(getUsedSpace() + newUsedBlock.getUsedSpace());
              setOverheadSpace(getOverheadSpace() + newUsedBlock.getOverheadSpace() + chunkOverhead);
            }
                
            if (isSubscribed())
            {
              long currentMillis = System.currentTimeMillis();
              // Size events are throttled to at most one per second while subscribed.
              if ((currentMillis - lastMillisFired) > 1000L)
              {
                fireSizesUpdated(null);
                lastMillisFired = currentMillis;
              }
            }              
          }            
        }
            
        catch (Exception e)
        {
          added = false;
          log.log(Level.SEVERE, "Append data: error replacing same size free block with used block, aborting: ", e);
        }
      }
      else if (lastBlockInList.getFreeSpace() > resultingByteSizeOfUsedBlock)
      {
        // The free block is larger than the new block, so we will need to create
        // a new FreeDataRecoveryBlock in addition to the new UsedDataRecoveryBlock that
        // we are about to add.
        
        try
        {
          FreeDataRecoveryBlock newFreeBlock;
          UsedDataRecoveryBlock newUsedBlock = new UsedDataRecoveryBlock(sourceSpaceIdentifier, recoveryKeyInSpace.length, recoveryKeyInSpace, dataToAdd.length, dataToAdd);
          if (chunkSize <=0)
          {
            // The new free block holds what is left of the old free block once the used block's
            // total size is taken out.
            newFreeBlock = new FreeDataRecoveryBlock(lastBlockInList.getTotalSize() - newUsedBlock.getTotalSize(), true);
          }
          else
          {
            // Adjust to match the number of remaining chunks.
            newFreeBlock = new FreeDataRecoveryBlock((remainingChunks - resultingChunkSizeOfUsedBlock) * chunkSize, true);
          }
          
          newUsedBlock.write(activeFileDataOutputStream);
              
          // Flush our write to disk
          activeFileDataOutputStream.flush();
          
          // The free block is inserted after the last index first, so the set call below replaces
          // the old free block and leaves the new free block at the end.
          blocks.add(indexOfLastBlock + 1, newFreeBlock);
          blocks.set(indexOfLastBlock, newUsedBlock);
              
          // Added successfully
          added = true;
          
          if (!BDataRecoveryService.chunkFSPresent)
          {
            activeFileFileOutputStream.getFD().sync();
          }
          
          // Now we need to update the size properties on this block manager
          synchronized (sizeMonitor)          
          {
            if (chunkSize <=0)
            {
              setFreeSpace(getFreeSpace() - newUsedBlock.getTotalSize());
              setUsedSpace(getUsedSpace() + newUsedBlock.getUsedSpace());
              setOverheadSpace(getOverheadSpace() + newUsedBlock.getOverheadSpace());
            }
            else
            {
              remainingChunks = remainingChunks - resultingChunkSizeOfUsedBlock;
              // Need to figure out how many unused bytes this block now takes up with the chunk addition, so it's available in future calculations.
              int chunkOverhead = ((resultingChunkSizeOfUsedBlock * chunkSize) - newUsedBlock.getTotalSize());
              
              setFreeSpace(remainingChunks * chunkSize);
              setUsedSpace(getUsedSpace() + newUsedBlock.getUsedSpace());
              setOverheadSpace(getOverheadSpace() + newUsedBlock.getOverheadSpace() + chunkOverhead);
            }
                
            if (isSubscribed())
            {
              long currentMillis = System.currentTimeMillis();
              if ((currentMillis - lastMillisFired) > 1000L)
              {
                fireSizesUpdated(null);
                lastMillisFired = currentMillis;
              }
            }
          }
        }
            
        catch (Exception e)
        {
          added = false;
          
          log.log(Level.SEVERE, "Append data: error adding used block in free block split, aborting: ", e);
        }
            
      }
      else
      {
        // If the free block's size is less than the size required for the new used block
        // we know that the database is now full.
        throw new DataRecoveryStoreFullException();
      }
      // The result is false when a write or sync failed; a lack of space is reported by an
      // exception instead.
      return added;
    }
  }
  
  @Override  
  public final boolean updateData(byte sourceSpaceIdentifier, byte[] dataRecoveryKeyInSpace, byte[] dataToAdd) throws DataRecoveryException
  {
    // Since in an append only data recovery mechanism, we need to treat any
    // updates like new appends.
    boolean returnUpdate = false;  
    // In an append-only store an update is written as a new block, so older blocks with the same
    // key stay in the file.
    returnUpdate = appendData(sourceSpaceIdentifier, dataRecoveryKeyInSpace, dataToAdd);
    return returnUpdate;
  }
  
  ////////////////////////////////////////////////////////////////////////////
  ////=== Private properties ===
  ////
  ////////////////////////////////////////////////////////////////////////////
  
  /**
   * This DataOutputStream is used for appending to the file store.
   */
  private DataOutputStream activeFileDataOutputStream = null;
  
  /**
   * The FileOutputStream underlying the active file.  On file systems without
   * chunk support, its file descriptor is synced after each append to make
   * certain the data has been written to persistent storage.
   */
  private FileOutputStream activeFileFileOutputStream = null;
  
}
