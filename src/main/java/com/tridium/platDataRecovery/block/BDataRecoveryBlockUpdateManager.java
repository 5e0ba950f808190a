package com.tridium.platDataRecovery.block;

import com.tridium.platDataRecovery.BDataRecoveryService;
import com.tridium.platDataRecovery.exceptions.DataRecoveryBlockInactiveException;
import com.tridium.platDataRecovery.exceptions.DataRecoveryStoreFullException;
import com.tridium.platDataRecovery.exceptions.DataRecoveryStoreUnavailableException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Set;
import java.util.logging.Level;

import javax.baja.dataRecovery.DataRecoveryException;
import javax.baja.dataRecovery.DataRecoveryTooLargeException;
import javax.baja.nre.util.ByteArrayUtil;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BBlob;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Implementation of the {@link BDataRecoveryBlockManager}.  This derived version uses a
 * combination of offset and list index to reference used blocks, and a three state internal block type
 * model (free, used, pending).
 */
public class BDataRecoveryBlockUpdateManager
  extends BDataRecoveryBlockManager
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDataRecoveryBlockUpdateManager.class);

////////////////////////////////////////////////////////////////
// Life Cycle
////////////////////////////////////////////////////////////////

  /**
   * Makes the passed in filename the actively managed recovery file.  If the file already
   * exists, its contents are read into the in-memory representation; otherwise it is formatted.
   *
   * @param activeFileName
   * @throws DataRecoveryException
   */
  public final void openActiveFile(String activeFileName)
    throws DataRecoveryException
  {
    boolean trace = log.isLoggable(Level.FINEST);

    if (!dirsInitialized)
    {
      throw new DataRecoveryStoreUnavailableException("Data recovery directories are not initialized");
    }

    // Close the existing active file if we need to open a different one
    if (activeFileOpen)
    {
      if (trace)
      {
        log.finest("Data recovery active file already open");
      }

      // Reopening the name that is already open is a no-op. Any other name closes the current file
      // first, which truncates or deletes it.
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

    // Open the active file and setup internal external file handle
    synchronized (activeDirectoryMonitor)
    {
      file = new File(activeDirectory, activeFileName);

      boolean createdNew = false;

      if (!file.exists())
      {
        // If the file does not exist, create a new handle
        try
        {
          if (!file.createNewFile())
          {
            throw new IOException("createNewFile() returned false");
          }

          createdNew = true;
        }
        catch (IOException e)
        {
          final String logMsg = "Error creating active data recovery file with name: " + activeFileName;

          log.log(Level.SEVERE, logMsg, e);

          throw new DataRecoveryException(logMsg, e);
        }
      }

      try
      {
        randomAccessFile = new RandomAccessFile(file, "rw");
        activeFileOpen = true;

        if (!createdNew)
        {
          if (trace)
          {
            log.finest("Active data recovery file already existed at: " + file.getCanonicalPath() +
              ", reading contents.");
          }

          // Update the in-memory representation
          readFromActive();
        }
        else
        {
          if (trace)
          {
            log.finest("Formatting new active data recovery file at: " + file.getCanonicalPath());
          }

          // Get the in-memory representation ready
          formatActiveFile();
        }

        // A new write queue is bound to each new file handle and cleared, so queued writes from a
        // previous file are never applied to this one.
        dataRecoveryQueue = new DataRecoveryWriteQueue(randomAccessFile);
        dataRecoveryQueue.clear();
      }
      catch (Exception e)
      {
        activeFileOpen = false;
        final String logMsg = "Error creating/reading active data recovery file: " + file.getName();

        log.log(Level.SEVERE, logMsg, e);

        throw new DataRecoveryException(logMsg, e);
      }
    }
  }

  /**
   * Closes the active file, then truncates it on the chunk file system or deletes it otherwise
   * (truncating it if the delete fails).
   *
   * @throws DataRecoveryException
   */
  public final void closeActiveFile()
    throws DataRecoveryException
  {
    if (!activeFileOpen)
    {
      throw new DataRecoveryStoreUnavailableException("Active data recovery file is not open.");
    }

    if (log.isLoggable(Level.FINEST))
    {
      log.finest("Closing data recovery active file: " + file.getName());
    }

    try
    {
      randomAccessFile.close();
      randomAccessFile = null;
      activeFileOpen = false;

      // When the chunk file system is present, the file is always truncated rather than deleted.
      // Without it, the file is deleted and only truncated if the delete fails.
      if (BDataRecoveryService.chunkFSPresent)
      {
        // Truncate the file to zero length instead of deleting it
        try
        {
          FileOutputStream out = new FileOutputStream(file, false);
          out.close();
        }
        catch (Exception e) { /*ignore */ }
      }
      else
      {
        if (!file.delete())
        {
          log.log(Level.SEVERE, "Could not delete active data recovery file: " + file.getName() +
            ", truncating instead");

          try
          {
            FileOutputStream out = new FileOutputStream(file, false);
            out.close();
          }
          catch (Exception e) { /*ignore */ }
        }
      }
      file = null;
    }
    catch (java.io.IOException ioe)
    {
      log.log(Level.SEVERE, "Error closing active data recovery file: " + file.getName(), ioe);
    }
  }

  /**
   * Formats the active file, clears the in-memory representation and quota usage information.
   *
   * @throws Exception if an error occurs during formatting.
   */
  public final void formatActiveFile()
    throws Exception
  {
    if (!activeFileOpen)
    {
      throw new DataRecoveryStoreUnavailableException("Active data recovery file is not open.");
    }

    synchronized (blocksMonitor)
    {
      if (blocks == null)
      {
        blocks = new ArrayList<DataRecoveryBlock>();
      }
      else
      {
        blocks.clear();
      }

      // The seek index is bound to the blocks list, so clear it as well
      clearHashMap();

      // A fresh file is a single free block that spans the whole capacity, and the file length is
      // set to match it.
      DataRecoveryBlock toAdd = new FreeDataRecoveryBlock(getMaxCapacity(), true);
      blocks.add(toAdd);

      try
      {
        randomAccessFile.setLength(getMaxCapacity());
        writeToActive();
      }
      catch (Exception e)
      {
        log.log(Level.SEVERE, "Error formatting data recovery database: ", e);
        throw e;
      }

      synchronized (sizeMonitor)
      {
        setUsedSpace(toAdd.getUsedSpace());
        setOverheadSpace(toAdd.getOverheadSpace());
        setFreeSpace(toAdd.getFreeSpace());

        if (isSubscribed())
        {
          long currentMillis = System.currentTimeMillis();

          // Limit the firing of sizes updated event so that we don't send more than one per 5 seconds
          if ((currentMillis - lastMillisFired) > 5000L)
          {
            fireSizesUpdated(null);
            lastMillisFired = currentMillis;
          }
        }
      }
    }
  }

  /**
   * Writes the in-memory representation of the data recovery blocks to the active file,
   * overwriting the prior content.
   *
   * @throws Exception in the event of an error writing to the file.
   */
  protected final void writeToActive()
    throws Exception
  {
    if (!activeFileOpen)
    {
      throw new DataRecoveryStoreUnavailableException("Active data recovery file is not open.");
    }

    synchronized (blocksMonitor)
    {
      try
      {
        long ticks = 0;

        if (debug)
        {
          ticks = Clock.ticks();
        }

        randomAccessFile.seek(0);

        for (DataRecoveryBlock block : blocks)
        {
          block.write(randomAccessFile);
        }

        if (debug && ticks != 0)
        {
          System.out.println("BDataRecoveryBlockManager::writeToActive() took: " + (Clock.ticks() - ticks) + " ms");
        }
      }
      catch (Exception re)
      {
        log.log(Level.SEVERE, "Error writing blocks: ", re);
        throw re;
      }
    }
  }

  /**
   * Reads blocks from the active file and overwrites the current state of the internal in-memory representation
   * of the blocks.  This state is used to manage the active recovery file.
   *
   * @throws Exception in the event of an error reading from the file.
   */
  protected final void readFromActive()
    throws Exception
  {
    if (!activeFileOpen)
    {
      throw new DataRecoveryStoreUnavailableException("Active data recovery file is not open.");
    }

    synchronized (blocksMonitor)
    {
      clearHashMap();

      try
      {
        long ticks = 0;
        if (debug)
        {
          ticks = Clock.ticks();
        }

        randomAccessFile.seek(0);

        if (blocks != null)
        {
          blocks.clear();
        }
        else
        {
          blocks = new ArrayList<DataRecoveryBlock>();
        }

        // Bound block reads to the length of the file
        DataRecoveryBlock.maxReadSize = randomAccessFile.length();

        while (randomAccessFile.getFilePointer() < randomAccessFile.length())
        {
          if (debug)
          {
            System.out.println("RandomAccessFile.getFilePointer(): " + randomAccessFile.getFilePointer());
            System.out.println("RandomAccessFile.length(): " + randomAccessFile.length());
          }

          DataRecoveryBlock current = DataRecoveryBlock.read(randomAccessFile);
          blocks.add(current);

          // If this is a used block (state 1), add it to the offset hash map
          if (current.getBlockState() == 1)
          {
            BBlob combinedKeyUtil = createCombinedKey(current.getSpaceIdentifier(),
              current.getKeyInSourceSpaceCopy());

            // The seek offset to the block will be the current seek position minus the total size of the last block
            sourceIdDataRecoveryKeyToSeekIndex
              .put(combinedKeyUtil, new BlockSeekOffsetEntry((int) randomAccessFile.getFilePointer() - current.
                getTotalSize(), blocks.size() - 1));

          }
        }

        if (debug && ticks != 0)
        {
          System.out.println("BDataRecoveryBlockManager::readFromActive() took: " + (Clock.ticks() - ticks) + " ms");
        }
      }
      catch (Exception re)
      {
        log.log(Level.SEVERE, "Error reading blocks: ", re);
        throw re;
      }

      // The space totals are rebuilt from the blocks that were read rather than carried over from
      // before.
      recalculateSpace();
    }
  }

  private void clearHashMap()
  {
    if (sourceIdDataRecoveryKeyToSeekIndex == null)
    {
      sourceIdDataRecoveryKeyToSeekIndex =
        new HashMap<BBlob, BlockSeekOffsetEntry>();
    }
    else
    {
      sourceIdDataRecoveryKeyToSeekIndex.clear();
    }
  }

  /**
   * Sets a pending block to the free state, searching backwards from the given index.
   *
   * @return index of the pending entry that was replaced, or -1 if none was found.
   */
  private int setPendingToFree(int index)
  {
    synchronized (blocksMonitor)
    {
      // The search starts at index, clamped to the end of the list, and walks towards the front.
      // It returns the first pending block it meets, so if more than one exists the one nearest
      // the hint is converted.
      int lookingAt = Math.min(index + 1, blocks.size());
      DataRecoveryBlock current;

      ListIterator<DataRecoveryBlock> blockIterator = blocks.listIterator(lookingAt);

      while (blockIterator.hasPrevious())
      {
        lookingAt--;

        current = blockIterator.previous();

        if (current instanceof PendingDataRecoveryBlock)
        {
          if (log.isLoggable(Level.FINEST))
          {
            log.finest("Replacing a pending block with free at index: " + lookingAt);
          }

          // Found the pending entry: Replace with free
          blocks.set(lookingAt, new FreeDataRecoveryBlock(current.getTotalSize(), true));

          return lookingAt;
        }
      }

      // No pending block found
      return -1;
    } // end synch
  }

  /**
   * Sets a pending block to the used state, searching backwards from the given index.
   *
   * @return index of the pending entry that was replaced, or -1 if none was found.
   */
  private int setPendingToUsed(int index)
  {
    synchronized (blocksMonitor)
    {
      // This matches setPendingToFree: the search starts at the hint, clamped to the list size,
      // walks backwards, and converts the first pending block it finds into a used block.
      int lookingAt = Math.min(index + 1, blocks.size());
      DataRecoveryBlock current;

      ListIterator<DataRecoveryBlock> blockIterator = blocks.listIterator(lookingAt);

      while (blockIterator.hasPrevious())
      {
        lookingAt--;

        current = blockIterator.previous();

        if (current instanceof PendingDataRecoveryBlock)
        {
          if (log.isLoggable(Level.FINEST))
          {
            log.finest("Replacing a pending block with used at index: " + lookingAt);
          }

          // Found the pending entry: Replace with used
          blocks.set(lookingAt, PendingDataRecoveryBlock.createUsed((PendingDataRecoveryBlock) current));

          return lookingAt;
        }
      }

      // No pending block found
      return -1;
    } // end synch
  }

  /**
   * Traverses the in-memory block representation starting from a given combined key,
   * reconciling key to seek offset mapping. Due to side effects of block coalescing,
   * splitting of blocks and data edits, the index and seek offset of every used block has
   * the potential for disruption.
   * <p>
   * By passing in a non-null combinedKeyStart, we are specifying from which used block to start
   * the reconciliation process.  If the combinedKeyStart is null, or in the event that combinedKeyStart
   * is not a valid key, reconciliation starts at index 0.
   * <p>
   * NOTE: Depending on the state of the data recovery database, and whether or not a key
   * is provided, resynchronization may take several milliseconds to occur. As a result, callers of this
   * method should take care to make sure that this method is not called more than once contiguously.
   *
   * @throws DataRecoveryException
   */
  private void reindexKeyToSeekOffset(BBlob combinedKeyStart)
    throws DataRecoveryException
  {
    if (!activeFileOpen)
    {
      throw new DataRecoveryStoreUnavailableException("Active data recovery file is not open.");
    }

    synchronized (blocksMonitor)
    {
      long ticks = 0;

      if (log.isLoggable(Level.FINEST))
      {
        ticks = Clock.ticks();
      }

      BlockSeekOffsetEntry startingPoint;

      // A known key lets the rebuild start at that block, which keeps the earlier map entries. A
      // missing or unknown key forces a full rebuild from offset 0, and the map is cleared so that
      // stale entries do not survive.
      if (combinedKeyStart != null)
      {
        startingPoint = sourceIdDataRecoveryKeyToSeekIndex.get(combinedKeyStart);
        // if startingPoint is null, the only safe way is to start from the beginning
        if (startingPoint == null)
        {
          startingPoint = new BlockSeekOffsetEntry(0, 0);
          clearHashMap();
        }
      }
      else
      {
        startingPoint = new BlockSeekOffsetEntry(0, 0);
        clearHashMap();
      }

      if (log.isLoggable(Level.FINEST))
      {
        log.finest("Resynchronizing index/seek to combined keys starting from index: " + startingPoint.getArrayOffset());
      }

      long currentSeekOffset = startingPoint
        .getSeekPosition();
      int currentIndex = startingPoint.getArrayOffset();

      ListIterator<DataRecoveryBlock> blockIterator = blocks.listIterator(currentIndex);

      // Offsets are rebuilt by adding up the total sizes of the blocks in list order. This holds
      // only if the list exactly mirrors the file layout with no gaps.
      while (blockIterator.hasNext())
      {
        DataRecoveryBlock current = blockIterator.next();

        // Used block (state 1)
        if (current.getBlockState() == 1)
        {
          BBlob combinedKeyUtil = createCombinedKey(current.getSpaceIdentifier(), current.getKeyInSourceSpaceCopy());
          sourceIdDataRecoveryKeyToSeekIndex.put(combinedKeyUtil, new BlockSeekOffsetEntry(currentSeekOffset,
            currentIndex));
        }

        currentSeekOffset += current.getTotalSize();

        currentIndex++;
      }

      if (log.isLoggable(Level.FINEST))
      {
        log.finest("Resync took: " + (Clock.ticks() - ticks) + " ms");
        log.finest("Finished resynchronization of index/seek to combined keys starting from index: " +
          startingPoint.getArrayOffset());
      }
    }
  }

  /**
   * Updates a used entry in the recovery file with the matching source id and source key.
   * If no such entry exists, the data is appended.
   *
   * @throws DataRecoveryException
   */
  public final boolean updateData(byte sourceSpaceIdentifier, byte[] dataRecoveryKeyInSpace, byte[] dataToModify)
    throws DataRecoveryException
  {
    if (!activeFileOpen)
    {
      throw new DataRecoveryStoreUnavailableException("Active data recovery file is not open.");
    }

    // Verify that the size of the key + data + block overhead does not exceed the maximum size
    int resultingSizeOfUsedBlock = dataToModify.length + DataRecoveryBlock.fixedFieldsOfUsedBlockHeaderSize +
      dataRecoveryKeyInSpace.length;

    if (resultingSizeOfUsedBlock > getMaxCapacity())
    {
      throw new DataRecoveryTooLargeException(dataToModify.length, getMaxCapacity(), "Cannot store data with " +
        "length of " + dataToModify.length);
    }

    BBlob combinedKeyUtil = createCombinedKey(sourceSpaceIdentifier, dataRecoveryKeyInSpace);
    boolean updated = false;

    synchronized (blocksMonitor)
    {
      BDataRecoveryBlockManagerStatus status = getCurrentManagerStatus();
      if (status != BDataRecoveryBlockManagerStatus.active && status != BDataRecoveryBlockManagerStatus.reserved)
      {
        throw new DataRecoveryBlockInactiveException("The current block is not active, update can not be " +
          "accomplished at this time");
      }

      // Determine if the item can be updated in-place, if so, overwrite it.  If not, it will be moved.
      BlockSeekOffsetEntry location = sourceIdDataRecoveryKeyToSeekIndex.get(combinedKeyUtil);

      if (location == null)
      {
        // The entry was not found, so create a new used entry
        return appendData(sourceSpaceIdentifier, dataRecoveryKeyInSpace, dataToModify);
      }

      // The pending, append and free writes are batched, and they are committed only when this
      // call began with an empty queue, so the caller's own pending writes are left for the caller
      // to commit.
      boolean commitOnFinish = !dataRecoveryQueue.areWritesPending();

      // Get the target used block from the collection directly by list index
      long targetSeekOffset = location.getSeekPosition();
      int targetIndex = location.getArrayOffset();

      DataRecoveryBlock targetUsedBlock = blocks.get(targetIndex);

      // Verify that we found a used block exactly where we expected it, if we did not,
      // the array seek/offset entry was stale, so a reindex call is needed
      if (!(targetUsedBlock instanceof UsedDataRecoveryBlock))
      {
        switch (targetUsedBlock.getBlockState())
        {
          case 0: // free
            log.log(Level.SEVERE, "DataRecoveryBlock obtained by targetIndex was labeled FREE, " +
              "BlockSeekOffsetEntry corrupted.");
            break;

          case 2: // pending
            log.log(Level.SEVERE, "DataRecoveryBlock obtained by targetIndex was labeled PENDING, " +
              "BlockSeekOffsetEntry corrupted.");
            break;
        }

        reindexKeyToSeekOffset(null);

        return false;
      }

      // Only a payload of exactly the same size can be rewritten in place. Any other size changes
      // the block's total size, so the entry is moved.
      if (dataToModify.length == targetUsedBlock.getPayloadSize())
      {
        // The payload data length matches the existing size, do a straight overwrite
        ByteArrayUtil.copy(dataToModify, targetUsedBlock.payload);
        targetUsedBlock.serializedForm = null;
        dataRecoveryQueue.add(targetUsedBlock, targetSeekOffset);

        try
        {
          if (commitOnFinish)
          {
            dataRecoveryQueue.commit();
          }

          updated = true;
        }
        catch (Exception e)
        {
          // Send a message, but we can't do anything further
          log.log(Level.SEVERE, "Error while updating used block with matching payload length: ", e);
          updated = false;
        }
      }
      else if (dataToModify.length < targetUsedBlock.getPayloadSize())
      {
        // The data is smaller than the existing entry: mark it pending and append the new data
        PendingDataRecoveryBlock pendingBlock = PendingDataRecoveryBlock
          .createPending((UsedDataRecoveryBlock) targetUsedBlock);

        try
        {
          // The key is removed from the map first, so that appendData creates a new entry instead
          // of finding the old one and recursing into another update.
          sourceIdDataRecoveryKeyToSeekIndex.remove(combinedKeyUtil);
          blocks.set(targetIndex, pendingBlock);
          dataRecoveryQueue.add(pendingBlock, targetSeekOffset);

          updated = appendData(sourceSpaceIdentifier, dataRecoveryKeyInSpace, dataToModify);
        }
        catch (DataRecoveryException cde)
        {
          updated = false;
          throw cde;
        }
        finally
        {
          if (updated)
          {
            // If we were successful, replace the pending block by converting it to a free block
            FreeDataRecoveryBlock freeBlock = new FreeDataRecoveryBlock(pendingBlock.getTotalSize(), true);

            // appendData may split or coalesce blocks, which can shift the pending block's index.
            // When the slot no longer holds it, the search walks backwards from just after the old
            // index, because coalescing only removes entries and so can only move it towards the
            // front.
            if ((targetIndex < blocks.size()) && (blocks.get(targetIndex) instanceof PendingDataRecoveryBlock))
            {
              if (log.isLoggable(Level.FINEST))
              {
                log.finest("Replacing a pending block with free at index: " + targetIndex);
              }

              // The pending block is still at its original index
              blocks.set(targetIndex, freeBlock);
            }
            else
            {
              // Otherwise search back for the pending block from the following index
              if (setPendingToFree(targetIndex + 1) == -1)
              {
                log.log(Level.SEVERE, "Pending block not found when attempting to replace it, looked at: " +
                  (targetIndex + 1));
              }
            }

            // The free block is written at the original seek offset, which assumes that the
            // block's position in the file did not change when its list index shifted.
            dataRecoveryQueue.add(freeBlock, targetSeekOffset);

            synchronized (sizeMonitor)
            {
              try
              {
                setFreeSpace(getFreeSpace() + freeBlock.getFreeSpace());
                setUsedSpace(getUsedSpace() - pendingBlock.getUsedSpace());
                setOverheadSpace(getOverheadSpace() - pendingBlock.getOverheadSpace());
              }
              catch (Exception e)
              {
                // ignore
              }

              if (isSubscribed())
              {
                long currentMillis = System.currentTimeMillis();

                // Limit the firing of sizes updated event so that we don't send more than one per 5 seconds
                if ((currentMillis - lastMillisFired) > 5000L)
                {
                  fireSizesUpdated(null);
                  lastMillisFired = currentMillis;
                }
              }
            }
          }
          else
          {
            // If we were not successful, revert the disk/memory entry back to used state
            if ((targetIndex < blocks.size()) && (blocks.get(targetIndex) instanceof PendingDataRecoveryBlock))
            {
              blocks.set(targetIndex, targetUsedBlock);

              // Since we know that the target is still the target, we can simply set its seek offset
              sourceIdDataRecoveryKeyToSeekIndex.put(combinedKeyUtil, new BlockSeekOffsetEntry(targetSeekOffset,
                targetIndex));
            }
            else
            {
              int blockLocation;

              if ((blockLocation = setPendingToUsed(targetIndex + 1)) != -1)
              {
                sourceIdDataRecoveryKeyToSeekIndex.put(combinedKeyUtil, new BlockSeekOffsetEntry(targetSeekOffset,
                  blockLocation));
              }
              else
              {
                log.log(Level.SEVERE, "Pending block not found when attempting to replace it, looked at: " +
                  (targetIndex + 1));
              }
            }

            dataRecoveryQueue.add(targetUsedBlock, targetSeekOffset);
          }

          try
          {
            if (commitOnFinish)
            {
              dataRecoveryQueue.commit();
            }
          }
          catch (Exception e)
          {
            log.log(Level.SEVERE, "Error committing writes to data recovery file", e);
            updated = false;
          }
        }
      }
      else if (dataToModify.length > targetUsedBlock.getPayloadSize())
      {
        // The data is larger than the block the item is being written to
        PendingDataRecoveryBlock pendingBlock = PendingDataRecoveryBlock
          .createPending((UsedDataRecoveryBlock) targetUsedBlock);

        try
        {
          sourceIdDataRecoveryKeyToSeekIndex.remove(combinedKeyUtil);
          blocks.set(targetIndex, pendingBlock);
          dataRecoveryQueue.add(pendingBlock, targetSeekOffset);

          updated = appendData(sourceSpaceIdentifier, dataRecoveryKeyInSpace, dataToModify);
        }
        catch (DataRecoveryException cde)
        {
          updated = false;
          throw cde;
        }
        finally
        {
          if (updated)
          {
            // If we were successful, replace the pending block by converting it to a free block
            FreeDataRecoveryBlock freeBlock = new FreeDataRecoveryBlock(pendingBlock.getTotalSize(), true);

            if ((targetIndex < blocks.size()) && (blocks.get(targetIndex) instanceof PendingDataRecoveryBlock))
            {
              if (log.isLoggable(Level.FINEST))
              {
                log.finest("Replacing a pending block with free at index: " + targetIndex);
              }

              // The pending block is still at its original index
              blocks.set(targetIndex, freeBlock);
            }
            else
            {
              // Otherwise search back for the pending block from the following index
              if (setPendingToFree(targetIndex + 1) == -1)
              {
                log.log(Level.SEVERE, "Pending block not found when attempting to replace it, looked at: " +
                  (targetIndex + 1));
              }
            }

            dataRecoveryQueue.add(freeBlock, targetSeekOffset);

            synchronized (sizeMonitor)
            {
              try
              {
                setFreeSpace(getFreeSpace() + freeBlock.getFreeSpace());
                setUsedSpace(getUsedSpace() - pendingBlock.getUsedSpace());
                setOverheadSpace(getOverheadSpace() - pendingBlock.getOverheadSpace());
              }
              catch (Exception e)
              {
                // ignore
              }

              if (isSubscribed())
              {
                long currentMillis = System.currentTimeMillis();

                // Limit the firing of sizes updated event so that we don't send more than one per 5 seconds
                if ((currentMillis - lastMillisFired) > 5000L)
                {
                  fireSizesUpdated(null);
                  lastMillisFired = currentMillis;
                }
              }
            }
          }
          else
          {
            // If we were not successful, revert the disk/memory entry back to used state
            if ((targetIndex < blocks.size()) && (blocks.get(targetIndex) instanceof PendingDataRecoveryBlock))
            {
              blocks.set(targetIndex, targetUsedBlock);

              // Since we know that the target is still the target, we can simply set its seek offset
              sourceIdDataRecoveryKeyToSeekIndex.put(combinedKeyUtil, new BlockSeekOffsetEntry(targetSeekOffset,
                targetIndex));
            }
            else
            {
              int blockLocation;

              if ((blockLocation = setPendingToUsed(targetIndex + 1)) != -1)
              {
                sourceIdDataRecoveryKeyToSeekIndex.put(combinedKeyUtil, new BlockSeekOffsetEntry(targetSeekOffset,
                  blockLocation));
              }
              else
              {
                log.log(Level.SEVERE, "Pending block not found when attempting to replace it, looked at: " +
                  (targetIndex + 1));
              }
            }

            dataRecoveryQueue.add(targetUsedBlock, targetSeekOffset);
          }

          try
          {
            if (commitOnFinish)
            {
              dataRecoveryQueue.commit();
            }
          }
          catch (Exception e)
          {
            log.log(Level.SEVERE, "Error committing writes to data recovery file: ", e);
            updated = false;
          }
        }
      }
    } // end synch

    return updated;
  }

  /**
   * The default append method.
   * <p>
   * This implementation uses incremental searching on the in-memory data file representation
   * starting from the end. Adjacent free blocks encountered during the scan are coalesced
   * into a single free block, which is written out immediately.
   *
   * @throws DataRecoveryException
   */
  public final boolean appendData(byte sourceSpaceIdentifier, byte[] dataRecoveryKeyInSpace, byte[] dataToAdd)
    throws DataRecoveryException
  {
    if (!activeFileOpen)
    {
      throw new DataRecoveryStoreUnavailableException("Active data recovery file is not open.");
    }

    // Verify that the size of the key + data + block overhead does not exceed the maximum size
    int resultingSizeOfUsedBlock = dataToAdd.length + DataRecoveryBlock.fixedFieldsOfUsedBlockHeaderSize +
      dataRecoveryKeyInSpace.length;

    if (resultingSizeOfUsedBlock > getMaxCapacity())
    {
      throw new DataRecoveryTooLargeException(dataToAdd.length, getMaxCapacity(), "Cannot store data with " +
        "length of " + dataToAdd.length);
    }

    BBlob combinedKeyUtil = createCombinedKey(sourceSpaceIdentifier, dataRecoveryKeyInSpace);
    boolean added = false;

    boolean retry = false;
    int totalCoalesced = 0;

    // Indicates if we have found a free block large enough to be split off into a used block,
    // if we have not found a free block large enough to split, and we reached the top of the list,
    // then the data base is full enough to warrant issuing an exception
    boolean foundFreeBlockLargeEnough = false;

    synchronized (blocksMonitor)
    {
      // Verify the current status of the data recovery block
      BDataRecoveryBlockManagerStatus status = getCurrentManagerStatus();
      if (status != BDataRecoveryBlockManagerStatus.active && status != BDataRecoveryBlockManagerStatus.reserved)
      {
        throw new DataRecoveryBlockInactiveException("The current block is not active, append can not be " +
          "accomplished at this time");
      }

      // Verify that a new used block will fit in the free space available
      if (resultingSizeOfUsedBlock > getFreeSpace())
      {
        if (log.isLoggable(Level.FINEST))
        {
          log.finest("Size of used block exceeds free space, forcing flush of block");
        }

        throw new DataRecoveryStoreFullException();
      }

      // Writes are only committed here when no other writes were already queued. When this call is
      // nested inside an update, the outer caller commits the whole batch instead.
      boolean commitOnFinish = !dataRecoveryQueue.areWritesPending();

      // Set the initial seek offset and block index
      long currentSeekOffset = (blocks.size() == 0) ? 0 : getMaxCapacity();
      int currentBlockIndex = (blocks.size() == 0) ? 0 : (blocks.size() - 1);

      // Get a list iterator on the block array
      ListIterator<DataRecoveryBlock> blockIterator = blocks.listIterator(blocks.size());

      FreeDataRecoveryBlock coalescingBlock = null;
      int freeBlockRun = 0;

      while (blockIterator.hasPrevious())
      {
        // Get the next block from the end of the list
        DataRecoveryBlock current = blockIterator.previous();

        // Check to see if this is a free block (state 0), and handle it accordingly
        if (current.getBlockState() == 0)
        {
          // If we are lucky, we will find a free block equal to the size of our intended entry.
          if (current.getFreeSpace() == resultingSizeOfUsedBlock)
          {
            foundFreeBlockLargeEnough = true;

            try
            {
              // Found a match, replace free block with a new used block
              UsedDataRecoveryBlock newUsedBlock = new UsedDataRecoveryBlock(sourceSpaceIdentifier,
                dataRecoveryKeyInSpace.length, dataRecoveryKeyInSpace, dataToAdd.length, dataToAdd);

              // An exact fit leaves no room for a split, so the used block takes the whole free
              // block and ends where the free block ended.
              long targetUsedSeekPosition = currentSeekOffset - newUsedBlock.getTotalSize();

              if (targetUsedSeekPosition < 0)
              {
                throw new BajaRuntimeException("Target seek offset for block was negative: " +
                  targetUsedSeekPosition);
              }

              // Write the used block over the free block
              dataRecoveryQueue.add(newUsedBlock, targetUsedSeekPosition);

              if (commitOnFinish)
              {
                dataRecoveryQueue.commit();
              }

              // Replace the existing free block with the new one
              blocks.set(currentBlockIndex, newUsedBlock);

              // Map the key to the new used block
              sourceIdDataRecoveryKeyToSeekIndex.put(combinedKeyUtil, new BlockSeekOffsetEntry(targetUsedSeekPosition,
                currentBlockIndex));

              synchronized (sizeMonitor)
              {
                setFreeSpace(getFreeSpace() - current.getFreeSpace());
                setUsedSpace(getUsedSpace() + newUsedBlock.getUsedSpace());
                setOverheadSpace(getOverheadSpace() + newUsedBlock.getOverheadSpace());

                if (isSubscribed())
                {
                  long currentMillis = System.currentTimeMillis();

                  // Limit the firing of sizes updated event so that we don't send more than one per 5 seconds
                  if ((currentMillis - lastMillisFired) > 5000L)
                  {
                    fireSizesUpdated(null);
                    lastMillisFired = currentMillis;
                  }
                }
              }

              added = true;
            }
            catch (Exception re)
            {
              log.log(Level.SEVERE, "Append data: error replacing same size free block with used block, " +
                "aborting: ", re);

              added = false;
            }

            break;
          }
          // If our free block is large enough to support adding a new entry, and splitting off a new free block
          else if ((current.getFreeSpace() > resultingSizeOfUsedBlock) && (current.getFreeSpace() -
            resultingSizeOfUsedBlock - DataRecoveryBlock.freeBlockHeaderSize) > 0)
          {
            foundFreeBlockLargeEnough = true;

            try
            {
              // Put the new used block at the start of the free block and the remaining free block after it
              long targetUsedSeekPosition = currentSeekOffset - current.getTotalSize();
              long targetFreeSeekPosition = targetUsedSeekPosition + resultingSizeOfUsedBlock;

              if (targetUsedSeekPosition < 0)
              {
                throw new BajaRuntimeException("Target used seek offset for block was negative: " +
                  targetUsedSeekPosition);
              }

              if (targetFreeSeekPosition < 0)
              {
                throw new BajaRuntimeException("Target free seek offset for block was negative: " +
                  targetFreeSeekPosition);
              }

              UsedDataRecoveryBlock newUsedBlock = new UsedDataRecoveryBlock(sourceSpaceIdentifier,
                dataRecoveryKeyInSpace.length, dataRecoveryKeyInSpace, dataToAdd.length, dataToAdd);
              FreeDataRecoveryBlock newFreeBlock = new FreeDataRecoveryBlock(current.getTotalSize() -
                newUsedBlock.getTotalSize(), true);

              // First writes the free block to its landing point
              dataRecoveryQueue.add(newFreeBlock, targetFreeSeekPosition);

              // Split the free block into a new free block
              blocks.set(currentBlockIndex, new FreeDataRecoveryBlock(newUsedBlock.getTotalSize(), true));
              blocks.add(currentBlockIndex + 1, newFreeBlock);

              // And enqueue the used block to its landing point
              dataRecoveryQueue.add(newUsedBlock, targetUsedSeekPosition);

              // Replace the existing free block with the new one
              blocks.set(currentBlockIndex, newUsedBlock);

              // Add the key-to-offset mapping using the target used seek position and current block index
              sourceIdDataRecoveryKeyToSeekIndex.put(combinedKeyUtil, new BlockSeekOffsetEntry(targetUsedSeekPosition,
                currentBlockIndex));

              if (commitOnFinish)
              {
                dataRecoveryQueue.commit();
              }

              // Determine whether or not a full target reindex is needed
              boolean requiresReindex = true;

              // No reindex is needed when the split-off free block is the last block in the list
              if ((currentBlockIndex == (blocks.size() - 2)) &&
                (blocks.get(currentBlockIndex + 1).getBlockState() == 0))
              {
                requiresReindex = false;
              }

              if (requiresReindex)
              {
                reindexKeyToSeekOffset(combinedKeyUtil);
              }

              added = true;

              synchronized (sizeMonitor)
              {
                setFreeSpace(getFreeSpace() - newUsedBlock.getTotalSize());
                setUsedSpace(getUsedSpace() + newUsedBlock.getUsedSpace());
                setOverheadSpace(getOverheadSpace() + newUsedBlock.getOverheadSpace());

                if (isSubscribed())
                {
                  long currentMillis = System.currentTimeMillis();

                  // Limit the firing of sizes updated event so that we don't send more than one per 5 seconds
                  if ((currentMillis - lastMillisFired) > 5000L)
                  {
                    fireSizesUpdated(null);
                    lastMillisFired = currentMillis;
                  }
                }
              }
            }
            catch (Exception re)
            {
              log.log(Level.SEVERE, "Append data: error adding used block in free block split, aborting: ", re);

              added = false;
            }

            break;
          }

          // If this is the first free block with free run length = 0 (so we need a new block)
          // then start coalescing by using the current block as target
          if (coalescingBlock == null)
          {
            // Coalescing operation, target block is set to the current block
            coalescingBlock = new FreeDataRecoveryBlock(current.getTotalSize(), true);
            freeBlockRun += 1;
          }
          else // Otherwise, we have a non-zero run length, so current block coalesces with target block
          {
            try
            {
              coalescingBlock.coalesce(current);
              freeBlockRun += 1;
            }
            catch (Exception e)
            {
              // If a merge fails, the run is dropped and the free blocks stay as they were in the
              // list.
              log.log(Level.SEVERE, "Error coalescing free blocks at index: " + currentBlockIndex, e);
              coalescingBlock = null;
              freeBlockRun = 0;
            }
          }
        } // end free block if statement
        else // This is not a free block
        {
          // Write entire run of free blocks as a single free block if they exist
          if ((coalescingBlock != null) && (freeBlockRun > 1))
          {
            try
            {
              // Write the coalesced block at the start of the free run
              dataRecoveryQueue.add(coalescingBlock, currentSeekOffset);

              // Replace the run of free blocks with the coalesced block
              for (int i = 0; i < freeBlockRun; i++)
              {
                blocks.remove(currentBlockIndex + 1);
              }

              blocks.add(currentBlockIndex + 1, coalescingBlock);

              totalCoalesced = coalescingBlock.getTotalSize();

              BBlob combinedKey = createCombinedKey(current.sourceSpace, current.keyInSourceSpace);

              // Removing several entries and inserting one shifts the indexes of the used blocks
              // that follow. Reindexing starts from the key of the block that ended the run, and
              // that block is used, since only a non-free block ends a run.
              reindexKeyToSeekOffset(combinedKey);

              // Recreate the iterator if this is true
              if (resultingSizeOfUsedBlock < totalCoalesced)
              {
                retry = true;
                blockIterator = blocks.listIterator(currentBlockIndex + 2);
              }
              else
              {
                blockIterator = blocks.listIterator(currentBlockIndex);
              }
            }
            catch (Exception e)
            {
              log.log(Level.SEVERE, "Error writing coalesced free blocks at index: " + currentBlockIndex, e);
            }
          } // end free run length exceeds zero if statement

          // Clear the free list and free block run regardless
          coalescingBlock = null;
          freeBlockRun = 0;
        } // end not a free block else statement

        // If flag is set, revisit the coalesced block
        if (retry)
        {
          retry = false;
          currentSeekOffset += totalCoalesced;
          currentBlockIndex++;
          continue;
        }

        // Advance seek offset and block index
        currentSeekOffset -= current.getTotalSize();
        currentBlockIndex--;
      }

      // Reaching the front of the list without a fitting block means the store is too fragmented
      // for this entry, even if the total free space would be enough.
      if (!foundFreeBlockLargeEnough)
      {
        throw new DataRecoveryStoreFullException();
      }
    } // end synch

    return added;
  }

  /**
   * Dumps the contents of this file for debugging purposes.
   *
   * @param out
   */
  public final void dump(PrintStream out)
  {
    if (!activeFileOpen)
    {
      return;
    }

    BlockSeekOffsetEntry temporaryValue;

    synchronized (blocksMonitor)
    {
      super.dump(out);

      if (!sourceIdDataRecoveryKeyToSeekIndex.isEmpty())
      {
        out.println("Key To Offset/Index Hash Map Contents:");
        out.println("{");

        Set<BBlob> keysInMap = sourceIdDataRecoveryKeyToSeekIndex.keySet();
        Iterator<BBlob> keysInMapIterator = keysInMap.iterator();

        while (keysInMapIterator.hasNext())
        {
          BBlob temporaryCombinedKey = keysInMapIterator.next();
          temporaryValue = sourceIdDataRecoveryKeyToSeekIndex.get(temporaryCombinedKey);

          byte[] temporaryClientKey = getRecoveryKeyFromCombinedKey(temporaryCombinedKey);
          byte temporarySourceId = getSourceFromCombinedKey(temporaryCombinedKey);

          out.println("  Source ID: " + temporarySourceId + ", " + "Key In Source: " +
            TextUtil.bytesToHexString(temporaryClientKey) + " --> " + "Array Index: " +
            temporaryValue.getArrayOffset() + " Seek Offset: " + temporaryValue.getSeekPosition());
        }
        out.println("}");
      }
      else
      {
        out.println("No Offset Keys");
      }
      out.println();
    }
  }

  /**
   * Dumps the contents of this file in visual form for debugging purposes, followed by
   * the key to offset/index map.
   *
   * @param out
   */
  public final void visualDump(PrintStream out)
  {
    if (!activeFileOpen)
    {
      return;
    }

    BlockSeekOffsetEntry temporaryValue;

    synchronized (blocksMonitor)
    {
      super.visualDump(out);

      if (!sourceIdDataRecoveryKeyToSeekIndex.isEmpty())
      {
        out.println("Key To Offset/Index Hash Map Contents:");
        out.println("{");

        Set<BBlob> keysInMap = sourceIdDataRecoveryKeyToSeekIndex.keySet();
        Iterator<BBlob> keysInMapIterator = keysInMap.iterator();

        while (keysInMapIterator.hasNext())
        {
          BBlob temporaryCombinedKey = keysInMapIterator.next();
          temporaryValue = sourceIdDataRecoveryKeyToSeekIndex.get(temporaryCombinedKey);

          byte[] temporaryClientKey = getRecoveryKeyFromCombinedKey(temporaryCombinedKey);
          byte temporarySourceId = getSourceFromCombinedKey(temporaryCombinedKey);

          out.println("  Source ID: " + temporarySourceId + ", " + "Key In Source: " +
            TextUtil.bytesToHexString(temporaryClientKey) + " --> " + "Array Index: " +
            temporaryValue.getArrayOffset() + " Seek Offset: " + temporaryValue.getSeekPosition());
        }
        out.println("}");
      }
      else
      {
        out.println("No Offset Keys");
      }
    }
  }

////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////

  private static final class BlockSeekOffsetEntry
  {
    /**
     * Negative positions are rejected here, so a bad offset calculation fails as soon as the entry
     * is made instead of corrupting a later seek.
     */
    public BlockSeekOffsetEntry(long seekPosition, int arrayOffset)
    {
      // Verify the passed in arguments and throw a runtime exception if invalid arguments are given
      if (seekPosition < 0)
      {
        throw new BajaRuntimeException(
          "Can not create a seek/offset entry with negative seekPosition: " + seekPosition);
      }

      if (arrayOffset < 0)
      {
        throw new BajaRuntimeException("Can not create a seek/offset entry with negative arrayOffset: " + arrayOffset);
      }

      this.seekPosition = seekPosition;
      this.arrayOffset = arrayOffset;
    }

    public final long getSeekPosition()
    {
      return seekPosition;
    }

    public final int getArrayOffset()
    {
      return arrayOffset;
    }

    long seekPosition = 0L;

    int arrayOffset = 0;
  }

  /**
   * This maps the combined source id and key to a used block's file offset and list index. Every
   * method that changes the block list holds blocksMonitor while it reads or changes this map.
   */
  private HashMap<BBlob, BlockSeekOffsetEntry> sourceIdDataRecoveryKeyToSeekIndex =
    new HashMap<BBlob, BlockSeekOffsetEntry>();
  private RandomAccessFile randomAccessFile = null;
  private DataRecoveryWriteQueue dataRecoveryQueue = null;
}
