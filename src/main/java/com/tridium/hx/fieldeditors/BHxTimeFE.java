/*
 * Reuses the absolute-time editor for a time-of-day value. Each call wraps its op in a derived op
 * whose value is today's date at the given time, with the date part hidden. write and update
 * render through that op, and save converts the parent's BAbsTime result back to a BTime, dropping
 * the date.
 */
package com.tridium.hx.fieldeditors;

import javax.baja.hx.HxOp;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BHxTimeFE extends BHxAbsTimeFE
{
//////////////////////////////////////////////////////////////////////////
// Factory
//////////////////////////////////////////////////////////////////////////

  public static final BHxTimeFE INSTANCE = new BHxTimeFE();

  protected BHxTimeFE() {}

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxTimeFE.class);

//////////////////////////////////////////////////////////////////////////
// Rendering
//////////////////////////////////////////////////////////////////////////

  public void write(HxOp op) throws Exception
  {
    super.write(makeTimeOp(op));
  }

//////////////////////////////////////////////////////////////////////////
// Loading
//////////////////////////////////////////////////////////////////////////

  public BObject save(HxOp op) throws Exception
  {
    return BTime.make((BAbsTime)super.save(makeTimeOp(op)));
  }

  public void update(HxOp op) throws Exception
  {
    super.update(makeTimeOp(op));
  }

//////////////////////////////////////////////////////////////////////////
// Utils
//////////////////////////////////////////////////////////////////////////

  private HxOp makeTimeOp(HxOp op)
  {
    // showSeconds is true unless the op's facets override it.
    BBoolean showSeconds = BBoolean.TRUE;
    if(op.getFacets() != null)
    {
      BBoolean opShowSeconds = (BBoolean)(op.getFacets().getFacet("showSeconds"));
      if(opShowSeconds!=null)
      {
        showSeconds = opShowSeconds;
      }
    }
    // Clock.time() only supplies a date to pair with the time. make scopes the derived op under
    // time, so write, update and save all address the same field names. The read-only state is
    // copied from the original op.
    HxOp newOp = op.make("time", new OrdTarget(op, BAbsTime.make(Clock.time(), (BTime)op.get())));
    newOp.setReadonly(!op.canWrite());
    newOp = newOp.mergeFacets(BFacets.make("showDate", BBoolean.FALSE, "showSeconds", showSeconds));
    return newOp;
  }
}
