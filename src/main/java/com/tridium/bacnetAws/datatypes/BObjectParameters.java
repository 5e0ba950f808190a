/*
 * Bundles the inputs of a device's deleteObject action. The ords and the object ids each travel as
 * a single string that defaults to empty, and the delete job that receives them decides how to
 * read them.
 */
package com.tridium.bacnetAws.datatypes;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * ObjectParameters struct
 */
public class BObjectParameters
  extends BStruct
{

public String getOrds() { return getString(ords); }
public void setOrds(String v) { setString(ords, v, null); }
public static final Property ords = newProperty(0, "", null);

public String getObjectIds() { return getString(objectIds); }
public void setObjectIds(String v) { setString(objectIds, v, null); }
public static final Property objectIds = newProperty(0, "", null);

@Override
public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BObjectParameters.class);
}
