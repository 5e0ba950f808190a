package com.tridium.obix.driver.export;

import com.tridium.obix.server.BObixOp;
import com.tridium.obix.server.BObixStatusAgent;
import com.tridium.obix.util.ObixUtils;
import com.tridium.obix.util.Obj;
import com.tridium.obix.util.WrapperException;

import javax.baja.control.BBooleanWritable;
import javax.baja.control.BControlPoint;
import javax.baja.control.BEnumWritable;
import javax.baja.control.BIWritablePoint;
import javax.baja.control.BNumericWritable;
import javax.baja.control.BStringWritable;
import javax.baja.control.enums.BPriorityLevel;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.SlotPath;
import javax.baja.nav.BINavNode;
import javax.baja.obix.io.BIObixEncodable;
import javax.baja.obix.io.BIObixInvocable;
import javax.baja.obix.io.ObixDecoder;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Knob;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BObixExport is used to export points in the station to the oBIX namespace.
 *
 */
public class BObixExport
  extends BComponent
  implements BIObixEncodable, BIObixInvocable, BIStatus
{

////////////////////////////////////////////////////////////////
// Property "point"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code point} property.
   * @see #getPoint
   * @see #setPoint
   */
  public static final Property point = newProperty(0, BOrd.NULL, null);

  /**
   * Get the {@code point} property.
   * @see #point
   */
  public BOrd getPoint() { return (BOrd)get(point); }
  
  /** Set the {@code point} property. */
  public void setPoint(BOrd v) { set(point, v, null); }

////////////////////////////////////////////////////////////////
// Property "priority"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code priority} property.
   * @see #getPriority
   * @see #setPriority
   */
  public static final Property priority = newProperty(0, BPriorityLevel.level_10, null);

  /**
   * Get the {@code priority} property.
   * @see #priority
   */
  public BPriorityLevel getPriority() { return (BPriorityLevel)get(priority); }
  
  /** Set the {@code priority} property. */
  public void setPriority(BPriorityLevel v) { set(priority, v, null); }

////////////////////////////////////////////////////////////////
// Property "facets"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code facets} property.
   * @see #getFacets
   * @see #setFacets
   */
  public static final Property facets = newProperty(0, BFacets.NULL, null);

  /**
   * Get the {@code facets} property.
   * @see #facets
   */
  public BFacets getFacets() { return (BFacets)get(facets); }
  
  /** Set the {@code facets} property. */
  public void setFacets(BFacets v) { set(facets, v, null); }

////////////////////////////////////////////////////////////////
// Property "status"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code status} property.
   * @see #getStatus
   * @see #setStatus
   */
  public static final Property status = newProperty(3, BStatus.ok, null);

  /**
   * Get the {@code status} property.
   * @see #status
   */
  public BStatus getStatus() { return (BStatus)get(status); }
  
  /** Set the {@code status} property. */
  public void setStatus(BStatus v) { set(status, v, null); }

////////////////////////////////////////////////////////////////
// Property "faultReason"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code faultReason} property.
   * @see #getFaultReason
   * @see #setFaultReason
   */
  public static final Property faultReason = newProperty(1, "", null);

  /**
   * Get the {@code faultReason} property.
   * @see #faultReason
   */
  public String getFaultReason() { return getString(faultReason); }
  
  /** Set the {@code faultReason} property. */
  public void setFaultReason(String v) { setString(faultReason, v, null); }

////////////////////////////////////////////////////////////////
// Property "writePoint"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code writePoint} property.
   * @see #getWritePoint
   * @see #setWritePoint
   */
  public static final Property writePoint = newProperty(1, new BObixOp("write", "obix:WritePointIn", "obix:Point"), null);

  /**
   * Get the {@code writePoint} property.
   * @see #writePoint
   */
  public BComponent getWritePoint() { return (BComponent)get(writePoint); }
  
  /** Set the {@code writePoint} property. */
  public void setWritePoint(BComponent v) { set(writePoint, v, null); }

////////////////////////////////////////////////////////////////
// Action "configure"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code configure} action.
   * @see #configure()
   */
  public static final Action configure = newAction(24, null);

  /** Invoke the {@code configure} action. */
  public void configure() { invoke(configure, null, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /** @return BObixExport Type */
  public Type getType() { return TYPE; }

  /** BObixExport Type instance. */
  public static final Type TYPE = Sys.loadType(BObixExport.class);   

////////////////////////////////////////////////////////////////
// BComponent
////////////////////////////////////////////////////////////////

  @Override
  public void changed(Property p, Context c)
  {
    super.changed(p, c);
    if(!isRunning()) return;

    // A Context.decoding change is skipped, so loading a saved station does not reconfigure.
    // started() configures only when "out" is missing.
    if((p == point || p == priority) && c != Context.decoding)
    {
      configure();
    }
  }

  /**
   * Builds the dynamic "out" and "feedback" slots and their links from the chosen point and
   * priority. Any failure ends with status fault and the reason in faultReason.
   */
  public void doConfigure(Context cx)
  {
    try
    {
      BStatusValue cpInVal = null;  
  
      // clean up old stuff
      Property out = getProperty(OUT);
      // The old links and slots are removed first, so the add calls below do not find "out" or
      // "feedback" already there.
      if(out != null)
      {
        // Links from "out" live on the target point, so each one is removed from that target
        // component and not from this component.
        Knob[] knobs = getKnobs(out);
        if(knobs != null)
          for(int i=0; i<knobs.length; i++)
            knobs[i].getTargetComponent().remove(knobs[i].getLink());
        remove(out, cx);
      }
  
      Property feedback = getProperty(FIN);
      if(feedback != null)
      {
        BLink[] links = getLinks(feedback);
        if(links != null)
          for(int i=0; i<links.length; i++)
            remove(links[i]);
        remove(feedback, cx);
      }
  
      // lookup control point
      BObject o = getPoint().resolve(Sys.getStation(), cx).get();
      // The point must be both a BIWritablePoint and a BControlPoint. Either one alone is a fault.
      if(!(o instanceof BIWritablePoint && o instanceof BControlPoint))
      {
        setFaultReason(getPoint().toString(cx) + " is not a writable point.");
        setStatus(BStatus.fault);
        return;
      }
  
      BControlPoint cp = (BControlPoint)o;
      // Each call drops any earlier type prefix and puts a new one in front of the op input. For a
      // boolean point, "obix:WritePointIn" becomes "/obix/def/baja:StatusBoolean obix:WritePointIn".
      String opIn = writeOp().getOpIn();
      while(opIn.startsWith("/obix/def/baja:Status") && opIn.indexOf(' ') > 0)
        opIn = opIn.substring(opIn.indexOf(' ') + 1);
      if(cp instanceof BBooleanWritable)
      {
        cpInVal = getInVal((BBooleanWritable)cp);
        writeOp().setOpIn("/obix/def/baja:StatusBoolean " + opIn);
      }
      else if(cp instanceof BNumericWritable)
      {
        cpInVal =  getInVal((BNumericWritable)cp);
        writeOp().setOpIn("/obix/def/baja:StatusNumeric " + opIn);        
      }
      else if(cp instanceof BEnumWritable)
      {
        cpInVal =  getInVal((BEnumWritable)cp);
        writeOp().setOpIn("/obix/def/baja:StatusEnum " + opIn);
      }
      else if(cp instanceof BStringWritable)
      {
        cpInVal =  getInVal((BStringWritable)cp);
        writeOp().setOpIn("/obix/def/baja:StatusString " + opIn);
      }
      else
      {
        setFaultReason("Unexpected point type: " + cp.getClass().getName());
        setStatus(BStatus.fault);
        return;
      }
      Property cpInProp = cpInVal.getPropertyInParent();
      // Only one link may feed the chosen priority input. If one is already there, this export
      // faults and adds no slots.
      if(cp.isLinkTarget(cpInProp))
      {
        setFaultReason(getPoint().toString(cx) + " is already linked in priority " + getPriority().getDisplayTag(cx));
        setStatus(BStatus.fault);
        return;
      }

      // import OUT val and link
      add(OUT, cpInVal.newCopy(true), cx);
      // "out" drives the point's input at the chosen priority, and the point's out slot feeds back
      // into "feedback".
      cp.add("obixLink?",    // OK to discard link reference
           cp.makeLink(this, getProperty(OUT), cpInProp, cx));

      // export feedback and link
      add(FIN, cpInVal.newCopy(true), cx);      
      add("obixLink?",    // OK to discard link reference
          makeLink(cp, cp.getOutProperty(), getProperty(FIN), cx));

      // setup facets
      setFacets(cp.getFacets());

      // ok
      setFaultReason("");
      setStatus(BStatus.ok);
    }
    catch(Exception x)
    {
      setFaultReason(x.toString());
      setStatus(BStatus.fault);
    }
  }

  private BStatusValue getInVal(BIWritablePoint wp)
  {
    BPriorityLevel lvl = getPriority();
    // The fallback level has no input slot of its own, so the point's fallback value is used. Any
    // writable that is not boolean, numeric or enum is cast to a string writable here.
    if(lvl == BPriorityLevel.fallback) 
    {
      if(wp instanceof BBooleanWritable) 
        return ((BBooleanWritable)wp).getFallback();
      if(wp instanceof BNumericWritable)
        return ((BNumericWritable)wp).getFallback();
      if(wp instanceof BEnumWritable)
        return ((BEnumWritable)wp).getFallback();
      else
        return ((BStringWritable)wp).getFallback();
    }
    else 
      return wp.getInStatusValue(lvl);
  }

////////////////////////////////////////////////////////////////
// BINavNode
////////////////////////////////////////////////////////////////

  /** 
   * Return facets from the facets property, or the limited range
   * editor facets for the priority slot.
   */
  public BFacets getSlotFacets(Slot slot)
  {
    // The priority editor gets a range that lists only the none level, and an editor meant to
    // exclude it.
    if(slot.equals(priority))
      return BFacets.make("range", DISALLOWED_PRIORITIES, "fieldEditor", BString.make("obixDriver:LimitedFrozenEnumFE"));
    return getFacets();
  }

  public BINavNode[] getNavChildren() { return new BINavNode[0]; }

////////////////////////////////////////////////////////////////
// BIObixEncodable
////////////////////////////////////////////////////////////////

  /** Encode to oBIX as an export point, including target and writePoint. */
  public void encode(ObixEncoder out, Context cx)
  {
    encode(out, cx, true);
  }

////////////////////////////////////////////////////////////////
// BIObixInvocable
////////////////////////////////////////////////////////////////

  public void invoke(ObixDecoder in, ObixEncoder out)
  {
    try
    {
      // set value if we have one
      BStatusValue val = (BStatusValue)get(OUT);
      in.addFacets(getFacets());
      BValue wrPtIn = in.decode();
      // A decode result of null, or a WritePointIn with no value, writes a null status into "out"
      // rather than a value.
      if(wrPtIn == null)
      {
        val.setStatus(BStatus.nullStatus);
      }
      else if (wrPtIn instanceof BComplex) 
      {
        BComplex writePointIn = (BComplex) wrPtIn;
        BValue value = writePointIn.get("value");
        if (value == null)
          val.setStatus(BStatus.nullStatus);
        else 
        {
          // Enum values are set with the typed setter, and all other values through setValueValue.
          // A null status turns into ok once a value is written.
          if (val instanceof BStatusEnum) 
            ((BStatusEnum)val).setValue((BEnum)value.newCopy(true));
          else
            val.setValueValue(value.newCopy(true));              
          if (val.getStatus().isNull())
            val.setStatus(BStatus.ok);
        }
      }
      else
      {
        // Bare double, boolean and string values clear the null status. Any other bare type clears
        // the null status without setting a value.
        val.setStatusNull(false);
        if(wrPtIn instanceof BDouble)
          val.setValueValue(wrPtIn.newCopy(true));
        else if (wrPtIn instanceof BBoolean)
          val.setValueValue(wrPtIn.newCopy(true));
        else if(wrPtIn instanceof BString)
          val.setValueValue(wrPtIn.newCopy(true));
      }
    }
    catch(Exception x)
    {
      throw new WrapperException(x);
    }

    // The invoke result is encoded with no name. Because notOp is false, it encodes "out" and
    // leaves out target and writePoint.
    out.setName(null);
    encode(out, in, false);
  }

////////////////////////////////////////////////////////////////
// BObixExport
////////////////////////////////////////////////////////////////

  /**
   * Perform any processing needed after starting.
   */
  public void started()
    throws Exception
  {
    if(getProperty(OUT) == null) configure();
  }

  /**
   * Display string value.
   */
  public String toString(Context cx)
  {
    Property toEncode = getProperty(FIN);
    // "feedback" is used only while it is a link target. Otherwise "out" is used, and with neither
    // slot the export reads "Not configured".
    if(toEncode != null) if(!isLinkTarget(toEncode)) toEncode = null;
    if(toEncode == null) toEncode = getProperty(OUT);
    if(toEncode == null) return "Not configured";
    return get(toEncode).toString(cx);
  }

  /**
   * Encode export to oBIX using given context; notOp is false when
   * encoding the result of an invoke.
   */
  private void encode(ObixEncoder out, Context cx, boolean notOp)
  {
    try
    {
      // determine feedback point name to export
      Property toEncode = getProperty(FIN);
      if(toEncode != null) if(!isLinkTarget(toEncode)) toEncode = null;
      // Op results always report "out", the value that was written. Normal reads prefer the linked
      // feedback.
      if(toEncode == null || !notOp) toEncode = getProperty(OUT);
  
      // if still null we aren't configured yet
      if(toEncode == null) return;
  
      // get value
      String href = out.getHref();
      BStatusValue val = (BStatusValue)get(toEncode);
      Obj obj = new Obj();
      obj.setName(out.getName());
      // The slot href is set first so that ObixUtils.encode can use it. The caller's href is put
      // back before the object is written.
      obj.setHref(ObixUtils.makeSlotPathUri(out, ObixUtils.concat(toPathString(), toEncode.getName())));

      // make and set decoded value
      BOrd ord = BOrd.make("slot:" + toEncode.getName());
      ObixUtils.encode(out, obj, val.getValueValue(), ord.resolve(this, cx));

      // types
      obj.setIs("obix:WritablePoint obix:Point");

      // write the obj itself
      obj.setHref(href);
      obj.setStatus(BObixStatusAgent.getStatus(val.getStatus()));
      obj.setWritable(null);
      if(val.getStatus().isNull()) obj.setNull(Boolean.TRUE);
      if(out.isRef())
      {
        obj.makeRef();
        obj.write(out, false);
      }
      else if(notOp)
      {
        // The element is opened so that the target ref and writePoint can be nested inside it.
        // endElem closes it after the saved element name is restored.
        obj.write(out, true);
        String elem = obj.getElement();
        
        // target
        BOrd ptOrd = getPoint();
        OrdQuery[] queries = ptOrd.parse();
        // A plain slot path goes into the target href as it is. Any other ord is resolved against
        // the station to reach the component's slot path.
        if (queries.length == 1 && queries[0] instanceof SlotPath) 
        {
          obj.initRef("target", ObixUtils.makeSlotPathUri(out, queries[0].getBody()));
        }
        else 
        {
          BComponent c = ptOrd.get(Sys.getStation()).asComponent();
          obj.initRef("target", ObixUtils.makeSlotPathUri(out, c.getSlotPath().getBody()));
        }

        obj.write(out, false);
  
        // writePoint
        String outN = out.getName();
        // The encoder name and href are switched for the writePoint child. Only the name is put
        // back afterwards.
        out.setName("writePoint");
        out.setHref(out.getChildHref(out.getHref(), "writePoint"));
        writeOp().encode(out, cx);
        obj.setElement(elem);
        obj.endElem(out);
        out.setName(outN);
      }
      else
      {
        obj.write(out, false);
      }
    }
    catch(Exception x)
    {
      throw new WrapperException(x);
    }
  }

  private BObixOp writeOp()
  {
    return (BObixOp)getWritePoint();
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public static final BEnumRange DISALLOWED_PRIORITIES = BEnumRange.make(new int[] {0}, new String[] {BPriorityLevel.none.getTag()});

////////////////////////////////////////////////////////////////
// Private
////////////////////////////////////////////////////////////////

  private static String OUT = "out";
  /**
   * These slot names are the dynamic slots that doConfigure adds and removes.
   */
  private static String FIN = "feedback";

}
