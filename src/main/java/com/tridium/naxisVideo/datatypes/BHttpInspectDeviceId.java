/*
 * Extends the video device id with one url string property, read and written through getString and
 * setString.
 */
package com.tridium.naxisVideo.datatypes;

import com.tridium.ndriver.util.SfUtil;
import com.tridium.nvideo.datatypes.BVideoDeviceId;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BHttpInspectDeviceId extends BVideoDeviceId
{
	//region Properties

	public String getUrl() { return getString(url); }
	public void setUrl(String v) { setString(url, v, null); }

	/**
	 * Defaults to "-" and carries the facets built by SfUtil.incl("ed").
	 */
	public static final Property url
		= newProperty(0, "-", SfUtil.incl("ed"));

	//endregion Properties

	//region Type

	@Override
	public Type getType() { return TYPE; }
	public static final Type TYPE = Sys.loadType(BHttpInspectDeviceId.class);

	//endregion Type
}
