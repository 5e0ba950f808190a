package com.tridium.platDataRecovery.block;

import com.tridium.platDataRecovery.exceptions.DataRecoveryBlockInvalidException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.baja.nre.util.ByteBuffer;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Clock;

/**
 * The DataRecoveryBlock is an abstract structure that hides the internal binary layout of a block
 * in a data recovery file. Subclasses will know about special cases for that specific class of block.
 * <br><br>
 * A DataRecoveryBlock can store an arbitrary payload.
 * <br><br>
 * Every block has the {@link #BLOCK_STATE_FREE}, {@link #BLOCK_STATE_USED}, or {@link #BLOCK_STATE_PENDING} block state.
 * 
 * <p>Used block data structure</p>
 * <table cellpadding="2" border="1">
 *   <tr>
 *     <td>1 byte</td> <td>{@value #MAGIC_START_BYTE}</td>
 *   </tr>
 *   <tr>
 *     <td>1 byte</td> <td>block state</td>
 *   </tr>
 *   <tr>
 *     <td>1 byte</td> <td>sourceSpaceIdentifier</td>
 *   </tr>
 *   <tr>
 *     <td>2 bytes</td> <td>keyInSourceSpaceSize as a short</td>
 *   </tr>
 *   <tr>
 *     <td>X bytes</td> <td>keyInSourceSpace bytes</td>
 *   </tr>
 *   <tr>
 *     <td>4 bytes</td> <td>payloadSize as an int</td>
 *   </tr>
 *   <tr>
 *     <td>X bytes</td> <td>payload data</td>
 *   </tr>
 *   <tr>
 *     <td>1 byte</td> <td>{@value #MAGIC_END_BYTE}</td>
 *   </tr>
 * </table>
 * 
 * <p>Free block data structure</p>
 * <table cellpadding="2" border="1">
 *   <tr>
 *     <td>1 byte</td> <td>{@value #MAGIC_START_BYTE}</td>
 *   </tr>
 *   <tr>
 *     <td>1 byte</td> <td>block state</td>
 *   </tr>
 *   <tr>
 *     <td>4 bytes</td> <td>payloadSize as an int</td>
 *   </tr>
 *   <tr>
 *     <td>X bytes</td> <td>free space</td>
 *   </tr>
 * </table>
 * 
 */
public abstract class DataRecoveryBlock implements Comparable<DataRecoveryBlock>
{
   /**
    * Total size of this block: header size plus payload size
    */
   public final int getTotalSize() { return getPayloadSize() + getHeaderSize(); } 
   
   /**
    * Get the header size (in bytes) for this block. All header size information may be encapsuled in this abstract class.
    * <br><br>
    * @see {@link #getTotalSize()}
    * @see {@link #getPayloadSize()}
    * 
    */
   protected final int getHeaderSize()
   {
      // A free block's header is 6 bytes (start byte, state, 4-byte size); a used or pending
      // block's header is the fixed 10 bytes plus its key, so a 4-byte key gives a 14-byte header.
      if (getBlockState() == BLOCK_STATE_FREE)
      {
         return freeBlockHeaderSize;
      }
      else
      {
         return fixedFieldsOfUsedBlockHeaderSize + getKeyInSourceSpaceSize();
      }
   }
   
   /**
    * Get the payload size (in bytes) for this block. This does <b>not</b> include the header sizes which are needed by
    * this DataRecoveryBlock.
    * <br><br>
    * @see {@link #getTotalSize()}
    * 
    */
   protected final int getPayloadSize() { return payloadSize; }
   
   /**
    * Get the size of the recovery key for this block (in bytes).
    * <br><br>
    * @see {@link #getPayloadSize()}
    * 
    */
   protected final int getKeyInSourceSpaceSize()
   {
      // Free blocks carry no key, so asking for its size is a caller error; the stack dump shows
      // where the call came from before the exception is thrown.
      if (getBlockState() == BLOCK_STATE_FREE)
      {
         Thread.dumpStack();
         throw new BajaRuntimeException("Free data recovery block does not have key size");
      }
      
      return keyInSourceSpaceSize;
   }
   
   /**
    * @return Amount of unrecoverable space in this block
    */
   public final int getOverheadSpace()
   {
      // Overhead counts only the fixed header fields, because the key bytes are reported as used
      // space instead.
      if (getBlockState() == BLOCK_STATE_FREE)
      {
         return 0;
      }
      else
      {
         return fixedFieldsOfUsedBlockHeaderSize;
      }
   }

   /**
    * @return Amount of space, which may be recovered, in this block
    */
   public final int getUsedSpace()
   {
      // Key plus payload is the part a reader can recover. With a 4-byte key and a 20-byte payload
      // this returns 24, and the total block size is 34.
      if (getBlockState() == BLOCK_STATE_FREE)
      {
         return 0;
      }
      else
      {
         return (getKeyInSourceSpaceSize() + getPayloadSize());
      }
   }

   /**
    * @return Amount of free space, which may be used, in this block
    */
   public final int getFreeSpace()
   {
      // The whole free block, header included, can be handed out again, so free space equals the
      // total size.
      if (getBlockState() == BLOCK_STATE_FREE)
      {
         return getTotalSize();
      }
      else
      {
         return 0;
      }
   }

   /**
    * Get the source space identifier for this block. 
    */
   public final byte getSpaceIdentifier() 
   { 
      if (getBlockState() == BLOCK_STATE_FREE)
      {
         Thread.dumpStack();
         throw new BajaRuntimeException("Free data recovery block does not have source identifier");
      }
      
      return sourceSpace;
   }

   /**
    * Get a copy of the byte array which represents the recovery key for this block. 
    */
   public final byte[] getKeyInSourceSpaceCopy()
   { 
      if (getBlockState() == BLOCK_STATE_FREE)
      {
         Thread.dumpStack();
         throw new BajaRuntimeException("Free data recovery block does not have key");
      }
      
      // The caller gets its own array, so changing it cannot alter this block or its cached
      // serialized bytes.
      byte[] copy = new byte[keyInSourceSpace.length];
      System.arraycopy(keyInSourceSpace, 0, copy, 0, copy.length);
      return copy;
   }

   /**
    * Get a copy of the byte array which represents the payload for this block. 
    */
   public final byte[] getPayloadCopy()
   { 
      if (getBlockState() == BLOCK_STATE_FREE)
      {
         Thread.dumpStack();
         throw new BajaRuntimeException("Free data recovery block does not have payload");
      }
      
      // The caller gets its own array, so changing it cannot alter this block or its cached
      // serialized bytes.
      byte[] copy = new byte[payload.length];
      System.arraycopy(payload, 0, copy, 0, copy.length);
      return copy; 
   }

   /**
    * Get the current state of this block. 
    * 
    * @see {@link #BLOCK_STATE_FREE}
    */
   public abstract byte getBlockState();
   
   /**
    * Method used to merge {@link DataRecoveryBlock}s of the same type. 
    * <br><br>
    * @param toMerge block to merge with this
    * @return the merged block
    */
   public abstract DataRecoveryBlock coalesce(DataRecoveryBlock toMerge)
      throws Exception;
   
   /**
    * Block write!
    * <br><br>
    * @param out
    * @throws Exception
    */
   public final void write(DataOutput out)
      throws Exception
   {
      // Tick timing runs only when the debug property is set.
      long startTime = 0;
      if (debug)
      {
         startTime = Clock.ticks();
      }
      
      // The serialized bytes are built once and cached. This is double-checked locking, which
      // relies on serializedForm being volatile. Whoever changes a field after the first write
      // drops the cached form, so that the next write serializes the block again.
      byte[] localSerializeForm = this.serializedForm;
      if (localSerializeForm == null)
      {
         // bufferUtil is one static buffer shared by every block, so building it must stay inside
         // bufferMonitor.
         synchronized(bufferMonitor)
         {
            // Check once more for val, in case it was set
            //  while we were waiting for bufferMonitor
            localSerializeForm = this.serializedForm;
            if (localSerializeForm == null)
            {
               // The reset must come first, or bytes left over from the previous block would lead
               // the output.
               bufferUtil.reset(); // Reset to size starting over
               bufferUtil.writeByte(MAGIC_START_BYTE);
               bufferUtil.writeByte(getBlockState());

               // The field order here must match read() exactly: source, key size, key, payload
               // size, payload, end byte.
               if (getBlockState() == BLOCK_STATE_USED || getBlockState() == BLOCK_STATE_PENDING)
               {
                  // sourceSpace
                  bufferUtil.writeByte(sourceSpace); 
                  // key size
                  bufferUtil.writeShort(keyInSourceSpaceSize);
                  // Key bytes
                  bufferUtil.write(keyInSourceSpace, 0, keyInSourceSpaceSize);
                  bufferUtil.writeInt(this.payloadSize);
                  // payload bytes
                  bufferUtil.write(this.payload, 0, this.payloadSize);
                  bufferUtil.writeByte(MAGIC_END_BYTE);
               }
               else if (getBlockState() == BLOCK_STATE_FREE)
               {
                  // A free block writes only its header; the free space after it is left as it
                  // already is on disk.
                  bufferUtil.writeInt(this.payloadSize);
               }
               
               localSerializeForm = bufferUtil.toByteArray();
               this.serializedForm = localSerializeForm;
            }
         }
      }
      
      try
      {
         out.write( serializedForm );
      }
      catch (IOException e)
      {
         // The message is kept but the original stack trace is dropped; callers only see that an
         // IOException happened.
         throw new IOException("IOException occurred while writing data recovery: "+e.getMessage());
      }

      if (debug && startTime != 0)
      {
         System.out.println("DataRecoveryBlock::write() took: "+(Clock.ticks() - startTime)+" ms");
      }
   }
   
   /**
    * Reads a single block from the given input.
    */
   public static DataRecoveryBlock read(DataInput in)
      throws Exception
   {
      long startTime = 0;
      if (debug)
      {
         startTime = Clock.ticks();
      }
      
      byte temporarySourceSpace = 0;
      int temporaryKeySize = 0;
      byte[] temporaryDataRecoveryKeyInSpace = null;
      int temporaryPayloadSize = 0;
      byte[] temporaryPayload = null;
      
      int amountRead = 0;
      
      DataRecoveryBlock result;
      // A RandomAccessFile is read with read() and skipBytes() and the counts are checked. Any
      // other DataInput uses readFully, which throws EOFException on a short read.
      if (in instanceof RandomAccessFile)
      {
         RandomAccessFile raf = (RandomAccessFile) in;
         if (debug)
         {
            System.out.println("DataRecoveryBlock::read() reading RandomAccessFile");
         }

         // The start byte is checked first, so a torn or misaligned write is reported with
         // setMagicStartByteInvalid rather than as a bad state.
         byte tempStartByte = (byte) raf.readUnsignedByte();
         if (tempStartByte == MAGIC_START_BYTE) // easy retrievable marker for corruption during write
         {
            try
            {
               byte tempBlockState = (byte) raf.readUnsignedByte();
               if (tempBlockState == BLOCK_STATE_FREE || tempBlockState == BLOCK_STATE_USED || tempBlockState == BLOCK_STATE_PENDING)
               {
                  if (debug)
                  {
                     switch (tempBlockState)
                     {
                        case BLOCK_STATE_FREE:
                           System.out.println("DataRecoveryBlock::read() reading free block");
                           break;
                        case BLOCK_STATE_USED:
                           System.out.println("DataRecoveryBlock::read() reading used block");
                           break;
                        case BLOCK_STATE_PENDING:
                           System.out.println("DataRecoveryBlock::read() reading pending block");
                           break;
                     }
                  }
                  // Only used and pending blocks store a source byte and a key; a free block goes
                  // straight to its payload size.
                  if (tempBlockState != BLOCK_STATE_FREE)
                  {
                     // source space would be safe to skip for a free block 
                     temporarySourceSpace = (byte) raf.readUnsignedByte();
                     temporaryKeySize = raf.readShort();
                     // The size check runs before the array is allocated, so a corrupt length
                     // cannot request a huge buffer. A maxReadSize of 0 or less disables the upper
                     // bound.
                     if (temporaryKeySize < 0 || (maxReadSize > 0 && temporaryKeySize > maxReadSize))
                     {
                        throw new DataRecoveryBlockInvalidException("Invalid key size: " + temporaryKeySize);
                     }
                     if (debug)
                     {
                        System.out.println("DataRecoveryBlock::read() read key size: "+temporaryKeySize);
                     }
                     temporaryDataRecoveryKeyInSpace = new byte[temporaryKeySize];
                     amountRead = raf.read(temporaryDataRecoveryKeyInSpace, 0, temporaryKeySize);

                     if (debug)
                     {
                        System.out.println("DataRecoveryBlock::read() read "+amountRead+" key size bytes");
                     }
                     if (amountRead != temporaryKeySize)
                     {
                        throw new DataRecoveryBlockInvalidException("Key bytes expectation failed: "+amountRead+" != "+temporaryKeySize);
                     }
                  }

                  // Every state stores a 4-byte payload size at this point.
                  temporaryPayloadSize = raf.readInt();
                  if (temporaryPayloadSize < 0 || (maxReadSize > 0 && temporaryPayloadSize > maxReadSize))
                  {
                     throw new DataRecoveryBlockInvalidException("Invalid payload size: " + temporaryPayloadSize);
                  }
                  if (debug)
                  {
                     System.out.println("DataRecoveryBlock::read() read payload size: "+temporaryPayloadSize);
                  }


                  if (tempBlockState == BLOCK_STATE_FREE)
                  {
                     // The free payload holds no data, so skip it. If something is amiss, we either get an EOF
                     // or get back less than requested and trip the following check
                     amountRead = raf.skipBytes(temporaryPayloadSize);
                     if (debug)
                     {
                        System.out.println("DataRecoveryBlock::read() skipped "+amountRead+" free payload bytes");
                     }
                     if (amountRead != temporaryPayloadSize)
                     {
                        throw new DataRecoveryBlockInvalidException("Free payload bytes expectation failed: "+amountRead+" != "+temporaryPayloadSize);
                     }
                     
                     // The size read from disk excludes the header, so the false flag keeps it
                     // from being reduced a second time.
                     result = new FreeDataRecoveryBlock(temporaryPayloadSize, false);
                  }
                  else
                  {
                     temporaryPayload = new byte[temporaryPayloadSize];
                     amountRead = raf.read(temporaryPayload, 0, temporaryPayloadSize);
                     if (debug)
                     {
                        System.out.println("DataRecoveryBlock::read() read "+amountRead+" payload bytes");
                     }
                     if (amountRead != temporaryPayloadSize)
                     {
                        throw new DataRecoveryBlockInvalidException("Used payload bytes expectation failed: "+amountRead+" != "+temporaryPayloadSize);
                     }

                     // Only used and pending blocks end with the end byte; a mismatch is reported
                     // with setMagicEndByteInvalid.
                     byte magicEndByte = (byte) raf.readUnsignedByte();
                     if (magicEndByte != MAGIC_END_BYTE)
                     {
                        if (debug)
                        {
                           System.out.println("DataRecoveryBlock::read() read non-magic ending byte: "+magicEndByte);
                        }

                        DataRecoveryBlockInvalidException cdbie
                           = new DataRecoveryBlockInvalidException("MAGIC_END_BYTE not found");
                        cdbie.setMagicEndByteInvalid(); // exception state
                        throw cdbie;
                     }

                     if (tempBlockState == BLOCK_STATE_PENDING)
                     {
                        result =  new PendingDataRecoveryBlock(temporarySourceSpace, temporaryKeySize, temporaryDataRecoveryKeyInSpace, temporaryPayloadSize, temporaryPayload);
                     }
                     else
                     {
                        result = new UsedDataRecoveryBlock(temporarySourceSpace, temporaryKeySize, temporaryDataRecoveryKeyInSpace,temporaryPayloadSize, temporaryPayload);
                     }
                  }
               }
               else
               {
                  throw new DataRecoveryBlockInvalidException("Invalid BLOCK_STATE: "+tempBlockState);
               }
            }
            catch(EOFException eofe)
            {
               throw new DataRecoveryBlockInvalidException("Unexpected EOF while reading block");
            }
         }
         else
         {
            if (debug)
            {
               System.out.println("DataRecoveryBlock::read() read non-magic starting byte: "+tempStartByte);
            }
   
            DataRecoveryBlockInvalidException cdbie 
               = new DataRecoveryBlockInvalidException("MAGIC_START_BYTE not found");
            cdbie.setMagicStartByteInvalid(); // exception state
            
            throw cdbie;
         }
      }
      else // assume the only other type of DataInput is DataInputStream
      {
         if (debug)
         {
            System.out.println("DataRecoveryBlock::read() reading standard Input");
         }

         byte tempStartByte = (byte) in.readUnsignedByte();
         if (tempStartByte == MAGIC_START_BYTE) // easy retrievable marker for corruption during write
         {
            try
            {
               byte tempBlockState = (byte) in.readUnsignedByte();
               if (tempBlockState == BLOCK_STATE_FREE || tempBlockState == BLOCK_STATE_USED || tempBlockState == BLOCK_STATE_PENDING)
               {
                  if (debug)
                  {
                     switch (tempBlockState)
                     {
                        case BLOCK_STATE_FREE:
                           System.out.println("DataRecoveryBlock::read() reading free block");
                           break;
                        case BLOCK_STATE_USED:
                           System.out.println("DataRecoveryBlock::read() reading used block");
                           break;
                        case BLOCK_STATE_PENDING:
                           System.out.println("DataRecoveryBlock::read() reading pending block");
                           break;
                     }
                  }
                  if (tempBlockState != BLOCK_STATE_FREE)
                  {
                     // source space would be safe to skip for a free block 
                     temporarySourceSpace = (byte) in.readUnsignedByte();
                     temporaryKeySize = in.readShort();
                     if (temporaryKeySize < 0 || (maxReadSize > 0 && temporaryKeySize > maxReadSize))
                     {
                        throw new DataRecoveryBlockInvalidException("Invalid key size: " + temporaryKeySize);
                     }
                     if (debug)
                     {
                        System.out.println("DataRecoveryBlock::read() read key size: "+temporaryKeySize);
                     }
                     temporaryDataRecoveryKeyInSpace = new byte[temporaryKeySize];
                     // readFully throws EOFException on a short read, which the catch below turns
                     // into an invalid block.
                     in.readFully(temporaryDataRecoveryKeyInSpace, 0, temporaryKeySize);
                  }
                  
                  temporaryPayloadSize = in.readInt();
                  if (temporaryPayloadSize < 0 || (maxReadSize > 0 && temporaryPayloadSize > maxReadSize))
                  {
                     throw new DataRecoveryBlockInvalidException("Invalid payload size: " + temporaryPayloadSize);
                  }
                  if (debug)
                  {
                     System.out.println("DataRecoveryBlock::read() read payload size: "+temporaryPayloadSize);
                  }

                  if (tempBlockState == BLOCK_STATE_FREE)
                  {
                     // The free payload holds no data, so skip it. If something is amiss, we either get an EOF
                     // or get back less than requested and trip the following check
                     amountRead = in.skipBytes(temporaryPayloadSize);
                     if (debug)
                     {
                        System.out.println("DataRecoveryBlock::read() skipped "+amountRead+" free payload bytes");
                     }
                     if (amountRead != temporaryPayloadSize)
                     {
                        throw new DataRecoveryBlockInvalidException("Free payload bytes expectation failed: "+amountRead+" != "+temporaryPayloadSize);
                     }
                     
                     result = new FreeDataRecoveryBlock(temporaryPayloadSize, false);
                  }
                  else
                  {
                     temporaryPayload = new byte[temporaryPayloadSize];
                     in.readFully(temporaryPayload, 0, temporaryPayloadSize);

                     byte magicEndByte = (byte) in.readUnsignedByte();
                     if (magicEndByte != MAGIC_END_BYTE)
                     {
                        if (debug)
                        {
                           System.out.println("DataRecoveryBlock::read() read non-magic ending byte: "+magicEndByte);
                        }

                        DataRecoveryBlockInvalidException cdbie
                           = new DataRecoveryBlockInvalidException("MAGIC_END_BYTE not found");
                        cdbie.setMagicEndByteInvalid(); // exception state
                        throw cdbie;
                     }

                     if (tempBlockState == BLOCK_STATE_PENDING)
                     {
                        result =  new PendingDataRecoveryBlock(temporarySourceSpace, temporaryKeySize, temporaryDataRecoveryKeyInSpace, temporaryPayloadSize, temporaryPayload);
                     }
                     else
                     {
                        result = new UsedDataRecoveryBlock(temporarySourceSpace, temporaryKeySize, temporaryDataRecoveryKeyInSpace,temporaryPayloadSize, temporaryPayload);
                     }
                  }
               }
               else
               {
                  throw new DataRecoveryBlockInvalidException("Invalid BLOCK_STATE: "+tempBlockState);
               }
            }
            catch(EOFException eofe)
            {
               throw new DataRecoveryBlockInvalidException("Unexpected EOF while reading block");
            }
         }
         else
         {
            if (debug)
            {
               System.out.println("DataRecoveryBlock::read() read non-magic starting byte: "+tempStartByte);
            }
   
            DataRecoveryBlockInvalidException cdbie 
               = new DataRecoveryBlockInvalidException("MAGIC_START_BYTE not found");
            cdbie.setMagicStartByteInvalid(); // exception state
            
            throw cdbie;
         }
      }
      
      if (debug)
      {
         System.out.println("DataRecoveryBlock::read() created data recovery block with total size: "+result.getTotalSize());
      }
   
      if (debug && startTime != 0)
      {
         System.out.println("DataRecoveryBlock::read() took: "+(Clock.ticks() - startTime)+" ms");
      }
      
      return result;
   }
   
   public final void visual(PrintStream out)
   {
      if (getBlockState() == BLOCK_STATE_FREE)
      {
         out.println("/------------\\");
         out.println("[ Free: "+getTotalSize()+"  ]  ");
         out.println("\\------------/");
      }
      else if (getBlockState() == BLOCK_STATE_USED)
      {
         out.println("/------------\\");
         out.println("[ Used: "+getTotalSize()+"  ] key = "+TextUtil.bytesToHexString(getKeyInSourceSpaceCopy())+" value: "+TextUtil.bytesToHexString(payload));
         out.println("\\------------/");
      }
      else if (getBlockState() == BLOCK_STATE_PENDING)
      {
         out.println("/---------------\\");
         out.println("[ Pending: "+getTotalSize()+"  ] key = "+TextUtil.bytesToHexString(getKeyInSourceSpaceCopy())+" value: "+TextUtil.bytesToHexString(payload));
         out.println("\\---------------/");
      }
   }

   // Sort the blocks so that free blocks are at the end of a list
   public int compareTo(DataRecoveryBlock o)
   {
      if (o != null)
      {
         if ( (getBlockState() == BLOCK_STATE_FREE) == (o.getBlockState() == BLOCK_STATE_FREE) )
         {
            return 0;
         }
         else if (getBlockState() == BLOCK_STATE_FREE && o.getBlockState() != BLOCK_STATE_FREE)
         {
            return 1;
         }
         else
         {
            return -1;
         }
      }
      
      return 1;
   }

   protected byte           sourceSpace = 0;
   protected int            keyInSourceSpaceSize = 0;
   protected byte[]         keyInSourceSpace = null;
   protected int            payloadSize = 0;
   protected byte[]         payload = null;
   
   /**
    * Volatile so the unsynchronized first read in write() sees a fully built array.
    */
   volatile byte[]  serializedForm = null; 
   private static final ByteBuffer bufferUtil = new ByteBuffer();
   private static final Object bufferMonitor = new Object();

   private static boolean debug = false;
   /**
    * Upper bound on key and payload sizes accepted by read(); 0 or less means no limit.
    */
   public static long maxReadSize = 0;
   
   public static int freeBlockHeaderSize = 0;
   public static int fixedFieldsOfUsedBlockHeaderSize = 0; // cache the size of the block header
   
   static
   {
      try
      {
         // The debug flag comes from the system property niagara.platDataRecovery.blockDebug. If
         // reading it fails, debug stays false.
         debug = (Boolean) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run()
            {
               return Boolean.valueOf(
                  Boolean.getBoolean("niagara.platDataRecovery.blockDebug"));
            }
         });
      }
      catch(Exception eee)
      {
      }
      
      // Build the small used block buffer and store the value
      ByteBuffer usedBuffer = new ByteBuffer();
      // Only the byte count matters here: 1+1+1+1+2+4 = 10, which covers the start, end, state and
      // source bytes plus the key-size short and the payload-size int.
      usedBuffer.writeByte(DataRecoveryBlock.MAGIC_START_BYTE);
      usedBuffer.writeByte(DataRecoveryBlock.MAGIC_END_BYTE);
      usedBuffer.writeByte(DataRecoveryBlock.BLOCK_STATE_FREE);
      usedBuffer.writeByte(0);
      usedBuffer.writeShort(0);
      usedBuffer.writeInt(0);
      fixedFieldsOfUsedBlockHeaderSize = usedBuffer.toByteArray().length;

      // Build the small free block buffer and store the value
      ByteBuffer freeBuffer = new ByteBuffer();
      // 1+1+4 = 6 bytes: the start byte, the state byte and the payload-size int.
      freeBuffer.writeByte(DataRecoveryBlock.MAGIC_START_BYTE);
      freeBuffer.writeByte(DataRecoveryBlock.BLOCK_STATE_FREE);
      freeBuffer.writeInt(0);
      freeBlockHeaderSize = freeBuffer.toByteArray().length;
   }

   
   /////////////////////////////////////////////////////////////
   // Block Constants
   /////////////////////////////////////////////////////////////

   /**
    * Block is free space.
    */
   public static final byte BLOCK_STATE_FREE     = 0;
   /**
    * Block exists completely and has valid data (used).
    */
   public static final byte BLOCK_STATE_USED     = 1;
   /**
    * Block exists completely and has valid data (pending).
    */
   public static final byte BLOCK_STATE_PENDING  = 2;
   /**
    * This is a silly value which defines the start of a block as something which should catch
    * potential corruption
    */
   public static final byte MAGIC_START_BYTE     = (byte)0xFE;
   /**
    * This is a silly value which defines the end of a block as something which should catch
    * potential corruption
    */
   public static final byte MAGIC_END_BYTE       = (byte)0xEF;
}
