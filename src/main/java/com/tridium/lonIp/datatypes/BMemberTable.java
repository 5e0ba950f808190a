package com.tridium.lonIp.datatypes;

import com.tridium.lonIp.BLonIpNetwork;
import com.tridium.lonIp.ConfigServer;
import com.tridium.lonIp.util.MemberAction;
import com.tridium.lonworks.util.NmUtil;

import java.net.InetAddress;

import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BMemberTable
 * for each entry in the member table with property name "cm?" a 
 * BChannelMember object is held as property value.
 * 
 */
public class BMemberTable
  extends BComponent
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.lonIp.datatypes.BMemberTable(2344407930)1.0$ @*/

  //region Property "timeStamp"

  /**
   * Slot for the {@code timeStamp} property.
   * @see #getTimeStamp
   * @see #setTimeStamp
   */
  public static final Property timeStamp = newProperty(1, BDateTime.DEFAULT, null);

  /**
   * Get the {@code timeStamp} property.
   * @see #timeStamp
   */
  public BDateTime getTimeStamp() { return (BDateTime)get(timeStamp); }

  /**
   * Set the {@code timeStamp} property.
   * @see #timeStamp
   */
  public void setTimeStamp(BDateTime v) { set(timeStamp, v, null); }

  //endregion Property "timeStamp"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  /**
   * Member entries are dynamic "cm?" properties holding BChannelMember values.
   */
  public static final Type TYPE = Sys.loadType(BMemberTable.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/



  /**
   * Pass a member added from outside to the config server.
   *
   */
  public void added(Property p, Context cx)
  {
    // Only entries added from outside, not carrying internalChange, are passed to the config
    // server.
    if (!isRunning())
      return;
    if (cx == internalChange)
      return;
    BChannelMember newCm   = (BChannelMember) get(p);
    ConfigServer cs = ((BIpChannel) getParent()).getConfigServer();
    cs.addMember(newCm);
  }

  public void removed(Property p, BValue oldValue, Context cx) {
    if (!isRunning())
      return;
    if (cx == internalChange)
      return;
    // Uses the removed value, because the slot no longer exists at this point.
    BChannelMember newCm   = (BChannelMember) oldValue;
    ConfigServer cs = ((BIpChannel) getParent()).getConfigServer();
    cs.removeMember(newCm);
  }

  public BChannelMember[] getChannelMembers()
  {
    BChannelMember[] result;
    // Allocate space for longest possible result
    BChannelMember[] temp = new BChannelMember[getSlotCount()];
    int count = 0;
    SlotCursor<Property> c = getProperties();
    while (c.next(BChannelMember.class))
    {
      BValue value = (BValue) c.get();
      temp[count++] = (BChannelMember) value;
    }
    result = new BChannelMember[count];
    System.arraycopy(temp, 0, result, 0, count);
    return result;
  }

  /**
   * Clear all entries from the member table.
   */
  public void clearEntries()
  {
    // Removes all slots with a null context, so removed() forwards each removal to the config
    // server.
    removeAll(null);
  }

  /**
   * Add an entry to the member table.
   * @param entry BChannelMember
   * @return the new property created.
   */
  public Property addMember(BChannelMember entry, Context cx)
  {
    // "cm?" makes the framework give each member a unique name.
    return add("cm?", entry, cx);
  }

  /**
   * Remove an entry from the member table.
   * @param entry BChannelMember
   */
  public void removeMember(BChannelMember entry, Context cx)
  {
    SlotCursor<Property> c = getProperties();
    while (c.next(BChannelMember.class))
    {
      BChannelMember mem = (BChannelMember) c.get();
      // Only the first equal member is removed.
      if (mem.equals(entry))
      {
        remove(mem.getPropertyInParent(), cx);
        break;
      }
    }
  }

  /**
   * find a member by ip address.
   * @param ip The ip to search for.
   * @param port if not 0, match the port number as well.
   */
  public BChannelMember findEntry(InetAddress ip, int port)
  {
    return findEntry(BIpAddress.make(ip), port);
  }
  /**
   * find a member by ip address.
   * @param ip The ip to search for.
   * @param port if not 0, match the port number as well.
   */
  public BChannelMember findEntry(BIpAddress ip, int port)
  {
    SlotCursor<Property> c = getProperties();
    while (c.next(BChannelMember.class))
    {
      BChannelMember e = (BChannelMember) c.get();
      // Matches the address either as the unicast address or as the NAT address; port 0 is treated
      // as a wildcard.
      if ((e.getIpUcAddress().equals(ip) ||
           e.getNatIpAddress().equals(ip)) && (port == 0 || e.getIpUcPort() == port))
        return e;
    }
    return null;
  }

  /**
   * Find a member by segment Ip (calculated Ip).
   * @param ip The ip to search for.
   * @param port if not 0, match the port number as well.
   * @param refMem This is the table member that this request comes from (who is asking).
   *        The segment ip is perspective driven based on the requestor.
   * @return a BChannelMember that represents this segment Ip.
   */
  public BChannelMember findSegmentMember(BIpAddress ip, int port, BChannelMember refMem)
  {
    SlotCursor<Property> c = getProperties();
    while (c.next(BChannelMember.class))
    {
      BChannelMember e = (BChannelMember) c.get();
      // The segment address depends on who is asking, so the same member can match differently for
      // each refMem.
      if (e.getSegmentIp(refMem).equals(ip) && (port == 0 || e.getIpUcPort() == port))
        return e;
    }
    return null;
  }

  /**
   * Determine if more than one table member has the given segment ip.
   * @param ip
   * @param netCfg
   * @return true if the segment ip is found more than once.
   */
  public boolean hasDuplicateSegmentIp(BIpAddress ip, BIpLonNetworkConfig netCfg)
  {
    boolean found = false;
    SlotCursor<Property> c = getProperties();
    while (c.next(BChannelMember.class))
    {
      BChannelMember e = (BChannelMember) c.get();
      // Stops at the second match, so the whole table is scanned only when there is no duplicate.
      if (ip.equals(e.getSegmentIp(netCfg)))
      {
        if (found)
          return true;
        else
          found = true;
      }
    }
    return false;
  }

  /**
   * Get the member action, created on first use.
   */
  MemberAction memberAction()
  {
    // Created lazily, because the network and link layer exist only after lon comm is made.
    if (ma == null)
    {
      BLonIpNetwork net = (BLonIpNetwork) NmUtil.getLonNetwork(this);
      ma = new MemberAction(net, ((BIpLonCommConfig) net.getLonCommConfig()).ipLinkLayer);
    }
    return ma;
  }

  /**
   * internalChange is compared by identity, so callers must pass this exact instance.
   */
  private MemberAction ma = null;
  /**
   * used internally to determine if change is from programmer or from
   * remote message handler.
   */
  public static final Context internalChange = new BasicContext();
}
