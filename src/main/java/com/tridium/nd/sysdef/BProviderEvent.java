package com.tridium.nd.sysdef;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BStruct;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Struct describing one provider change: the kind of change in id, the station affected, and for
 * updates the resolved bits.
 */
@NiagaraType
@NiagaraProperty(
  name = "id",
  type = "int",
  defaultValue = "-1"
)
@NiagaraProperty(
  name = "stationName",
  type = "String",
  defaultValue = ""
)
@NiagaraProperty(
  name = "bits",
  type = "BResolveBits",
  defaultValue = "BResolveBits.NONE"
)
public class BProviderEvent extends BStruct
{

  /**
   * These are the values stored in id; the default id of -1 equals UNKNOWN.
   */
  public static final int UNKNOWN = -1;
  public static final int INSERT  = 0;
  public static final int UPDATE  = 1;
  public static final int DELETE  = 2;


/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "id"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>id</code> property.
   * @see #getId
   * @see #setId
   */
  public static final Property id = newProperty(0, -1, null);

  /**
   * Get the property value of <code>id</code>.
   * @see #id
   */
  public int getId() { return getInt(id); }

  /**
   * Set the property value of <code>id</code>.
   * @see #id
   */
  public void setId(int v) { setInt(id, v, null); }

////////////////////////////////////////////////////////////////
// Property "stationName"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>stationName</code> property.
   * @see #getStationName
   * @see #setStationName
   */
  public static final Property stationName = newProperty(0, "", null);

  /**
   * Get the property value of <code>stationName</code>.
   * @see #stationName
   */
  public String getStationName() { return getString(stationName); }

  /**
   * Set the property value of <code>stationName</code>.
   * @see #stationName
   */
  public void setStationName(String v) { setString(stationName, v, null); }

////////////////////////////////////////////////////////////////
// Property "bits"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>bits</code> property.
   * @see #getBits
   * @see #setBits
   */
  public static final Property bits = newProperty(0, BResolveBits.NONE, null);

  /**
   * Get the property value of <code>bits</code>.
   * @see #bits
   */
  public BResolveBits getBits() { return (BResolveBits)get(bits); }

  /**
   * Set the property value of <code>bits</code>.
   * @see #bits
   */
  public void setBits(BResolveBits v) { set(bits, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BProviderEvent.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public BProviderEvent()
  {
  }

  public BProviderEvent( int id, String station )
  {
    // Insert and delete carry no bits, so they default to NONE.
    this( id, station, BResolveBits.NONE );
  }

  public BProviderEvent( int id, String station, BResolveBits bits )
  {
    setId( id );
    setStationName( station );
    setBits( bits );
  }

  public static BProviderEvent makeInsert(String stationName) { return new BProviderEvent(INSERT, stationName); }

  /**
   * Only updates carry meaningful bits; toString prints bits just for UPDATE.
   */
  public static BProviderEvent makeUpdate(String stationName, BResolveBits bits) { return new BProviderEvent(UPDATE, stationName, bits); }

  public static BProviderEvent makeDelete(String stationName) { return new BProviderEvent(DELETE, stationName); }

  @Override
  public String toString( Context cx )
  {
    StringBuffer sb = new StringBuffer();
    switch ( getId() )
    {
      case INSERT:
        return sb.append( "Inserted: " )
          .append( getStationName() )
          .toString();
      case UPDATE:
        return sb.append( "Updated: " )
          .append( getStationName() )
          .append( ". Bits: " )
          .append( getBits().toString(cx) )
          .toString();
      case DELETE:
        return sb.append( "Deleted: " )
          .append( getStationName() )
          .toString();
      // Any id outside INSERT, UPDATE and DELETE, including the default -1, is rendered as
      // "Unknown".
      default:
        return sb.append( "Unknown: " )
          .append( getStationName() )
          .toString();
    }
  }
}
