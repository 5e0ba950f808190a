package com.tridium.nrio.components;

import com.tridium.nrio.messages.NrioInputStream;

import javax.baja.sys.BBlob;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A Struct Object of the module io status.
 *
 */
public class BIoStatus extends BStruct
{
  /**
   * Raw copy of the status message bytes that the decoded fields below come from.
   */
  public BBlob getIoStatus() { return (BBlob)get( ioStatus ); }
  public void setIoStatus( BBlob v ) { set( ioStatus, v, null ); }
  public static final Property ioStatus = newProperty( 3, BBlob.DEFAULT, 
                                                       BFacets.make( "fieldEditor", BString.make("nrio:FlexBlobFE" ) ) );

  /**
   * @return the counter value for sdi1
   */
  public int getSdi1() { return getInt( sdi1 ); }
  /**
   * Set the sdi1 counter value
   */
  public void setSdi1( int v ) { setInt( sdi1, v, null ); }
  public static final Property sdi1 = newProperty( 3, 0, null);

  /**
   * @return the counter value for sdi2
   */
  public int getSdi2() { return getInt( sdi2 ); }
  /**
   * Set the sdi2 counter value
   */
  public void setSdi2( int v ) { setInt( sdi2, v, null ); }
  public static final Property sdi2 = newProperty( 3, 0, null);

  /**
   * @return the counter value for sdi3
   */
  public int getSdi3() { return getInt( sdi3 ); }
  /**
   * Set the sdi3 counter value
   */
  public void setSdi3( int v ) { setInt( sdi3, v, null ); }
  public static final Property sdi3 = newProperty( 3, 0, null);

  /**
   * @return the counter value for sdi4
   */
  public int getSdi4() { return getInt( sdi4 ); }
  /**
   * Set the sdi4 counter value
   */
  public void setSdi4( int v ) { setInt( sdi4, v, null ); }
  public static final Property sdi4 = newProperty( 3, 0, null);

  /**
   * @return the counter value for sdi5
   */
  public int getSdi5() { return getInt( sdi5 ); }
  /**
   * Set the sdi5 counter value
   */
  public void setSdi5( int v ) { setInt( sdi5, v, null ); }
  public static final Property sdi5 = newProperty( 3, 0, null);

  /**
   * @return the counter value for sdi6
   */
  public int getSdi6() { return getInt( sdi6 ); }
  /**
   * Set the sdi6 counter value
   */
  public void setSdi6( int v ) { setInt( sdi6, v, null ); }
  public static final Property sdi6 = newProperty( 3, 0, null );

  /**
   * @return the counter value for sdi7
   */
  public int getSdi7() { return getInt( sdi7 ); }
  /**
   * Set the sdi7 counter value
   */
  public void setSdi7( int v ) { setInt( sdi7, v, null ); }
  public static final Property sdi7 = newProperty( 3, 0, null);

  /**
   * @return the counter value for sdi8
   */
  public int getSdi8() { return getInt( sdi8 ); }
  /**
   * Set the sdi8 counter value
   */
  public void setSdi8( int v ) { setInt( sdi8, v, null ); }
  public static final Property sdi8 = newProperty( 3, 0, null );

  /**
   * @return the state of di1
   */
  public boolean getDi1() { return getBoolean( di1 ); }
  /**
   * Set the state of di1
   */
  public void setDi1( boolean v ) { setBoolean( di1, v, null ); }
  public static final Property di1 = newProperty( 3, false, null);

  /**
   * @return the state of di2
   */
  public boolean getDi2() { return getBoolean( di2 ); }
  /**
   * Set the state of di2
   */
  public void setDi2( boolean v ) { setBoolean( di2, v, null ); }
  public static final Property di2 = newProperty( 3, false, null);

  /**
   * @return the state of di3
   */
  public boolean getDi3() { return getBoolean( di3 ); }
  /**
   * Set the state of di3
   */
  public void setDi3( boolean v ) { setBoolean( di3, v, null ); }
  public static final Property di3 = newProperty( 3, false, null);

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////
  
  /**
   * @return BIoStatus type
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIoStatus.class);
  
  ////////////////////////////////////////////////////////////////
  // Constructors
  ////////////////////////////////////////////////////////////////
  
  /**
   * Constructor
   */
  public BIoStatus() {}
  
  /**
   * Construct object with data array.
   */
  public BIoStatus( byte[] data, int start, int length )
  {
    // Keeps the raw bytes first, then decodes the same range independently.
    this.setIoStatus(BBlob.make(data, start, length));
    
    // Message layout: address, length, type and status bytes, then eight SDI counters, then one
    // SDI-sized word whose low three bits hold di1..di3.
    NrioInputStream in = new NrioInputStream(data, start, length);

    // The header bytes must be read to move past them even though their values are not stored;
    // removing these reads would shift every field that follows.
    int address = in.read() & 0xFF;
    int msgLength = in.read() & 0xFF;
    
    int type = in.read() & 0xFF;

    int status = in.read() & 0xFF;

    this.setSdi1( in.readSdi() );
    this.setSdi2( in.readSdi() );
    this.setSdi3( in.readSdi() );
    this.setSdi4( in.readSdi() );
    this.setSdi5( in.readSdi() );
    this.setSdi6( in.readSdi() );
    this.setSdi7( in.readSdi() );
    this.setSdi8( in.readSdi() );

    // The raw bits are active-low: a cleared bit gives true. Example: ciData 0x6 sets di1 true and
    // di2, di3 false.
    int ciData = in.readSdi();
    // we invert these bits so we get a natural true sense
    this.setDi1( (ciData & 0x1) == 0 );
    this.setDi2( (ciData & 0x2) == 0 );
    this.setDi3( (ciData & 0x4) == 0 );
  }

  /**
   * Copy of the stored status bytes, so callers cannot change the blob held by this struct.
   */
  public byte[] copyBytes()
  {
    return this.getIoStatus().copyBytes();
  }
}
