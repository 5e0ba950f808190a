package com.tridium.nd.point;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.nd.BINiagaraDeviceExt;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nv.point.INiagaraProxyExt;
import com.tridium.nv.point.NiagaraProxyExtSupport;

import javax.baja.control.BControlPoint;
import javax.baja.driver.point.BPointDeviceExt;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The proxy points of a remote station. It keeps the station's proxy extensions by message id;
 * while the client connection is open a ClientWorker subscribes them over the "point" channel,
 * and while the remote station's server connection is open a ServerWorker sends it the changes of
 * the local points it subscribed.
 */
public class BNiagaraPointDeviceExt
  extends BPointDeviceExt
  implements BINiagaraDeviceExt
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraPointDeviceExt.class);

  @Override
  public Type getProxyExtType() { return BNiagaraProxyExt.TYPE; }

  @Override
  public Type getPointFolderType() { return BNiagaraPointFolder.TYPE; }

////////////////////////////////////////////////////////////////
// Channels
////////////////////////////////////////////////////////////////

  public final BFoxClientConnection getClientConnection()
  {
    return ((BNiagaraStation)getDevice()).getClientConnection();
  }

  /** The "point" channel of the station's client connection. */
  public final BPointChannel getClientChannel()
  {
    return (BPointChannel)getClientConnection().getChannels().get("point", BPointChannel.TYPE);
  }

////////////////////////////////////////////////////////////////
// Proxy extensions
////////////////////////////////////////////////////////////////

  public void registerProxyExt(INiagaraProxyExt ext)
  {
    synchronized (stateLock) { proxyExts.put(NiagaraProxyExtSupport.getMessageId(ext), ext); }
  }

  public void unregisterProxyExt(INiagaraProxyExt ext)
  {
    synchronized (stateLock) { proxyExts.remove(NiagaraProxyExtSupport.getMessageId(ext)); }
  }

  /** The registered proxy extension of the message id; null when there is none. */
  public INiagaraProxyExt getProxyExt(int messageId)
  {
    synchronized (stateLock) { return proxyExts.get(messageId); }
  }

  public INiagaraProxyExt[] getProxyExtensions()
  {
    synchronized (stateLock) { return proxyExts.values().toArray(new INiagaraProxyExt[0]); }
  }

  /** The control points below this extension that have a station proxy extension. */
  public BControlPoint[] getPoints()
  {
    List<BNiagaraProxyExt> exts = getDescendantNiagaraProxyExts();
    BControlPoint[] points = new BControlPoint[exts.size()];
    for (int i = 0; i < points.length; ++i) points[i] = exts.get(i).getParentPoint();
    return points;
  }

  public List<BNiagaraProxyExt> getDescendantNiagaraProxyExts()
  {
    ArrayList<BNiagaraProxyExt> list = new ArrayList<>();
    findNiagaraProxyExts(this, list);
    return list;
  }

  /** Add the station proxy extensions of the control points below the component to the list. */
  public static void findNiagaraProxyExts(BComponent parent, List<BNiagaraProxyExt> list)
  {
    for (BComponent kid : parent.getChildComponents())
    {
      if (kid instanceof BControlPoint && ((BControlPoint)kid).getProxyExt() instanceof BNiagaraProxyExt)
        list.add((BNiagaraProxyExt)((BControlPoint)kid).getProxyExt());
      else if (!(kid instanceof BNiagaraProxyExt))
        findNiagaraProxyExts(kid, list);
    }
  }

////////////////////////////////////////////////////////////////
// BINiagaraDeviceExt
////////////////////////////////////////////////////////////////

  @Override
  public void clientOpened()
  {
    synchronized (stateLock)
    {
      if (clientWorker != null) clientWorker.kill();
      clientWorker = new ClientWorker(this);
    }
    clientWorker.start();
  }

  @Override
  public void clientClosed()
  {
    ClientWorker worker;
    synchronized (stateLock)
    {
      worker = clientWorker;
      clientWorker = null;
    }
    if (worker != null) worker.kill();
    for (INiagaraProxyExt ext : getProxyExtensions())
      NiagaraProxyExtSupport.close(ext);
  }

  @Override
  public void serverOpened()
  {
    synchronized (stateLock)
    {
      if (serverWorker != null) serverWorker.kill();
      serverWorker = new ServerWorker(this);
    }
    serverWorker.start();
  }

  @Override
  public void serverClosed()
  {
    ServerWorker worker;
    synchronized (stateLock)
    {
      worker = serverWorker;
      serverWorker = null;
    }
    if (worker != null) worker.kill();
  }

  @Override
  public void stopped() throws Exception
  {
    clientClosed();
    serverClosed();
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  /** Guards the subscription states of the proxy extensions. */
  public final Object stateLock = new Object();
  public volatile ClientWorker clientWorker;
  public volatile ServerWorker serverWorker;
  private final Map<Integer, INiagaraProxyExt> proxyExts = new HashMap<>();
}
