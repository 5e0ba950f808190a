/*
 * Carries the inputs for a download request as a Niagara struct: an address list, a file name, the
 * file contents as a blob, and a check-missing-modules flag that defaults to true. Each value
 * lives in a property slot declared by the annotation block, reached through a typed getter and
 * setter pair. The no-argument constructor leaves every slot at its declared default, and the
 * four-argument constructor fills all four through the setters.
 */
package com.tridium.ace.datatypes;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BBlob;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name = "addressList",
    type = "String",
    defaultValue = "\"\""
  ),
  @NiagaraProperty(
    name = "fileName",
    type = "String",
    defaultValue = "\"\""
  ),
  @NiagaraProperty(
    name = "data",
    type = "BBlob",
    defaultValue = "BBlob.DEFAULT"
  ),
  @NiagaraProperty(
    name = "checkMissingModules",
    type = "boolean",
    defaultValue = "true"
  )
})
public class BAceDownloadParams
  extends BStruct
{

   public String getAddressList() { return getString(addressList); }
   public void setAddressList(String v) { setString(addressList, v, null); }

   // The slot default is the empty string, so a struct built without arguments has no addresses
   // until setAddressList is called.
   public static final Property addressList = newProperty(0, "", null);

   public String getFileName() { return getString(fileName); }
   public void setFileName(String v) { setString(fileName, v, null); }

   public static final Property fileName = newProperty(0, "", null);

   public BBlob getData() { return (BBlob)get(data); }
   public void setData(BBlob v) { set(data, v, null); }

   // BBlob.DEFAULT is the data slot's starting value, so getData returns that default rather than
   // null on a struct made with the no-argument constructor.
   public static final Property data = newProperty(0, BBlob.DEFAULT, null);

   public boolean getCheckMissingModules() { return getBoolean(checkMissingModules); }
   public void setCheckMissingModules(boolean v) { setBoolean(checkMissingModules, v, null); }

   public static final Property checkMissingModules = newProperty(0, true, null);

   @Override
   public Type getType() { return TYPE; }

   public static final Type TYPE = Sys.loadType(BAceDownloadParams.class);

   public BAceDownloadParams() { }

   // Every argument goes through its setter, so the values are stored in the property slots, just
   // as later set calls would store them.
   public BAceDownloadParams(String addrList, String fileName, BBlob data, boolean check)
   {
      setAddressList(addrList);
      setFileName(fileName);
      setData(data);
      setCheckMissingModules(check);
   }
}
