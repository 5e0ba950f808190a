package com.tridium.install;

import com.tridium.platform.daemon.task.DaemonSessionTaskListener;

import java.net.ConnectException;

import javax.baja.security.AuthenticationException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;

/**
 * BRemoteModuleList is the module list of a remote daemon platform, which may ask the daemon for
 * one module's elements before it loads the whole list.
 */
public class BRemoteModuleList
  extends BModuleList
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRemoteModuleList.class);

  @Override
  public XElem[] fetchModules(String moduleName, DaemonSessionTaskListener listener)
    throws ConnectException, AuthenticationException
  {
    return super.fetchModules(moduleName, listener);
  }

  @Override
  public void setModuleElems(XElem[] elems)
  {
    super.setModuleElems(elems);
  }
}
