package com.tridium.ddf.comm.req;

import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This class is used by a comm profile to send a raw set of bytes
 * out over the medium.  This class assumes that the caller of the 
 * profile will be using some other mechanism to handle receives,
 * therefore, nothing is expected when the request is processed.
 *
 */
public class BDdfRawTransmitRequest 
  extends BDdfRequest 
{

  /**
   * Leaves rawBytes null, so toByteArray returns null until it is set.
   */
  public BDdfRawTransmitRequest()
  {
    super();
  }
  
  public BDdfRawTransmitRequest(byte[] rawBytes)
  {
    super();
    // Keeps the caller's array itself, so later changes by the caller change what is sent.
    this.rawBytes = rawBytes;
  }
    /////////////////////////////////////////////////////////////////////////
  // Type
  /////////////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfRawTransmitRequest.class);

  /////////////////////////////////////////////////////////////////////////
  // BDdfRawTransmitRequest
  /////////////////////////////////////////////////////////////////////////

  public BIDdfResponse processReceive(IDdfDataFrame dataFrame) throws DdfResponseException
  {
    // no response is expected for a raw transmit
    throw new DdfResponseException();
  }

  /**
   * Returns the held array itself, not a copy.
   */
  public byte[] toByteArray()
  {
    return rawBytes;
  }
  ////////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////////
  protected byte[] rawBytes = null;
}
