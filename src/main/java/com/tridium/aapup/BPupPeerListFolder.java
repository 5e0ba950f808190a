package com.tridium.aapup;

import com.tridium.aapup.datatypes.BPupPeerListRecord;
import com.tridium.aapup.enums.BPupPeerTypeEnum;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;

/**
 * BPupPeerListFolder holds a group of peer records.
 */
public class BPupPeerListFolder
  extends BFolder
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/


  public void fireTableUpdated(BValue event) { fire(tableUpdated, event, null); }

  /** Slot for the {@code tableUpdated} topic. */
  public static final Topic tableUpdated = newTopic(0, null);
  

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPupPeerListFolder.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public BPupNetwork getNetwork()
  {
    // Walks up the parents to the nearest BPupNetwork; throws if none is found.
    for(BComplex p = getParent(); p != null; p = p.getParent())
    {
      if (p instanceof BPupNetwork)
        return (BPupNetwork)p;
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean isChildLegal(BComponent child)
  {
    // Only peer list records may be placed in this folder.
    return child instanceof BPupPeerListRecord;
  }

  /**
   * Adds a peer record for the unit if token passing is enabled and the
   * peer type may take the token.
   * @return true if a record for the unit exists afterwards
   */
  public boolean addRecord(int unitNumber, BPupPeerTypeEnum peerType)
  {
    // With token passing off no peer records are kept, so the caller gets false.
    if (!getNetwork().getTokenPassConfig().getTokenPassingEnabled())
      return false;
    synchronized (syncLock)
    {
      // Only these three peer types may take the token; other types are not added.
      if (peerType == BPupPeerTypeEnum.irresponsiblePeer 
        ||  peerType == BPupPeerTypeEnum.fullAdminRoundRobin
        ||  peerType == BPupPeerTypeEnum.fullAdminPrioritized)
      {
        // The check and add happen under syncLock so two callers cannot add the same unit twice.
        BPupPeerListRecord child[] = (BPupPeerListRecord[])getChildren(BPupPeerListRecord.class);
        for (int i = 0; i < child.length; i++)
        {
          // A unit appears at most once; an existing record counts as success.
          if (child[i].getUnitNumber() == unitNumber)
          { return true; }
        }
        // The child name "unit" plus the number matches the uniqueness of unit numbers.
        add("unit" + unitNumber, new BPupPeerListRecord(unitNumber, peerType));
        return true;
      }
    }
    return false;
  }

  public boolean removeRecord(int unitNumber)
  {
    synchronized (syncLock)
    {
      BPupPeerListRecord record[] = (BPupPeerListRecord[])getChildren(BPupPeerListRecord.class);
      for (int i = 0; i < record.length; i++)
      {
        if (record[i].getUnitNumber() == unitNumber)
        {
          remove(record[i]);
          // Only the first record with the unit is removed, since addRecord keeps them unique.
          return true;
        }
      }
    }
    return false;
  }

/**
 * @param passTokenToDownDevices flag for whether to pass to down devices
 * @return -1 if no peer qualifies, otherwise the unit number of the peer
 *      that last held the token longest ago
 */
  public int getOldest(boolean passTokenToDownDevices)
  {
    BPupPeerListRecord record[] = (BPupPeerListRecord[])getChildren(BPupPeerListRecord.class);
    BPupDevice         device[] = (BPupDevice[])getNetwork().getChildren(BPupDevice.class);

    // A new record gives the starting time for comparison; if none is strictly earlier, its unit
    // number is returned, which the network treats as -1 (no peer).
    BPupPeerListRecord oldest = new BPupPeerListRecord();
    for (int i = 0; i < record.length; i++)
    {
      // Only a strictly earlier time replaces the candidate, so on ties the first record in child
      // order wins.
      if (record[i].getLastTokenTime().isBefore(oldest.getLastTokenTime()))
      {
        if (passTokenToDownDevices) {
          oldest = record[i];
        }
        else
        {
          // only take peers whose device is not down
          for (int j = 0; j < device.length; j++)
          {
            // A peer with no matching device under the network is skipped when down devices are
            // excluded.
            if (device[j].getUnitNumber() == record[i].getUnitNumber()
              && !device[j].isDown())       
              oldest = record[i];
          }
        }
      }
    }

    // The chosen unit is kept so lastTokenFailed can stamp it if the pass is never answered.
    last = oldest.getUnitNumber();
    return oldest.getUnitNumber();
  }

  public void setLastTokenTime(int fromWho)
  {
    BPupPeerListRecord child[] =
      (BPupPeerListRecord[])getChildren(BPupPeerListRecord.class);
    for (int i = 0; i < child.length; i++)
    {
      // Unknown units leave the list unchanged.
      if (child[i].getUnitNumber() == fromWho)
      {
        child[i].setLastTokenTime(BAbsTime.now());
        break;
      }
    }
  }
  
  public void lastTokenFailed()
  {
    // Stamping the failed peer now puts it last in the oldest order; if last is -1 nothing
    // matches.
    setLastTokenTime(last);
  }

  private int last = -1;   // unit the token was last passed to

  public BIcon getIcon() { return icon; }
  private static final BIcon icon =
    BIcon.make(BIcon.std("folder.png"), BIcon.std("badges/export.png"));
 
  private Object syncLock = new Object();
}
