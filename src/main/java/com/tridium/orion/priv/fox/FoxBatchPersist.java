/*
 * Sends a batch of persists to the server through the channel's circuit handler, splitting it into
 * chunk-sized sub-batches when a chunk size is set.
 */
package com.tridium.orion.priv.fox;

import com.tridium.orion.BIOrionObject;
import com.tridium.orion.OrionException;
import com.tridium.orion.OrionType;

/**
 * FoxBatchPersist
 *
 */
public class FoxBatchPersist
  extends FoxBatch
{
  // //////////////////////////////////////////////////////////////
  // Construction 
  // //////////////////////////////////////////////////////////////

  public FoxBatchPersist(FoxOrionSession session, BOrionChannel channel, OrionType type)
  {
    super(session, channel, type);
  }

  // //////////////////////////////////////////////////////////////
  // BatchStatement
  // //////////////////////////////////////////////////////////////

  public void execute()
  {
    // An empty batch returns at once without contacting the server.
    if(arr.size()==0) return;

    try
    {
      int chunk = getChunkSize();
  
      // For example, 5 objects with chunk 2 are persisted as sub-batches of 2, 2 and 1 through one
      // reused sub-batch; chunk 0 or a batch of at most chunk objects is sent in a single call.
      if((chunk!=0) && (arr.size()>chunk))
      {
        //create subbatches of chunk size and persist one at a time
        FoxBatchPersist subBatch = new FoxBatchPersist(session, channel, type);
        int n = 0;
  
        for(int i=0; i<arr.size(); i++)
        {
          BIOrionObject obj = (BIOrionObject)arr.get(i);
          subBatch.add(obj);
  
          if(++n >= chunk)
          {
            channel.circuitHandler.batchPersist(session, subBatch);
            subBatch.clear();
            n = 0;
          }
        }
  
        if(n > 0) channel.circuitHandler.batchPersist(session, subBatch);
      }
      else channel.circuitHandler.batchPersist(session, this);
      
      // Reached only when every send succeeds; after a failure the batch still holds all its
      // objects, even those sent in earlier chunks.
      this.clear();
    }
    catch(Exception ex)
    {
      throw new OrionException("Operation failed.", ex);
    }
  }
}
