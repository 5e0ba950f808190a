package com.tridium.platform.ntp;

import javax.baja.naming.SlotPath;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * One configured time server; the methods below are overridden by subclasses, and BNtpServerVector
 * calls them on a prototype instance.
 */
public class BNtpServer extends BComponent {

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "address"

  /**
   * Slot for the {@code address} property.
   */
  public static final Property address = newProperty(3, "", null);

  /**
   * Get the {@code address} property.
   */
  public String getAddress() { return getString(address); }

  /**
   * Set the {@code address} property.
   */
  public void setAddress(String v) { setString(address, v, null); }

  //endregion Property "address"

  //region Type

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BNtpServer.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/


  public BNtpServer() {}

  public BNtpServer(String address) {
    setAddress(address);
  }

  public String getServerString() {
    return getAddress();
  }

  public void updateServerString(String serverString) {
    setAddress(serverString);
  }

  /**
   * Escaping makes any server string usable as a slot name; for example, a dotted address becomes
   * a legal property name.
   */
  public String getPropertyName(String serverString) {
    return SlotPath.escape(serverString);
  }

  /**
   * A factory method, so a subclass prototype can create elements of its own type.
   */
  public BNtpServer makeServer(String serverString) {
    return new BNtpServer(serverString);
  }



}
