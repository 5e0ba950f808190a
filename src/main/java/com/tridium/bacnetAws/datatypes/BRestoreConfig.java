/*
 * Carries the inputs for a restore request, which the Aws network hands to its restore job. These
 * are a single directory ord, the device address and object identifier, the character set and a
 * password. The backup config splits its location into a base directory and a device directory
 * name. Restore instead takes one directory, defaulting to the default ord.
 */
package com.tridium.bacnetAws.datatypes;

import com.tridium.bacnet.datatypes.BRequestConfig;

import javax.baja.bacnet.datatypes.BBacnetAddress;
import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.bacnet.enums.BCharacterSetEncoding;
import javax.baja.naming.BOrd;
import javax.baja.security.BPassword;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Configuration struct for Restore job
 */
public class BRestoreConfig
    extends BRequestConfig
{

public BOrd getDirectory() { return (BOrd)get(directory); }
public void setDirectory(BOrd v) { set(directory, v, null); }
public static final Property directory = newProperty(0, BOrd.DEFAULT, null);

public BBacnetAddress getDeviceAddress() { return (BBacnetAddress)get(deviceAddress); }
public void setDeviceAddress(BBacnetAddress v) { set(deviceAddress, v, null); }
public static final Property deviceAddress = newProperty(4, BBacnetAddress.DEFAULT, null);

public BBacnetObjectIdentifier getDeviceId() { return (BBacnetObjectIdentifier)get(deviceId); }
public void setDeviceId(BBacnetObjectIdentifier v) { set(deviceId, v, null); }
public static final Property deviceId = newProperty(4, BBacnetObjectIdentifier.DEFAULT, null);

public BCharacterSetEncoding getCharacterSet() { return (BCharacterSetEncoding)get(characterSet); }
public void setCharacterSet(BCharacterSetEncoding v) { set(characterSet, v, null); }
public static final Property characterSet = newProperty(4, BCharacterSetEncoding.iso10646_UTF8, null);

public BPassword getPassword() { return (BPassword)get(password); }
public void setPassword(BPassword v) { set(password, v, null); }
public static final Property password = newProperty(0, BPassword.DEFAULT, null);

@Override
public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BRestoreConfig.class);

/**
 * Convenience overload that wraps the string with BPassword.make. The network's RPC entry sets the
 * password slot directly instead, so both routes end in the same property.
 */
public void setPassword(String pw) { setPassword(BPassword.make(pw)); }
}
