/*
 * Bundles the inputs of a device's createObject action. Object ids, names and initial-value
 * settings each travel as one string, alongside a parent ord. The string fields default to empty,
 * and how each string splits into entries is left to the create job that reads it.
 */
package com.tridium.bacnetAws.datatypes;

import javax.baja.naming.BOrd;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * CreateObjectParameters struct
 */
public class BCreateObjectParameters
  extends BStruct
{

public String getObjectIds() { return getString(objectIds); }
public void setObjectIds(String v) { setString(objectIds, v, null); }
public static final Property objectIds = newProperty(0, "", null);

public BOrd getParentOrd() { return (BOrd)get(parentOrd); }
public void setParentOrd(BOrd v) { set(parentOrd, v, null); }
public static final Property parentOrd = newProperty(0, BOrd.DEFAULT, null);

public String getNames() { return getString(names); }
public void setNames(String v) { setString(names, v, null); }
public static final Property names = newProperty(0, "", null);

public String getSendInitValues() { return getString(sendInitValues); }
public void setSendInitValues(String v) { setString(sendInitValues, v, null); }
public static final Property sendInitValues = newProperty(0, "", null);

@Override
public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BCreateObjectParameters.class);
}
