package com.tridium.provisioningNiagara.ui.certificate;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFileNameFormat is an enumeration for choosing the filename format
 * when exporting a CSR or signed certificate.  The range of values is as follows:
 *   - hostname
 *   - hostId
 *   - stationName
 *
 */
@NiagaraType
@NiagaraEnum
  (
      range =
      {
        @Range(value = "hostname",    ordinal = 0),
        @Range(value = "hostId",      ordinal = 1),
        @Range(value = "stationName", ordinal = 2)
      }
  )
public final class BFileNameFormat
  extends BFrozenEnum
{

/*+ ------------------------------------------------------------ BEGIN BAJA AUTO GENERATED CODE ------------------------------------------------------------ +*/

  public static final int HOSTNAME = 0;
  // These ordinals must stay in step with the @Range ordinals in the annotation: hostname 0,
  // hostId 1, stationName 2.
  public static final int HOST_ID = 1;
  public static final int STATION_NAME = 2;

  public static final BFileNameFormat hostname = new BFileNameFormat(HOSTNAME);
  public static final BFileNameFormat hostId = new BFileNameFormat(HOST_ID);
  public static final BFileNameFormat stationName = new BFileNameFormat(STATION_NAME);

/**
 * Get the element for the specified ordinal value.
 */
public static BFileNameFormat make(int ordinal)
{
  // Any instance can supply the shared range; hostname is used only as a handle to it.
  return (BFileNameFormat) hostname.getRange().get(ordinal, false);
}

/**
 * Get the element based on the specified key.
 */
public static BFileNameFormat make(String key)
{
  return (BFileNameFormat) hostname.getRange().get(key);
}

/**
 * Construct a BFileNameFormat element.
 * @param ordinal the element's integer ordinal
 */
private BFileNameFormat(int ordinal)
{
  super(ordinal);
}

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

@Override
public Type getType() { return TYPE; }

// DEFAULT is declared after the constants, so static initialisation has already created hostname
// when DEFAULT is assigned.
public static final Type TYPE = Sys.loadType(BFileNameFormat.class);

/*+ ------------------------------------------------------------ END BAJA AUTO GENERATED CODE -------------------------------------------------------------- +*/

public static final BFileNameFormat DEFAULT = hostname;

}
