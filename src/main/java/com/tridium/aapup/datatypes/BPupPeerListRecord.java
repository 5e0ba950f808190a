package com.tridium.aapup.datatypes;

import com.tridium.aapup.BPupNetwork;
import com.tridium.aapup.BPupPeerListFolder;
import com.tridium.aapup.enums.BPupPeerTypeEnum;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This class is used to model the data used by the pup driver for the peerList data
 * that represents what controllers that are known having a virtual token on a pup network.
 *
 * 
 */
public class BPupPeerListRecord
  extends BComponent
{  
////////////////////////////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public static final Property unitNumber = newProperty(3, 0, null);
  public int getUnitNumber() { return getInt(unitNumber); }
  public void setUnitNumber(int v) { setInt(unitNumber, v, null); }

  public static final Property peerType = newProperty(3, BPupPeerTypeEnum.unknown, null);
  public BPupPeerTypeEnum getPeerType() { return (BPupPeerTypeEnum)get(peerType); }
  public void setPeerType(BPupPeerTypeEnum v) { set(peerType, v, null); }

  public static final Property lastTokenTime =
    newProperty(3, BAbsTime.NULL, BFacets.make("showSeconds", BBoolean.TRUE));
  public BAbsTime getLastTokenTime() { return (BAbsTime)get(lastTokenTime); }
  public void setLastTokenTime(BAbsTime v) { set(lastTokenTime, v, null); }
    
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
    
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPupPeerListRecord.class);
  
////////////////////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////////////////////

  public BPupPeerListRecord()
  {
    // The no-arg constructor marks the record with unit -1 and stamps the current time as its last
    // token time.
    setUnitNumber(-1);
    setLastTokenTime(BAbsTime.now());
  }

/**
 * Constructor with specific parameters.
 * @param newUnitNumber unit to set for new record
 * @param newType type to set for new record
 */
  public BPupPeerListRecord(int newUnitNumber, BPupPeerTypeEnum newType)
  {
    // Unlike the no-arg constructor, this one leaves lastTokenTime at BAbsTime.NULL.
    setUnitNumber(newUnitNumber);
    setPeerType(newType);
  }

  /**
   * Only allow this record under a peer list folder.
   */
  public boolean isParentLegal(BComponent parent)
  {
    // A record may only sit under a BPupPeerListFolder; any other parent is refused.
    return parent instanceof BPupPeerListFolder;
  }


////////////////////////////////////////////////////////////////
// Public Methods 
////////////////////////////////////////////////////////////////

  /**
   * Get a list of peer list records for a network.
   * @param network network whose peer list is read
   * @return peer list records
   */
  public static BPupPeerListRecord[] list(BPupNetwork network)
  {
    // This reads only the direct BPupPeerListRecord children of the network's peer list folder.
    return (BPupPeerListRecord[])(network.getPeerList().getChildren(BPupPeerListRecord.class));
  }
  
}
