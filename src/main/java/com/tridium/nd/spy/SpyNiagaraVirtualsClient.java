/*
 * Lists the virtual components of one gateway in a six-column table and serves a detail page for
 * each. Every row links to the component's name. find resolves that name by a linear scan of the
 * gateway's current components and wraps the match in a spy that writes the component's own spy
 * info.
 */
package com.tridium.nd.spy;

import com.tridium.nv.BNiagaraVirtualComponent;
import com.tridium.nv.BNiagaraVirtualGateway;

import java.io.IOException;

import javax.baja.gx.BColor;
import javax.baja.spy.ObjectSpy;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyWriter;

public class SpyNiagaraVirtualsClient extends SpyDir
{
  /**
   * Constructor
   * @param gateway the gateway associated with spying
   */
  public SpyNiagaraVirtualsClient(BNiagaraVirtualGateway gateway)
  {
    this.gateway = gateway;
  }

  public Spy find(String name)
  {
    BNiagaraVirtualComponent[] comps = gateway.getNiagaraVirtualComponents();
    for(int i = 0; i < comps.length; i++)
    {
      // A name with no matching component, or one removed since the list was written, returns
      // null.
      if (name.equals(comps[i].getName()))
      {
        return new NiagaraVirtualComponentSpy(comps[i]);
      }
    }
    return null;
  }

  public void write(SpyWriter out) throws IOException
  {
    out.startTable(true);
    out.trTitle("Niagara Virtual Components", 6);
    out.w("<tr>");
    out.th("Name");
    out.th("Status");
    out.th("Virtual Prop Count");
    out.th("Type Spec");
    out.th("Slot ORD");
    out.th("Last Failure Cause");
    out.w("</tr>");

    BNiagaraVirtualComponent[] comps = gateway.getNiagaraVirtualComponents();
    for(int i = 0; i < comps.length; i++)
    {
      StringBuffer rowBuff = new StringBuffer();
      rowBuff.append("<tr bgcolor='");
      // Each row is tinted with its status's background color, with light green passed as the
      // default.
      rowBuff.append(((BColor)comps[i].getNiagaraVirtualCompInfo().getStatus().
              getBackgroundColor(BColor.lightGreen)).toHtmlString());
      rowBuff.append("'>");

      out.w(rowBuff.toString());
      StringBuffer nameBuff = new StringBuffer();
      nameBuff.append("<a href='");
      // The raw name is the link target so that it matches what find compares against; the display
      // name is only the link text.
      nameBuff.append(comps[i].getName());
      nameBuff.append("'>");
      nameBuff.append(comps[i].getDisplayName(null));
      nameBuff.append("</a>");

      out.td(nameBuff.toString());
      out.td(comps[i].getNiagaraVirtualCompInfo().getStatus().toString());
      out.td(new Integer(comps[i].getVirtualPropertySize()));
      out.td(comps[i].getNiagaraVirtualCompInfo().getTypeSpec());
      out.td(comps[i].getNiagaraVirtualCompInfo().getSlotOrd());
      out.td(comps[i].getNiagaraVirtualCompInfo().getLastFailureCause());

      out.w("</tr>");
    }
    out.endTable();
  }

  private static class NiagaraVirtualComponentSpy extends ObjectSpy
  {
    /**
     * Constructor
     * @param comp virtual component associated with spying
     */
    private NiagaraVirtualComponentSpy(BNiagaraVirtualComponent comp)
    {
      // The component is stored as the spy's object, which write casts back in order to call its
      // spyInfo.
      super(comp);
    }

    public void write(SpyWriter out) throws Exception
    {
      ((BNiagaraVirtualComponent)getObject()).spyInfo(out);
    }
  }
  private final BNiagaraVirtualGateway gateway;
}
