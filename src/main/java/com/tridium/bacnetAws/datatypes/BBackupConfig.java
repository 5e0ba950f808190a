/*
 * Carries the inputs for a backup request, which the Aws network hands to its backup job. These
 * are a base directory ord plus a device directory name, the device to reach by address and object
 * identifier, the character set and a password. Every field is a typed property with a default. An
 * unfilled config therefore holds the default ord, an empty name, the default address and
 * identifier, UTF-8, and the default password.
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
 * Configuration struct for Backup job
 */
public class BBackupConfig
    extends BRequestConfig
{
  /**
   * Wraps a plain string as a BPassword and stores it through the typed setter. The network's RPC
   * entry instead sets the password slot directly by name.
   */
  public void setPassword(String pw) { setPassword(BPassword.make(pw)); }

public BOrd getBaseDirectory() { return (BOrd)get(baseDirectory); }
public void setBaseDirectory(BOrd v) { set(baseDirectory, v, null); }
public static final Property baseDirectory = newProperty(0, BOrd.DEFAULT, null);
public String getDeviceDirectoryName() { return getString(deviceDirectoryName); }
public void setDeviceDirectoryName(String v) { setString(deviceDirectoryName, v, null); }
public static final Property deviceDirectoryName = newProperty(0, "", null);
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
public static final Type TYPE = Sys.loadType(BBackupConfig.class);

}
