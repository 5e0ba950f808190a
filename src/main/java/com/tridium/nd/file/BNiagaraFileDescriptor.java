package com.tridium.nd.file;

import java.util.logging.Logger;

import com.tridium.nd.util.BSimpleMap;

import javax.baja.driver.util.BDescriptor;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNiagaraFileDescriptor is the base of the file descriptors under a station's files extension:
 * a map of remote file ords to local file ords, and the policy that says when a local file that
 * is already there is overwritten.
 */
public abstract class BNiagaraFileDescriptor
  extends BDescriptor
{
  /** Remote file ord to local file ord. */
  public static final Property files = newProperty(0, BSimpleMap.DEFAULT, null);
  public BSimpleMap getFiles() { return (BSimpleMap)get(files); }
  public void setFiles(BSimpleMap v) { set(files, v, null); }

  public static final Property fileOverwritePolicy = newProperty(0, BFileOverwritePolicy.DEFAULT, null);
  public BFileOverwritePolicy getFileOverwritePolicy() { return (BFileOverwritePolicy)get(fileOverwritePolicy); }
  public void setFileOverwritePolicy(BFileOverwritePolicy v) { set(fileOverwritePolicy, v, null); }

  public static final Logger LOG = Logger.getLogger("niagaraDriver.file");

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraFileDescriptor.class);
}
