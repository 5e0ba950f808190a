/*
 * A used block whose state reads as pending; the constructor and all validation come from
 * UsedDataRecoveryBlock, and the two static helpers convert a block between the used and pending
 * states by copying its source space, key and payload.
 */
package com.tridium.platDataRecovery.block;

/**
 * Convenience class to properly denote the difference between a USED and PENDING data recovery block.
 * <br><br>
 */
final class PendingDataRecoveryBlock extends UsedDataRecoveryBlock
{
   public PendingDataRecoveryBlock(byte sourceSpace, 
                                   int recoveryKeySize, 
                                   byte[] recoveryKey, 
                                   int payloadSize, 
                                   byte[] payload)
      throws Exception
   {
      super(sourceSpace, recoveryKeySize, recoveryKey, payloadSize, payload);
   }

   /**
    * The getters hand out copies and the constructor copies them again, so the new block shares no
    * arrays with its source.
    */
   public static PendingDataRecoveryBlock createPending(UsedDataRecoveryBlock dataRecoveryBlock)
   {
      PendingDataRecoveryBlock pending = null;
      try
      {
         pending = new PendingDataRecoveryBlock(dataRecoveryBlock.getSpaceIdentifier(), 
                                                dataRecoveryBlock.getKeyInSourceSpaceSize() , 
                                                dataRecoveryBlock.getKeyInSourceSpaceCopy() , 
                                                dataRecoveryBlock.getPayloadSize(), 
                                                dataRecoveryBlock.getPayloadCopy() );
      }
      catch (Exception e)
      {
         // A failed construction is only printed, and the method returns null, so callers must
         // check the result.
         e.printStackTrace();
      }
      
      return pending;
   }
   
   public static UsedDataRecoveryBlock createUsed(PendingDataRecoveryBlock criticalBlock)
   {
      UsedDataRecoveryBlock used = null;
      try
      {
         used = new UsedDataRecoveryBlock(criticalBlock.getSpaceIdentifier(),
                                          criticalBlock.getKeyInSourceSpaceSize(), 
                                          criticalBlock.getKeyInSourceSpaceCopy(), 
                                          criticalBlock.getPayloadSize(), 
                                          criticalBlock.getPayloadCopy());
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      return used;
   }
   
   public final DataRecoveryBlock coalesce(DataRecoveryBlock toMerge)
      throws Exception
   {
      throw new UnsupportedOperationException("Can not merge anything with a Pending block");
   }

   /**
    * This override makes write emit the pending state byte, and read rebuilds such a block as a
    * PendingDataRecoveryBlock.
    */
   public final byte getBlockState()
   {
      return BLOCK_STATE_PENDING;
   }
}
