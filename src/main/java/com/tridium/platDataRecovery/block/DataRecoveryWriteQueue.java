/*
 * Queues block writes for a data recovery file and later flushes them, one job at a time, to the
 * shared RandomAccessFile passed in. add wraps each block and its target offset in a
 * DataRecoveryJob; commit drains the queue in FIFO order, seeking to each offset unless it is -1,
 * writing the block's serialized bytes and syncing the file descriptor before moving to the next
 * job. Nothing here synchronizes access to the queue or the file, so callers must coordinate add,
 * clear and commit themselves.
 */
package com.tridium.platDataRecovery.block;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.util.Queue;

/**
 * The DataRecoveryWriteQueue holds data recovery blocks waiting to be written to a data recovery file.
 * <br><br>
 */
public class DataRecoveryWriteQueue
{
   public DataRecoveryWriteQueue(RandomAccessFile dataRecoveryFile)
   {
      this.dataRecoveryFile = dataRecoveryFile;
      
      this.dataRecoveryBlocksToWrite = new Queue();
   }

   /**
    * An offset of -1 means the block is written wherever the file pointer already is, so the order
    * of such jobs decides where they land.
    */
   public final void add(DataRecoveryBlock blockToWrite, long blockOffset)
   {
      this.dataRecoveryBlocksToWrite.enqueue( new DataRecoveryJob(blockToWrite, blockOffset) );
   }

   public final boolean areWritesPending()
   {
      return !this.dataRecoveryBlocksToWrite.isEmpty();
   }

   public final void clear()
   {
      this.dataRecoveryBlocksToWrite.clear();
   }
  
   ////////////////////////////////////////////////////////////////
   // Commmit
   ////////////////////////////////////////////////////////////////

   public final boolean commit() 
      throws Exception
   {
      DataRecoveryJob dataRecoveryJob = null;
      int i = 0;
      boolean debugLog = log.isLoggable(Level.FINEST); // optimization
      String jobType = null;
      if (debugLog)
      {
         log.finest("Committing "+dataRecoveryBlocksToWrite.size()+" writes to data recovery file");
      }
      
      // Each job is removed before it is written, so if commit throws, the failing job is gone
      // while later jobs stay queued.
      while ( (dataRecoveryJob = (DataRecoveryJob) this.dataRecoveryBlocksToWrite.dequeue()) != null)
      {
         if (debugLog)
         {
            switch (dataRecoveryJob.block.getBlockState())
            {
               case DataRecoveryBlock.BLOCK_STATE_FREE:
                  jobType = "Free Block";
                  break;
               case DataRecoveryBlock.BLOCK_STATE_USED:
                  jobType = "Used Block";
                  break;
               case DataRecoveryBlock.BLOCK_STATE_PENDING:
                  jobType = "Pending Block";
                  break;
            }
         }
         if (debugLog)
         {
            log.finest("Starting write for job "+i
               +": "+jobType+", currently at location "+this.dataRecoveryFile.getFilePointer());
         }

         int retries = 0;
         IOException e = null;
         
         // A job gets at most two write attempts, and the second only when it has a fixed offset
         // and the descriptor is still valid; with offset -1 a retry could not seek back to where
         // the failed write started.
         while (retries < 2)
         {
            try
            {
               if (dataRecoveryJob.blockOffset != -1)
               {
                  this.dataRecoveryFile.seek(dataRecoveryJob.blockOffset);
               }
               
               dataRecoveryJob.block.write(this.dataRecoveryFile);
               e = null;
               break;
            }
            catch (IOException ioe)
            {
               e = ioe;
            }
            
            if (dataRecoveryJob.blockOffset != -1 && this.dataRecoveryFile.getFD().valid())
            {
               if (debugLog)
               {
                  log.finest("IOException \""+e.getMessage()+"\" occurred while writing job "+i+": "+jobType+", retrying");
               }
               retries++;
            }
            else
            {
               break;
            }
         }
         // Rethrows the last IOException, which block.write has already rewrapped with its own
         // message.
         if (e != null)
         {
            log.severe("Error writing persistent job for: "+dataRecoveryJob.block.getBlockState());
            throw e;
         }
         
         // if this invoked correctly, it will block until the data recovery file has
         //  actually been written to disk (it will request that the OS commits the file)
         this.dataRecoveryFile.getFD().sync();
         
         // Reached only after the sync, so each finished job is on disk before the next one
         // starts.
         if (debugLog)
         {
            log.finest("Finished write for job "+i
               +": "+jobType+", currently at location "+this.dataRecoveryFile.getFilePointer());
         }
         i++;
      }
      
      if (debugLog)
      {
         log.finest("Finished committing data recovery file modification");
      }
      
      // Always true when it returns; every failure leaves by an exception instead.
      return true;
   }

   private RandomAccessFile  dataRecoveryFile = null;
   private Queue             dataRecoveryBlocksToWrite = null;

   private static final class DataRecoveryJob
   {
      long blockOffset;
      DataRecoveryBlock block;
      
      public DataRecoveryJob(DataRecoveryBlock block, long blockOffset)
      {
         this.block = block;
         this.blockOffset = blockOffset;
      }
   }

   private static final Logger log = Logger.getLogger("platDataRecovery.queue");
}
