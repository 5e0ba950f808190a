/*
 * Declares the service contract for exchanging raw bytes with the ace process. Subclasses open the
 * channel in init, move messages with write and the two read forms, and release it with close.
 * verifyEnable starts or stops ace, and removeAce deletes its files. getServiceTypes returns this
 * base TYPE for every subclass, and no license feature name is reported.
 */
package com.tridium.platAceIpc;

import com.tridium.platform.BPlatformService;

import java.util.logging.Logger;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Platform service that gives access to the ace process over IPC.
 */
public abstract class BAceIpcPlatformService
  extends BPlatformService
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAceIpcPlatformService.class);

  public BAceIpcPlatformService()
  {
    setPlatformServiceDescription(getLexicon().getText("AceIpcPlatformService.description"));
  }

  @Override
  public Type[] getServiceTypes()
  {
    return new Type[] { TYPE };
  }

  @Override
  public String getLicenseFeature()
  {
    return null;
  }

  public abstract void init() throws Exception;

  public abstract void write(byte[] netBytes, int msgLen) throws Exception;

  public abstract int read(byte[] buf) throws Exception;

  public abstract int read(byte[] buf, int msgLen) throws Exception;

  public abstract void close() throws Exception;

  public abstract void removeAce() throws Exception;

  public abstract void verifyEnable(boolean set) throws Exception;

  public static Logger log = Logger.getLogger("platAceIpc");
}
