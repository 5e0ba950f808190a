package com.tridium.bacnetOws.datatypes;

import com.tridium.bacnet.datatypes.BRequestConfig;

import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Request parameters for a GetEventInformation job: the object id of
 * the device to query.
 *
 */
public class BGetEventInfoConfig
  extends BRequestConfig
{
  ////////////////////////////////////////////////////////////////
  //  ObjectId
  ////////////////////////////////////////////////////////////////

  // Defaults to an identifier of object type 8 (device).
  public final static Property objectId =
    newProperty(4,
                BBacnetObjectIdentifier.make(8),
                null);

  public BBacnetObjectIdentifier getObjectId()
  {
    return (BBacnetObjectIdentifier)get(objectId);
  }

  public void setObjectId(BBacnetObjectIdentifier v)
  {
    set(objectId, v, null);
  }


  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BGetEventInfoConfig.class);
}
