/*
 * Acts as the point device extension for an Nrio input/output module. It accepts only a
 * BNrioInputOutputModule as parent, names BNrioProxyExt as the proxy extension type and
 * BNrioIOPointFolder as the folder type, and rebuilds the dynamic points on each io status update.
 */
package com.tridium.nrio.points;

import com.tridium.nrio.BNrioInputOutputModule;
import com.tridium.nrio.messages.IoModuleIOStatus;
import com.tridium.nrio.messages.NrioMessageConst;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNrioIOPoints is the container for proxy points under an NrioInputOutput
 *
 */
public class BNrioIOPoints
  extends BNrioPointDeviceExt implements NrioMessageConst
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNrioIOPoints.class);
  public BNrioIOPoints() { super();  }

  public Type getProxyExtType() {
    return BNrioProxyExt.TYPE;
  }

  public Type getPointFolderType() {
    return BNrioIOPointFolder.TYPE;
  }

  public boolean isParentLegal(BComponent parent) {
    if (parent instanceof BNrioInputOutputModule) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public void started()
    throws Exception {
    super.started();

// one-time boolean point lex setup
    getLexicon().getText("di.text.active");
    getLexicon().getText("di.text.inactive");
    getLexicon().getText("ro.text.active");
    getLexicon().getText("ro.text.inactive");
  }
  public void setIoStatus(IoModuleIOStatus ioStatus) {
    // The status argument is not read; every update just calls setDynamicPoints.
    setDynamicPoints();
  }

}
