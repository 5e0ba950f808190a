/*
 * Carries the inputs for a reinitialize device request, which the Aws network hands to its
 * reinitialize job. These are the target address, the character set, the reinitialize command
 * (default warmStart) and a password.
 */
package com.tridium.bacnetAws.datatypes;

import com.tridium.bacnet.datatypes.BRequestConfig;
import com.tridium.bacnetAws.enums.BReinitializeCommand;

import javax.baja.bacnet.datatypes.BBacnetAddress;
import javax.baja.bacnet.enums.BBacnetReinitializedDeviceState;
import javax.baja.bacnet.enums.BCharacterSetEncoding;
import javax.baja.security.BPassword;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Configuration struct for ReinitializeDevice job
 */
public class BReinitializeDeviceConfig
    extends BRequestConfig
{
public BBacnetAddress getDeviceAddress() { return (BBacnetAddress)get(deviceAddress); }
public void setDeviceAddress(BBacnetAddress v) { set(deviceAddress, v, null); }
public static final Property deviceAddress = newProperty(4, BBacnetAddress.DEFAULT, null);

public BCharacterSetEncoding getCharacterSet() { return (BCharacterSetEncoding)get(characterSet); }
public void setCharacterSet(BCharacterSetEncoding v) { set(characterSet, v, null); }
public static final Property characterSet = newProperty(4, BCharacterSetEncoding.iso10646_UTF8, null);

public BReinitializeCommand getReinitializeCommand() { return (BReinitializeCommand)get(reinitializeCommand); }
public void setReinitializeCommand(BReinitializeCommand v) { set(reinitializeCommand, v, null); }
public static final Property reinitializeCommand = newProperty(0, BReinitializeCommand.warmStart, null);

public BPassword getPassword() { return (BPassword)get(password); }
public void setPassword(BPassword v) { set(password, v, null); }
public static final Property password = newProperty(0, BPassword.DEFAULT, null);

@Override
public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BReinitializeDeviceConfig.class);

/**
 * Convenience method to return reinitialized device state
 */
public BBacnetReinitializedDeviceState getReinitializedStateOfDevice()
{
  // Converts by ordinal alone, so BReinitializeCommand and BBacnetReinitializedDeviceState must
  // list matching values in the same order. With the default warmStart command, the result is
  // whichever state holds warmStart's ordinal. Reordering either enum would change the state
  // requested without any error.
  return BBacnetReinitializedDeviceState.make(getReinitializeCommand().getOrdinal());
}

/**
 * Wraps a plain string with BPassword.make and stores it through the typed setter.
 */
public void setPassword(String pw) { setPassword(BPassword.make(pw)); }

}
