package com.tridium.ddf.poll;

import com.tridium.ddf.IDdfFacetConst;
import com.tridium.ddf.comm.BIDdfCommunicator;
import com.tridium.ddf.comm.req.BIDdfReadRequest;
import com.tridium.ddf.comm.req.IDdfReadable;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIDdfPollable
  extends BInterface, IDdfReadable, IDdfFacetConst
{
///////////////////////////////////////////////////////////////
// BIDdfPollable API
///////////////////////////////////////////////////////////////

  public Type             getReadRequestType();
  /**
   * Pollables with equal non-null codes and the same read request type id share one BDdfPollGroup.
   * Null means the pollable is not grouped.
   */
  public Object           getPollGroupCode();

  /**
   Return the communicator that this pollable's requests are sent through.
   */
  public BIDdfCommunicator getDdfCommunicator();

  /**
   Return a read request for polling this pollable.
   */
  public BIDdfReadRequest  makePollRequest();
  public static final Type TYPE = Sys.loadType(BIDdfPollable.class);
}
