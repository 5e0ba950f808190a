/*
 * Holds the two inputs of a file-read request as a Niagara struct: an ord for the device, which
 * defaults to BOrd.NULL, and an application file name, which defaults to the empty string. Each
 * value sits in an annotated property slot with a typed getter and setter. The two-argument
 * constructor stores both through those setters.
 */
package com.tridium.ace.datatypes;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name = "dev",
    type = "BOrd",
    defaultValue = "BOrd.NULL"
  ),
  @NiagaraProperty(
    name = "appFileName",
    type = "String",
    defaultValue = "\"\""
  )
})
public class BAceReadFileParams
  extends BStruct
{

   public BOrd getDev() { return (BOrd)get(dev); }
   public void setDev(BOrd v) { set(dev, v, null); }

   // A struct built without arguments starts with BOrd.NULL here, so callers that need a device
   // must set one.
   public static final Property dev = newProperty(0, BOrd.NULL, null);

   public String getAppFileName() { return getString(appFileName); }
   public void setAppFileName(String v) { setString(appFileName, v, null); }

   public static final Property appFileName = newProperty(0, "", null);

   @Override
   public Type getType() { return TYPE; }

   public static final Type TYPE = Sys.loadType(BAceReadFileParams.class);

   public BAceReadFileParams() { }

   // Both arguments go through the setters, so they are stored in the property slots.
   public BAceReadFileParams(BOrd dev, String fileName)
   {
      setDev(dev);
      setAppFileName(fileName);
   }
}
