package com.tridium.docdeveloper.ux;

import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.BJsBuild;
import javax.baja.webeditors.ux.BWebEditorsJsBuild;

/**
 * JS build for the js playground, depending on the web editors build.
 **/
public final class BJsPlaygroundJsBuild extends BJsBuild
{  
    /**
     * Private so that INSTANCE is the only build; the module name, minified file and dependency
     * list are fixed once here.
     */
    private BJsPlaygroundJsBuild(String moduleName, BOrd[] files, Type[] deps)
    {
        // Passing the web editors build as a dependency makes it load before the playground's
        // minified bundle.
        super(moduleName, files, deps);
    }
    
    /* ------------------------------------------------------------
       Class
         ------------------------------------------------------------ */

    /**
    * Singleton instance
    **/
    public static final BJsPlaygroundJsBuild INSTANCE = new BJsPlaygroundJsBuild("jsPlayground",
        new BOrd[] {
                BOrd.make("module://docDeveloper/rc/JsPlayground.built.min.js"),
        },
        new Type[] { BWebEditorsJsBuild.TYPE });
      
    /**
     * Get the <code>Type</code> of the <code>JsBuild<code>.
     */
    @Override
    public Type getType()
    {
      // TYPE is declared below INSTANCE, so it is still null if called during INSTANCE's own
      // construction.
      return TYPE;
    }

    /**
     * {@code Type} generated at class load time.
     */
    public static final Type TYPE = Sys.loadType(BJsPlaygroundJsBuild.class);
}
