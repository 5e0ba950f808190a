/*
 * Holds the objects of one Orion type that a batch delete, insert, persist or update sends over a
 * Fox channel. It also keeps the client session, the channel whose circuit handler does the
 * sending, and a chunk size; each subclass supplies execute.
 */
package com.tridium.orion.priv.fox;

import com.tridium.orion.BIOrionObject;
import com.tridium.orion.OrionException;
import com.tridium.orion.OrionType;
import com.tridium.orion.sql.BatchStatement;

import javax.baja.nre.util.Array;

public abstract class FoxBatch
  implements BatchStatement
{
  // //////////////////////////////////////////////////////////////
  // Construction 
  // //////////////////////////////////////////////////////////////
  
  public FoxBatch(FoxOrionSession session, BOrionChannel channel, OrionType type)
  {
    this.session = session;
    this.channel = channel;
    this.type = type;
    // The backing array is typed to the Orion type's class, consistent with the type check in add.
    this.arr = new Array(type.getTypeClass());
  }

  // //////////////////////////////////////////////////////////////
  // BatchStatement
  // //////////////////////////////////////////////////////////////

  public void add(BIOrionObject object)
  {
    // Objects are compared by Orion type, so one batch only ever holds a single type.
    if(!object.getOrionType().equals(type))
      throw new OrionException("Type mismatch: object type (" + object.getOrionType() + ") " +
        " is not the same as the batch type (" + type + ").");
        
    arr.add(object);
  }
  
  public BIOrionObject get(int index)
  {
    return (BIOrionObject)arr.get(index);  
  }
  
  public int size()
  {
    return arr.size();  
  }
  
  public void clear()
  {
    arr.clear();
  }
  
  public OrionType getOrionType()
  {
    return type;  
  }
  
  public void setChunkSize(int chunkSize)
  {
    // Zero is allowed and the subclasses treat it as no chunking; negative sizes are rejected.
    if(chunkSize<0)
      throw new OrionException("Invalid chunkSize of '"+chunkSize+"'.  The chunkSize must be >= 0.");
    this.chunkSize = chunkSize;
  }
  
  public int getChunkSize()
  {
    return chunkSize;
  }
  
  // //////////////////////////////////////////////////////////////
  // Fields 
  // //////////////////////////////////////////////////////////////
  
  protected final FoxOrionSession session;
  protected final BOrionChannel channel;
  protected final OrionType type;
  protected final Array arr;
  /**
   * Starts at 0, so a new batch is sent in one piece until setChunkSize is called.
   */
  protected int chunkSize;
  
}
