package com.tridium.platDataRecovery.block;

/**
 * A block which contains a valid data recovery.
 * <br><br>
 * 1 byte  : magic token {@link #MAGIC_START_BYTE}
 * 1 byte  : BLOCK_STATE_USED
 * 1 byte  : sourceSpaceIdentifier
 * 2 bytes : dataRecoveryIdentifierKeySize 
 * x bytes : dataRecoveryIdentifierKeySize identifier which is unique within a source space
 * 4 bytes : payloadSize
 * x bytes : source dataRecovery
 * 1 byte  : 0xEF magic token to let us detect corruption during write operations
 */
class UsedDataRecoveryBlock extends DataRecoveryBlock
{
   /**
    * @throws Exception if a size is invalid or does not match its array
    * 
    */  
   public UsedDataRecoveryBlock(byte sourceSpaceIdentifier, 
                                int recoveryKeySize, 
                                byte[] recoveryKey, 
                                int payloadSize, 
                                byte[] payload)
      throws Exception
   {
      // Every size is checked against its array before copying, so the sizes written to disk
      // always match the data.
      if (payloadSize < 0)
      {
         throw new Exception("Invalid used payload size!");
      }
      if (payloadSize != payload.length)
      {
         throw new Exception("Payload size does not match payload.length!");
      }
      // The key length is written as a short, so a longer key would not read back correctly.
      if (recoveryKeySize > Short.MAX_VALUE)
      {
         throw new Exception("Key size is greater than Short.MAX_VALUE, key too large!");
      }
      if (recoveryKeySize != recoveryKey.length)
      {
         throw new Exception("Key size does not match key.length");
      }
      
      this.sourceSpace = sourceSpaceIdentifier;
      
      this.payloadSize = payloadSize;
      // The arrays are copied in, so the caller can reuse its own buffers afterwards.
      this.payload = new byte[payloadSize];
      System.arraycopy(payload, 0, this.payload, 0, payloadSize);
      
      this.keyInSourceSpaceSize = recoveryKeySize;
      this.keyInSourceSpace = new byte[recoveryKeySize];
      System.arraycopy(recoveryKey, 0, this.keyInSourceSpace, 0, recoveryKeySize);
   }

   public DataRecoveryBlock coalesce(DataRecoveryBlock toMerge)
      throws Exception
   {
      throw new UnsupportedOperationException("Can not merge anything with a Used block");
   }

   public byte getBlockState()
   {
      return BLOCK_STATE_USED;
   }
}
