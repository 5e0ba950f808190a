/*
 * Holds the pan, tilt and zoom step values for a camera at three speeds each, as nine integer
 * properties of a Niagara struct. Each property has a getter that reads it with getInt and a
 * setter that writes it with setInt under a null context. All nine carry the same facets, giving a
 * range of 0 to 100. For every axis, the slow, medium and fast defaults are 10, 40 and 90.
 */
package com.tridium.naxisVideo.datatypes;

import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAxisVideoPanTiltZoomSettings extends BStruct
{
	//region Properties

	public int getPanDegreesSlow() { return getInt(panDegreesSlow); }
	/**
	 * Passes the value straight to setInt without clamping it; the 0 to 100 range exists only in
	 * the property facets.
	 */
	public void setPanDegreesSlow(int v) { setInt(panDegreesSlow, v, null); }

	/**
	 * The default is 10, and flags 0 leaves the slot neither hidden nor read-only.
	 */
	public static final Property panDegreesSlow
		= newProperty(0, 10, BFacets.make("min", BInteger.make(0), "max", BInteger.make(100)));

	public int getPanDegreesMedium() { return getInt(panDegreesMedium); }
	public void setPanDegreesMedium(int v) { setInt(panDegreesMedium, v, null); }

	public static final Property panDegreesMedium
		= newProperty(0, 40, BFacets.make("min", BInteger.make(0), "max", BInteger.make(100)));

	public int getPanDegreesFast() { return getInt(panDegreesFast); }
	public void setPanDegreesFast(int v) { setInt(panDegreesFast, v, null); }

	public static final Property panDegreesFast
		= newProperty(0, 90, BFacets.make("min", BInteger.make(0), "max", BInteger.make(100)));

	public int getTiltDegreesSlow() { return getInt(tiltDegreesSlow); }
	public void setTiltDegreesSlow(int v) { setInt(tiltDegreesSlow, v, null); }

	public static final Property tiltDegreesSlow
		= newProperty(0, 10, BFacets.make("min", BInteger.make(0), "max", BInteger.make(100)));

	public int getTiltDegreesMedium() { return getInt(tiltDegreesMedium); }
	public void setTiltDegreesMedium(int v) { setInt(tiltDegreesMedium, v, null); }

	public static final Property tiltDegreesMedium
		= newProperty(0, 40, BFacets.make("min", BInteger.make(0), "max", BInteger.make(100)));

	public int getTiltDegreesFast() { return getInt(tiltDegreesFast); }
	public void setTiltDegreesFast(int v) { setInt(tiltDegreesFast, v, null); }

	public static final Property tiltDegreesFast
		= newProperty(0, 90, BFacets.make("min", BInteger.make(0), "max", BInteger.make(100)));

	public int getZoomIndexSlow() { return getInt(zoomIndexSlow); }
	public void setZoomIndexSlow(int v) { setInt(zoomIndexSlow, v, null); }

	/**
	 * Zoom values use the same 0 to 100 facet range and the same 10, 40 and 90 defaults as the pan
	 * and tilt degrees.
	 */
	public static final Property zoomIndexSlow
		= newProperty(0, 10, BFacets.make("min", BInteger.make(0), "max", BInteger.make(100)));

	public int getZoomIndexMedium() { return getInt(zoomIndexMedium); }
	public void setZoomIndexMedium(int v) { setInt(zoomIndexMedium, v, null); }

	public static final Property zoomIndexMedium
		= newProperty(0, 40, BFacets.make("min", BInteger.make(0), "max", BInteger.make(100)));

	public int getZoomIndexFast() { return getInt(zoomIndexFast); }
	public void setZoomIndexFast(int v) { setInt(zoomIndexFast, v, null); }

	public static final Property zoomIndexFast
		= newProperty(0, 90, BFacets.make("min", BInteger.make(0), "max", BInteger.make(100)));

	//endregion Properties

	//region Type

	@Override
	public Type getType() { return TYPE; }
	/**
	 * Registers the struct with the type system; getType returns this instance.
	 */
	public static final Type TYPE = Sys.loadType(BAxisVideoPanTiltZoomSettings.class);

	//endregion Type
}
