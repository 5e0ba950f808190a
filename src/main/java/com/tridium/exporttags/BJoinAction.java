/*
 * Acts as an action mixed into a station: invoking it copies the target station's name, client
 * credentials, address, fox port and foxs flag into a connection record. It then submits a
 * supervisor join job through the supervisor export-tag service and returns that job's ord.
 */
package com.tridium.exporttags;

import com.tridium.exporttags.util.BConnectInfo;
import com.tridium.nd.BNiagaraStation;
import com.tridium.util.ContextThread;

import javax.baja.naming.BOrd;
import javax.baja.sys.BAction;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIMixIn;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * JoinAction support for Supervisor.
 *
 * Collects the connection information of the target station and submits
 * a supervisor join job for it, returning the ord of the job.
 */
public final class BJoinAction
       extends BAction
       implements BIMixIn
{

  @Override
  public Type getType() { return TYPE; }
  public final static Type  TYPE = Sys.loadType(BJoinAction.class);

  @Override
  public BValue getParameterDefault() { return null; }

  /**
   * A null parameter type means the action takes no argument, so invoke ignores arg.
   */
  @Override
  public Type getParameterType() { return null; }

  @Override
  public Type getReturnType() { return BOrd.TYPE; }

  @Override
  public BValue invoke(BComponent target, BValue arg)
    throws Exception
  {
    // Throws ClassCastException if the action is invoked on anything other than a BNiagaraStation.
    BNiagaraStation station = (BNiagaraStation) target;
    //Setup Connect Information
    BConnectInfo info = new BConnectInfo();
    info.setStationName(station.getName());
    info.setCredentials(station.getClientConnection().getCredentials());
    info.setHostOrd(station.getAddress());
    info.setPort(station.getFoxPort());
    info.setUseFoxs(station.getClientConnection().getUseFoxs());

    BSupervisorExportTagNetworkExt supExt =
      (BSupervisorExportTagNetworkExt)Sys.getService(BSupervisorExportTagNetworkExt.TYPE);

    // The context stays null unless the calling thread is a ContextThread, and the job is then
    // submitted with null.
    Context cx = null;
    Thread thread = Thread.currentThread();
    if( thread instanceof ContextThread ) cx = ((ContextThread)thread).getContext();


    return new BSupervisorJoinJob(supExt, info, true).submit(cx);
  }

  @Override
  public String getDisplayNameInParent(Context cx)
  {
    // The display name comes from the module lexicon, localized for cx.
    Lexicon lex = Lexicon.make(getType().getModule(), cx);
    return lex.get("exportTagJoin");
  }

}
