/*
 * Groups three string properties, high, medium and low, as a Niagara struct; each is read with
 * getString and written with setString under a null context.
 */
package com.tridium.naxisVideo.datatypes;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAxisVideoResolutionSettings extends BStruct
{
	//region Properties

	public String getHigh() { return getString(high); }
	public void setHigh(String v) { setString(high, v, null); }

	/**
	 * Defaults to the empty string and has no facets; the other two levels are declared the same
	 * way.
	 */
	public static final Property high
		= newProperty(0, "", null);

	public String getMedium() { return getString(medium); }
	public void setMedium(String v) { setString(medium, v, null); }

	public static final Property medium
		= newProperty(0, "", null);

	public String getLow() { return getString(low); }
	public void setLow(String v) { setString(low, v, null); }

	public static final Property low
		= newProperty(0, "", null);

	//endregion Properties

	//region Type

	@Override
	public Type getType() { return TYPE; }
	public static final Type TYPE = Sys.loadType(BAxisVideoResolutionSettings.class);

	//endregion Type
}
