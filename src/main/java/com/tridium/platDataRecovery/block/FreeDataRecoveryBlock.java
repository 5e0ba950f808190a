/*
 * A free block describes unused space: it stores only its size and holds no key or payload bytes,
 * and coalesce joins neighbouring free regions.
 */
package com.tridium.platDataRecovery.block;

/**
 * A block of free space.
 * <br><br>
 * 1 byte  : magic start byte
 * 1 byte  : BLOCK_STATE_FREE
 * 4 bytes : payloadSize
 * x bytes : payloadSize free space
 */
final class FreeDataRecoveryBlock extends DataRecoveryBlock
{
   public FreeDataRecoveryBlock(int desiredSize, boolean includingHeader)
   {
      if (includingHeader)
      {
         this.sourceSpace = 0;
         this.keyInSourceSpaceSize = 0;
         this.keyInSourceSpace = null;
         // getHeaderSize already works here because the state is constant; with the 6-byte free
         // header, a desired total of 100 gives a payload of 94.
         this.payloadSize = desiredSize - getHeaderSize();
         this.payload = null;
      }
      else
      {
         this.sourceSpace = 0;
         this.keyInSourceSpaceSize = 0;
         this.keyInSourceSpace = null;
         this.payloadSize = desiredSize;
         this.payload = null;
      }
   }

   public final DataRecoveryBlock coalesce(DataRecoveryBlock toMerge)
      throws Exception
   {
      if ( ! (toMerge instanceof FreeDataRecoveryBlock) )
      {
         throw new Exception("Can not merge data recovery blocks of different type (toMerge != FreeDataRecoveryBlock)");
      }
      
      FreeDataRecoveryBlock freeBlockToMerge = (FreeDataRecoveryBlock) toMerge;
      // The merged block's whole size, header included, becomes free space; a 94-byte payload
      // merged with a 50-byte free block becomes 144.
      this.payloadSize += freeBlockToMerge.getTotalSize();
      
      return this;
   }
   
   public byte getBlockState()
   {
      return BLOCK_STATE_FREE;
   }
}
