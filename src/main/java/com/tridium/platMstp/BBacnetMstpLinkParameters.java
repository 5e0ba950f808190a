package com.tridium.platMstp;

import javax.baja.data.BIDataValue;
import javax.baja.serial.BSerialBaudRate;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Link parameters used to test an MSTP driver on a serial port.
 */
public class BBacnetMstpLinkParameters extends BStruct {

/*
@@<BBEGIN>@@
*/

  ////////////////////////////////////////////////////////////////
  // Property "serialPort"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>serialPort</code> property.
   * @see com.tridium.platMstp.BBacnetMstpLinkParameters#getSerialPort
   * @see com.tridium.platMstp.BBacnetMstpLinkParameters#setSerialPort
   */
  public static final Property serialPort = newProperty(0, "COM1", null);

  /**
   * Get the <code>serialPort</code> property.
   * @see com.tridium.platMstp.BBacnetMstpLinkParameters#serialPort
   */
  public String getSerialPort() { return getString(serialPort); }
  
  /**
   * Set the <code>serialPort</code> property.
   * @see com.tridium.platMstp.BBacnetMstpLinkParameters#serialPort
   */
  public void setSerialPort(String v) { setString(serialPort, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "baudRate"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>baudRate</code> property.
   * @see com.tridium.platMstp.BBacnetMstpLinkParameters#getBaudRate
   * @see com.tridium.platMstp.BBacnetMstpLinkParameters#setBaudRate
   */
  public static final Property baudRate = newProperty(0, BSerialBaudRate.baud9600, null);

  /**
   * Get the <code>baudRate</code> property.
   * @see com.tridium.platMstp.BBacnetMstpLinkParameters#baudRate
   */
  public BSerialBaudRate getBaudRate() { return (BSerialBaudRate)get(baudRate); }
  
  /**
   * Set the <code>baudRate</code> property.
   * @see com.tridium.platMstp.BBacnetMstpLinkParameters#baudRate
   */
  public void setBaudRate(BSerialBaudRate v) { set(baudRate, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "address"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>address</code> property.
   * @see com.tridium.platMstp.BBacnetMstpLinkParameters#getAddress
   * @see com.tridium.platMstp.BBacnetMstpLinkParameters#setAddress
   */
  public static final Property address = newProperty(0, 1, BFacets.make(new String[] { "min", "max" }, new BIDataValue[] { BInteger.make(1), BInteger.make(127) }));

  /**
   * Get the <code>address</code> property.
   * @see com.tridium.platMstp.BBacnetMstpLinkParameters#address
   */
  public int getAddress() { return getInt(address); }
  
  /**
   * Set the <code>address</code> property.
   * @see com.tridium.platMstp.BBacnetMstpLinkParameters#address
   */
  public void setAddress(int v) { setInt(address, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "maxMaster"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>maxMaster</code> property.
   * @see com.tridium.platMstp.BBacnetMstpLinkParameters#getMaxMaster
   * @see com.tridium.platMstp.BBacnetMstpLinkParameters#setMaxMaster
   */
  public static final Property maxMaster = newProperty(0, 127, BFacets.make(new String[] { "min", "max" }, new BIDataValue[] { BInteger.make(1), BInteger.make(127) }));

  /**
   * Get the <code>maxMaster</code> property.
   * @see com.tridium.platMstp.BBacnetMstpLinkParameters#maxMaster
   */
  public int getMaxMaster() { return getInt(maxMaster); }
  
  /**
   * Set the <code>maxMaster</code> property.
   * @see com.tridium.platMstp.BBacnetMstpLinkParameters#maxMaster
   */
  public void setMaxMaster(int v) { setInt(maxMaster, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "maxInfoFrames"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>maxInfoFrames</code> property.
   * @see com.tridium.platMstp.BBacnetMstpLinkParameters#getMaxInfoFrames
   * @see com.tridium.platMstp.BBacnetMstpLinkParameters#setMaxInfoFrames
   */
  public static final Property maxInfoFrames = newProperty(0, 20, BFacets.make(new String[] { "min", "max" }, new BIDataValue[] { BInteger.make(1), BInteger.make(100) }));

  /**
   * Get the <code>maxInfoFrames</code> property.
   * @see com.tridium.platMstp.BBacnetMstpLinkParameters#maxInfoFrames
   */
  public int getMaxInfoFrames() { return getInt(maxInfoFrames); }
  
  /**
   * Set the <code>maxInfoFrames</code> property.
   * @see com.tridium.platMstp.BBacnetMstpLinkParameters#maxInfoFrames
   */
  public void setMaxInfoFrames(int v) { setInt(maxInfoFrames, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "destinationAddress"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>destinationAddress</code> property.
   * @see com.tridium.platMstp.BBacnetMstpLinkParameters#getDestinationAddress
   * @see com.tridium.platMstp.BBacnetMstpLinkParameters#setDestinationAddress
   */
  public static final Property destinationAddress = newProperty(0, 2, BFacets.make(new String[] { "min", "max" }, new BIDataValue[] { BInteger.make(1), BInteger.make(255) }));

  /**
   * Get the <code>destinationAddress</code> property.
   * @see com.tridium.platMstp.BBacnetMstpLinkParameters#destinationAddress
   */
  public int getDestinationAddress() { return getInt(destinationAddress); }
  
  /**
   * Set the <code>destinationAddress</code> property.
   * @see com.tridium.platMstp.BBacnetMstpLinkParameters#destinationAddress
   */
  public void setDestinationAddress(int v) { setInt(destinationAddress, v, null); }

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  /**
   * Holds the settings that BBacnetMstpPlatformService.doTestCommDriverEntry reads for one test
   * run. The defaults are port "COM1", 9600 baud, station address 1, max master 127, max info
   * frames 20 and destination 2. The facets give the allowed ranges: address and maxMaster 1 to
   * 127, maxInfoFrames 1 to 100, destinationAddress 1 to 255. The setters do not check values
   * against these ranges, so a value set in code can fall outside them. The test passes address,
   * maxMaster and maxInfoFrames to the driver unchanged. It masks destinationAddress with 0xFF and
   * narrows it to a byte, so 255 goes out as the byte -1. The baud rate reaches the driver as the
   * BSerialBaudRate ordinal, not as bits per second. The test also uses this struct as the default
   * argument of the testCommDriver action.
   */
  public static final Type TYPE = Sys.loadType(BBacnetMstpLinkParameters.class);

/*
@@<EEND>@@
*/

}
