package com.tridium.cloud.client.sentience;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.logging.Logger;

import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Component used to test Sentience cloud connector.
 *
 */

@NiagaraType
@NiagaraProperty(
  name = "defaultSystemType",
  type = "baja:String",
  defaultValue = "BString.make(NIAGARA_SYSTEM_TYPE)",
  flags = Flags.HIDDEN
)
@NiagaraAction(
  name = "resetConnector"
)
public class BSentienceDevTestComponent extends BComponent
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

   //region Property "defaultSystemType"

  /**
   * Slot for the {@code defaultSystemType} property.
   * @see #getDefaultSystemType
   * @see #setDefaultSystemType
   */
  public static final Property defaultSystemType = newProperty(Flags.HIDDEN, BString.make("n4-station"), null);
  
  /**
   * Get the {@code defaultSystemType} property.
   * @see #defaultSystemType
   */
  public String getDefaultSystemType() { return getString(defaultSystemType); }
  
  /**
   * Set the {@code defaultSystemType} property.
   * @see #defaultSystemType
   */
  public void setDefaultSystemType(String v) { setString(defaultSystemType, v, null); }

   //endregion Property "defaultSystemType"

   //region Action "resetConnector"

  /**
   * Slot for the {@code resetConnector} action.
   * @see #resetConnector()
   */
  public static final Action resetConnector = newAction(0, null);
  
  /**
   * Invoke the {@code resetConnector} action.
   * @see #resetConnector
   */
  public void resetConnector() { invoke(resetConnector, null, null); }

   //endregion Action "resetConnector"

   //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSentienceDevTestComponent.class);

   //endregion Type
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public BSentienceDevTestComponent()
  {
  }

  /**
   * Lets a caller fix the JACE8000 flag up front, but started() overwrites it from the host id
   * once the component runs.
   */
  public BSentienceDevTestComponent(boolean isJace8000)
  {
    setJace8000(isJace8000);
  }

  @Override
  public void started() throws Exception
  {
     super.started();

    // The flag follows the real host: only a host id containing "TITAN" marks this station as a
    // JACE8000, so generated test host ids carry the same marker.
    setJace8000(Sys.getHostId().contains("TITAN"));
  }

  /**
   * Only a BSentienceConnectorImpl may hold this component, which doResetConnector relies on when
   * it casts getParent().
   */
  public boolean isParentLegal(BComponent parent) {
    return parent instanceof BSentienceConnectorImpl;
  }

  public void doResetConnector(Context cx) throws Exception
  {
    // The reset runs on the connector's executor, not the action thread; any failure to reach the
    // parent or submit the task is logged at info and swallowed.
    try
    {
      ((BSentienceConnectorImpl) getParent().as(BSentienceConnectorImpl.class)).getCloudConnector().getExecutor().submit((Runnable) ((BSentienceConnectorImpl) getParent().as(BSentienceConnectorImpl.class))::resetConnectorInfo);
    }
    catch (Exception e)
    {
      log.info("connImpl.reset.keyError");
    }
  }

  /**
   * Create a 'dummy' test system id for the given station.
   *
   * @param stationName  The station name to include in the id.
   * @return  A unique id including the passed in stationname.
   */
  String makeSystemId(String stationName)
  {
    StringBuilder sb = new StringBuilder();

    // Layout is prefix, separator, station name, separator, host id, e.g.
    // "N4:myStation:Tst-1A2B-3C4D-5E6F-7081".
    sb.append(SentienceConst.NIAGARA_SYSTEM_ID_PREFIX).append(SentienceConst.NIAGARA_SYSTEM_ID_SEPARATOR).append(stationName).append(SentienceConst.NIAGARA_SYSTEM_ID_SEPARATOR).append(makeHostId());
    log.finest("Created dummy systemId " + sb.toString());

    return sb.toString();
  }

  static String getSafeStationNameFromSystemId(String systemId)
  {
    // Splits on ":" so index 1 is the station name; a station name holding ":" would be cut at its
    // first colon.
    String[] strs = systemId.split(SentienceConst.NIAGARA_SYSTEM_ID_SEPARATOR);

    // Fewer than two parts, as with an id lacking any separator, gives an empty name rather than
    // an exception.
    return strs.length >= 2 ? strs[1] : "";
  }

  /**
   * Construct a unique test host id, marked as a JACE8000 when flagged as one.
   *
   * @return  A unique test host id.
   */
  private String makeHostId()
  {
    StringBuilder sb = new StringBuilder();
    sb.append(NIAGARA_SYSTEM_ID_TEST);

    if (isJace8000)
    {
      sb.append('-').append("TITAN");
    }

    // Four groups of two random bytes, each written as four uppercase hex digits, give 32 random
    // bits per id.
    for(int i = 0; i < 4; i++)
    {
      byte[] b = new byte[2];
      sRand.nextBytes(b);
      // The %02X conversion of a byte prints its unsigned two-digit hex form, so negative bytes
      // still give two digits.
      String s = String.format("-%02X%02X", b[0], b[1]);
      sb.append(s);
    }

    return sb.toString();
  }

  public void setJace8000(boolean isJace8000)
  {
    this.isJace8000 = isJace8000;
  }

  public boolean isJace8000()
  {
    return isJace8000;
  }
  

  private final static Logger log = Logger.getLogger("cloud.connector.sentience");
  private static final String NIAGARA_SYSTEM_ID_TEST = "Tst";

  private boolean isJace8000;

  private static SecureRandom sRand;

  /**
   * Prefer the platform's strong generator; if none is configured, fall back to the default
   * SecureRandom so class loading never fails.
   */
  static
  {
    try
    {
      sRand = SecureRandom.getInstanceStrong();
    }
    catch (NoSuchAlgorithmException e)
    {
      sRand = new SecureRandom();
    }
  }
}
