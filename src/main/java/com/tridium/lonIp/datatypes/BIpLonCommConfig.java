package com.tridium.lonIp.datatypes;

import com.tridium.lonIp.link.LonIpLinkLayer;

import javax.baja.lonworks.BLonNetwork;
import javax.baja.lonworks.LonComm;
import javax.baja.lonworks.datatypes.BLonCommConfig;
import javax.baja.lonworks.io.LonLinkLayer;
import javax.baja.sys.BIcon;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIpLonCommConfig
 */
public class BIpLonCommConfig
  extends BLonCommConfig
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.lonIp.datatypes.BIpLonCommConfig(2639109527)1.0$ @*/

  //region Property "deviceName"

  /**
   * Slot for the {@code deviceName} property.
   */
  public static final Property deviceName = newProperty(1, "LonIp", null);

  //endregion Property "deviceName"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  /**
   * Lets this config create the lonIp link layer instead of the inherited one.
   */
  public static final Type TYPE = Sys.loadType(BIpLonCommConfig.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("commConfig.png");

  /**
   * Get a new instance of LonLinkLayer
   *
   * @return LonLinkLayer
   */
  public LonLinkLayer makeLonLinkLayer(LonComm lc, BLonNetwork lon)
  {
    // Keeps the link layer it returns so BMemberTable.memberAction can reach it; each call
    // replaces it.
    ipLinkLayer = new LonIpLinkLayer(lc, lon);
    return ipLinkLayer;
  }

  /**
   * Package private so that BMemberTable can reach the lonIp link layer
   * created by makeLonLinkLayer.
   */
  LonIpLinkLayer ipLinkLayer = null;

}
