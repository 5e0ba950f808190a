/*
 * Component under BBoxService that runs BOX messages received over Fox. When the class is
 * initialized, its static block registers a BFoxBoxChannel under "box" in the Fox channel registry
 * prototype, and that channel passes each incoming request to newMessage. newMessage wraps the
 * caller's context with remote host, port and workbench facets, runs the parent service's
 * handleRequest, and returns the buffered output. Failures are reported to listeners, logged, and
 * rethrown.
 */
package com.tridium.box;

import com.tridium.fox.sys.BFoxChannelRegistry;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.logging.Level;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.BString;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFoxBoxAcceptor.
 *
 */
public final class BFoxBoxAcceptor
    extends BComponent
{
  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BFoxBoxAcceptor.class);

////////////////////////////////////////////////////////////////
// BComponent Override
////////////////////////////////////////////////////////////////

  static
  {
    BFoxChannelRegistry r = BFoxChannelRegistry.getPrototype();
    // Adds the channel only when "box" is not already registered, so an existing entry is kept.
    if (r.get("box") == null)
      r.add("box", new BFoxBoxChannel());
  }

  public boolean isParentLegal(BComponent parent)
  {
    return parent instanceof BBoxService;
  }

////////////////////////////////////////////////////////////////
// Nav
////////////////////////////////////////////////////////////////

  public BIcon getIcon()
  {
    return icon;
  }

  public boolean isNavChild()
  {
    return false;
  }
////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  String newMessage(String data,
                    String addr, int port,
                    boolean useFoxs,
                    IBoxEventHandler evtHandler,
                    Context cx)
    throws Exception
  {
    BBoxService service = getBoxService();

    try
    {
      // setup facets for Context cx
      BFacets f = BFacets.make(
          "remoteHost", BString.make((useFoxs ? "foxs://" : "fox://") + addr),
          "remotePort", BInteger.make(port),
          "isWorkbench", BBoolean.TRUE);
      StringWriter writer = new StringWriter();
      // The event handler is stored under "boxEventHandler", the key the WebSocket path also uses,
      // so the service finds it the same way for both transports.
      BoxOp op = new BoxOp(new BasicContext(cx, f) ,  useFoxs, addr);
      op.put("boxEventHandler", evtHandler);

      service.handleRequest(new StringReader(data), writer, op);
      writer.flush();

      return writer.toString();
    }
    catch (Exception e)
    {
      // report service error
      if (service.hasListeners())
      {
        StringWriter strWriter = new StringWriter();
        e.printStackTrace(new PrintWriter(strWriter));
        service.notifyListeners(cx, BBoxRecordType.error, strWriter.toString());
      }
      // report message error
      BBoxService.log.log(Level.SEVERE
        , BBoxService.makeLogMsg("Processing Fox BOX Message", cx), e);
      // The exception is rethrown so the Fox channel sees the failure; the WebSocket path instead
      // swallows it after reporting.
      throw e;
    }
  }

  private BBoxService getBoxService()
  {
    // The cast depends on isParentLegal, which allows only a BBoxService as parent.
    return (BBoxService)getParent();
  }

  private static final BIcon icon;
  static
    {
      icon = BIcon.std("fox.png");
    }
}
