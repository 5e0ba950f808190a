/*
 * Turns an arbitrary widget into one implementing BIPdfWidget and copies frozen property values
 * between widgets. getWidget returns a BIPdfWidget unchanged. Otherwise it builds one from the
 * widget's default agent that passes the shared static filter, and returns null when no agent
 * matches.
 */
package com.tridium.pdf;

import java.util.logging.Logger;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentList;
import javax.baja.pdf.PdfOp;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.ui.BWidget;

public class PdfUtil
{

  public static BWidget getWidget(BWidget w, PdfOp op)
  {
    BWidget result;
    if (w instanceof BIPdfWidget)
      result = w;
    else
    {
      AgentList agents = w.getAgents().filter(filter);
      if (agents.size() > 0)
      {
        BIPdfWidget cW = (BIPdfWidget)agents.getDefault().getInstance();
        // The new instance fills itself from the source widget and the operation before being
        // handed back as a plain BWidget.
        cW.fromWidget(w, op);
        result = (BWidget)cW;
      }
      else
      {
        return null;
      }
    }

    return result;
  }

  static AgentFilter filter = AgentFilter.is(BIPdfWidget.TYPE);

  public static void copyFrozenProps(BWidget to, BWidget from)
  {
    Property prop;
    SlotCursor<Property> c = from.getProperties();
    while (c.next())
    {
      prop = c.property();
      if (prop.isFrozen())
      {
        // An existing property is overwritten with set, and a missing one is added under the same
        // name.
        if (null != to.get(prop.getName()))
        {
          to.set(prop.getName(), from.get(prop));
        }
        else
        {
          to.add(prop.getName(), from.get(prop));
        }
      }
    }
  }
  public final static Logger log = Logger.getLogger("pdf");
}
