/*
 * Carries the inputs for a device communication control request, which the Aws network hands to
 * its comm control job. These are the target address, the character set, whether to enable or
 * disable, a duration and a password. Defaults are enable, the default relative time and UTF-8, so
 * an untouched config asks for communication to be enabled.
 */
package com.tridium.bacnetAws.datatypes;

import com.tridium.bacnet.datatypes.BRequestConfig;

import javax.baja.bacnet.datatypes.BBacnetAddress;
import javax.baja.bacnet.enums.BBacnetCommControl;
import javax.baja.bacnet.enums.BCharacterSetEncoding;
import javax.baja.security.BPassword;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Configuration struct for Communication control job
 */
public class BCommControlConfig
    extends BRequestConfig
{

public BBacnetAddress getDeviceAddress() { return (BBacnetAddress)get(deviceAddress); }
public void setDeviceAddress(BBacnetAddress v) { set(deviceAddress, v, null); }
/**
 * Identifies the target by address only, unlike the backup and restore configs, which also carry a
 * device object identifier.
 */
public static final Property deviceAddress = newProperty(4, BBacnetAddress.DEFAULT, null);

public BCharacterSetEncoding getCharacterSet() { return (BCharacterSetEncoding)get(characterSet); }
public void setCharacterSet(BCharacterSetEncoding v) { set(characterSet, v, null); }
public static final Property characterSet = newProperty(4, BCharacterSetEncoding.iso10646_UTF8, null);

public BBacnetCommControl getEnableDisable() { return (BBacnetCommControl)get(enableDisable); }
public void setEnableDisable(BBacnetCommControl v) { set(enableDisable, v, null); }
public static final Property enableDisable = newProperty(0, BBacnetCommControl.enable, null);

public BRelTime getDuration() { return (BRelTime)get(duration); }
public void setDuration(BRelTime v) { set(duration, v, null); }
public static final Property duration = newProperty(0, BRelTime.DEFAULT, null);

public BPassword getPassword() { return (BPassword)get(password); }
public void setPassword(BPassword v) { set(password, v, null); }
public static final Property password = newProperty(0, BPassword.DEFAULT, null);

@Override
public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BCommControlConfig.class);

/**
 * Convenience overload that wraps the string with BPassword.make and stores it through the typed
 * setter, the same route the password property uses.
 */
public void setPassword(String pw) { setPassword(BPassword.make(pw)); }

}
