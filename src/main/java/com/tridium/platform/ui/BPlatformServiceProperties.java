package com.tridium.platform.ui;

import com.tridium.platform.BPlatformService;
import com.tridium.workbench.propsheet.BPropertySheet;

import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BPlatformServiceProperties
   extends BPropertySheet
{
/**
 * @return the Type for this instance.
 */
   public Type getType() { return TYPE; }

/**
 * Static initializer for the type.
 */
   public static final Type TYPE = Sys.loadType(BPlatformServiceProperties.class);

   public BObject doSaveValue(BObject value, Context cx)
      throws Exception
   {
      //If our property sheet changes one of our properties update the
      //platform service configuration.
      BPlatformService service = (BPlatformService)value;
      // The property sheet saves first, so the service already holds the new values when its
      // platform service properties are written out.
      super.doSaveValue(service, cx);

      //Now save out the platformServiceProps
      service.savePlatformServiceProperties();
      return service;
   }

}
