/*
 * A point folder that carries an oBIX href and reaches its client and network through the
 * enclosing oBIX point device extension. It has two actions that return ords. getClient gives the
 * slot path ord of the client, and submitPointDiscoveryJob starts a discovery job rooted at the
 * folder's href. post hands asynchronous action invocations to the network's queue.
 */
package com.tridium.obix.driver.point;

import javax.baja.driver.point.BPointFolder;
import javax.baja.naming.BOrd;
import javax.baja.obix.driver.BObixClient;
import javax.baja.obix.driver.BObixNetwork;
import javax.baja.sys.Action;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

/**
 * BObixPointFolder is the standard container for organizing a discovered
 * collection of BObixPoints.
 */
public class BObixPointFolder
  extends BPointFolder
{
  public static final Property href = newProperty(0, "", null);

  public String getHref()
  {
    return getString(href);
  }

  public void setHref(String v)
  {
    setString(href, v, null);
  }

  public static final Action getClient = newAction(4, null);

  public BOrd getClient()
  {
    return (BOrd)invoke(getClient, null, null);
  }

  public static final Action submitPointDiscoveryJob = newAction(4, null);

  public BOrd submitPointDiscoveryJob()
  {
    return (BOrd)invoke(submitPointDiscoveryJob, null, null);
  }

  ///////////////////////////////////////////////////////////////
  // Type
  ///////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BObixPointFolder.class);

  ///////////////////////////////////////////////////////////////
  // Client
  ///////////////////////////////////////////////////////////////

  public BOrd doGetClient()
  {
    return getObixClient().getSlotPathOrd();
  }

  ///////////////////////////////////////////////////////////////
  // Discover
  ///////////////////////////////////////////////////////////////

  public BOrd doSubmitPointDiscoveryJob(Context cx)
  {
    // Passes the href property value itself, not a string; the job calls toString on it when it
    // runs. The ord returned by submit identifies the job, and the job stores its result in the
    // slot "result".
    return new BObixPointDiscoveryJob(getObixPointDeviceExt(), get("href")).submit(cx);
  }

  ///////////////////////////////////////////////////////////////
  // Containment
  ///////////////////////////////////////////////////////////////

  public BObixClient getObixClient()
  {
    return getObixPointDeviceExt().getObixClient();
  }

  /**
   * The folder must sit under an oBIX point device extension, or this cast throws a
   * ClassCastException, and so does every client or network lookup built on it.
   */
  public BObixPointDeviceExt getObixPointDeviceExt()
  {
    return (BObixPointDeviceExt)getDeviceExt();
  }

  public BObixNetwork getObixNetwork()
  {
    return getObixClient().getObixNetwork();
  }
  ////////////////////////////////////////////////////////////////
  // BComponent
  ////////////////////////////////////////////////////////////////

  @Override
  public IFuture post(Action action, BValue arg, Context cx)
  {
    // Callers get null rather than a future, so a posted action gives them nothing to wait on. The
    // network's queue runs the invocation later.
    getObixNetwork()
      .enqueue(new Invocation(this, action, arg, cx));
    return null;
  }
}
