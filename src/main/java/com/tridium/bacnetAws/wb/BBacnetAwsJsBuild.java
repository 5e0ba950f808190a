/*
 * Declares the bacnetAws JavaScript build: one minified bundle under the id bacnetAws, with three
 * other build types as dependencies. BBacnetAwsDeviceUxManager's JsInfo refers to its TYPE.
 */
package com.tridium.bacnetAws.wb;

import com.tridium.bacnet.fe.BBacnetJsBuild;
import com.tridium.bacnetOws.BBacnetOwsJsBuild;

import javax.baja.driver.ux.BDriverJsBuild;
import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.BJsBuild;

public class BBacnetAwsJsBuild 
  extends BJsBuild
{

  public Type getType() { return TYPE; }

  /**
   * The only instance. The one-bundle ord array and the three dependency types go unchanged to the
   * private constructor, which hands them to BJsBuild.
   */
  public static final BBacnetAwsJsBuild INSTANCE = 
    new BBacnetAwsJsBuild("bacnetAws", 
        new BOrd[] {
          BOrd.make("module://bacnetAws/rc/bacnetAws.built.min.js")
        }, new Type[] {BDriverJsBuild.TYPE, BBacnetJsBuild.TYPE, BBacnetOwsJsBuild.TYPE });
  public static final Type TYPE = Sys.loadType(BBacnetAwsJsBuild.class);
   
  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////
  
  private BBacnetAwsJsBuild(String id, BOrd[] files, Type[] deps)
  {
    super(id, files, deps);
  }

}
