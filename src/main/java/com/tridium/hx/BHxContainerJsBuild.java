/*
 * Declares the single JS build "hxContainer", made of one minified script under the hx module. It
 * declares the web editors build as a dependency. Because the constructor is private, INSTANCE is
 * the only instance that can be created.
 */
package com.tridium.hx;

import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.BJsBuild;
import javax.baja.webeditors.ux.BWebEditorsJsBuild;

/**
  * The JS build for the hxContainer library
  */
public class BHxContainerJsBuild
	extends BJsBuild
{
////////////////////////////////////////////////////////////////
//Singleton
////////////////////////////////////////////////////////////////

	public static final BHxContainerJsBuild INSTANCE =
		new BHxContainerJsBuild(
			"hxContainer",
			new BOrd[] { BOrd.make("module://hx/rc/container/hxContainer.built.min.js") },
			new Type[] { BWebEditorsJsBuild.TYPE });

////////////////////////////////////////////////////////////////
//Type
////////////////////////////////////////////////////////////////

	public Type getType() { return TYPE; }
	public static final Type TYPE = Sys.loadType(BHxContainerJsBuild.class);

////////////////////////////////////////////////////////////////
//Constructor
////////////////////////////////////////////////////////////////

	private BHxContainerJsBuild(String buildId, BOrd[] files, Type[] deps)
	{
		// The build id, the file list and the dependency types are handed unchanged to the base JS
		// build.
		super(buildId, files, deps);
	}
}
