/*
 * Adds a url string property to BReadParams, whose toString lists each non-hidden property as its
 * display name and value. The url therefore appears in that text.
 */
package com.tridium.naxisVideo.datatypes;

import com.tridium.ndriver.util.SfUtil;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BHttpInspectReadParams extends BReadParams
{
	//region Properties

	public String getUrl() { return getString(url); }
	public void setUrl(String v) { setString(url, v, null); }

	public static final Property url
		= newProperty(0, "-", SfUtil.incl("ed"));

	//endregion Properties

	//region Type

	@Override
	public Type getType() { return TYPE; }
	public static final Type TYPE = Sys.loadType(BHttpInspectReadParams.class);

	//endregion Type
}
