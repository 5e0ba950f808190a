/*
 * Links a Niagara control point to one property of a component on an ACE device, addressed by
 * compId and propId. On start it reads the value asynchronously on the network thread. For
 * writable points it also seeds writeValue from that read and marks the device component's
 * property readonly, and stopping clears the flag again. Reads pass through AceUtil.readProps and
 * receiveUpdate, which converts the primitive with a ProxyUtil chosen lazily from the parent
 * point's out type. Writes go the other way, through getPrimitiveValue to the device's write
 * worker. Action slots skip reading and change-of-value registration and are driven only through
 * invokeProxyAction.
 */
package com.tridium.ace.point;

import com.tridium.ace.BAceDevice;
import com.tridium.ace.BAceNetwork;
import com.tridium.ace.component.AceUtil;
import com.tridium.ace.component.BAceComponent;
import com.tridium.ace.datatypes.BAcePrimitive;
import com.tridium.ace.datatypes.InvalidTypeException;
import com.tridium.ace.enums.BAcePrimitiveTypeEnum;
import com.tridium.ace.enums.BAceSlotTypeEnum;
import com.tridium.ace.message.AceInvoke;
import com.tridium.ace.message.AceMessage;
import com.tridium.ace.message.AceObjPropValue;
import com.tridium.driver.util.DrUtil;
import com.tridium.ndriver.util.SfUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.driver.point.BProxyExt;
import javax.baja.driver.point.BReadWriteMode;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.ICoalesceable;

/**
 * AceProxyExt is the proxy extension for ACE proxy points.
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(name="faultCause", type="String", defaultValue="", flags=3,
          facets=@Facet("SfUtil.incl()"), override=true),
  @NiagaraProperty(name="compName", type="String", defaultValue="", facets=@Facet("SfUtil.incl()")),
  @NiagaraProperty(name="propName", type="String", defaultValue="", facets=@Facet("SfUtil.incl()")),
  @NiagaraProperty(name="compId", type="int", defaultValue="0",
    facets=@Facet("SfUtil.incl(SfUtil.MGR_UNSEEN)")),
  @NiagaraProperty(name="propId", type="int", defaultValue="0",
    facets=@Facet("SfUtil.incl(SfUtil.MGR_UNSEEN)")),
  @NiagaraProperty(name="dataType", type="BAcePrimitiveTypeEnum", defaultValue="BAcePrimitiveTypeEnum.DEFAULT",
    facets=@Facet("SfUtil.incl(SfUtil.MGR_UNSEEN)")),
  @NiagaraProperty(name="slotType", type="BAceSlotTypeEnum", defaultValue="BAceSlotTypeEnum.DEFAULT",
    facets=@Facet("SfUtil.incl(SfUtil.MGR_UNSEEN)")),
  @NiagaraProperty(name="readValue", type="BStatusValue", defaultValue="new BStatusNumeric()", flags=3,
          override=true),
  @NiagaraProperty(name="writeValue", type="BStatusValue", defaultValue="new BStatusNumeric()", flags=3,
          override=true)
})
public class BAceProxyExt
    extends BProxyExt
    implements ICoalesceable
{
  /////////////////////////////////////////////////////////////////
  // Properties
  /////////////////////////////////////////////////////////////////

  public static final Property faultCause = newProperty(3, "", 
                                                        SfUtil.incl());

  public static final Property compName = newProperty(0, "", 
                                                      SfUtil.incl());
  public String getCompName() { return getString(compName); }
  public void setCompName(String v) { setString(compName, v, null); }

  public static final Property propName = newProperty(0, "", 
                                                      SfUtil.incl());
  public String getPropName() { return getString(propName); }
  public void setPropName(String v) { setString(propName, v, null); }

  // Together with propId this addresses the device property used by every read, write, invoke and
  // coalesce key, and a change while running triggers proxyChanged on the device extension.
  public static final Property compId = newProperty(0, 0,
                                                    SfUtil.incl("un"));
  public int getCompId() { return getInt(compId); }
  public void setCompId(int v) { setInt(compId, v, null); }

  public static final Property propId = newProperty(0, 0,
                                                    SfUtil.incl("un"));
  public int getPropId() { return getInt(propId); }
  public void setPropId(int v) { setInt(propId, v, null); }

  // The ordinal of this enum selects the BAcePrimitive factory in getPrimitiveValue and the
  // accessor in each ProxyUtil.getStatusValue, and its isStatus() decides whether the device's
  // status is kept or replaced by ok.
  public static final Property dataType = newProperty(0,
                                                      BAcePrimitiveTypeEnum.DEFAULT, 
                                                      SfUtil.incl("un"));
  public BAcePrimitiveTypeEnum getDataType() { return (BAcePrimitiveTypeEnum)get(dataType); }
  public void setDataType(BAcePrimitiveTypeEnum v) { set(dataType, v, null); }

  // When isAction() is true the extension never reads or registers for change-of-value updates,
  // write() refuses, and only invokeProxyAction does any work.
  public static final Property slotType = newProperty(0, BAceSlotTypeEnum.DEFAULT,
                                                      SfUtil.incl("un"));
  public BAceSlotTypeEnum getSlotType() { return (BAceSlotTypeEnum)get(slotType); }
  public void setSlotType(BAceSlotTypeEnum v) { set(slotType, v, null); }

  public static final Property readValue = newProperty(3, new BStatusNumeric(), null);

  // NumericUtil, BooleanUtil and EnumUtil cast this to BStatusNumeric, BStatusBoolean or
  // BStatusEnum respectively, so its runtime type has to match the parent point's out type.
  public static final Property writeValue = newProperty(3, new BStatusNumeric(), null);

  /////////////////////////////////////////////////////////////////
  // BObject
  /////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAceProxyExt.class);

  // The network's postAsync queue is where read() and started() run their device reads, off the
  // calling thread.
  public final BAceNetwork ace() { return (BAceNetwork)getNetwork(); }
  
  // Walks up the parent chain to the nearest BAceDevice, which supplies the comm stack, address,
  // component table, write worker and change-of-value registry used throughout this class.
  public final BAceDevice dev() { return (BAceDevice)DrUtil.getParent(this, BAceDevice.TYPE); }
  
  public final BAcePointDeviceExt getAcePointDeviceExt() { return (BAcePointDeviceExt)getDeviceExt(); }

  /**
   * Action points are marked with a null boolean value. Other points notify the
   * device extension and read their value asynchronously on the network thread.
   */
  public void started()
    throws Exception
  {
    super.started();
    // Action slots return here, so they never reach proxyChanged or a device read.
    if (getSlotType().isAction())
    {
      readOk(new BStatusBoolean(false, BStatus.nullStatus));
      return;
    }
    getAcePointDeviceExt().proxyChanged();

    // Posting the read lets started() return without waiting on device I/O.
    ace().postAsync(new Runnable()
    {
      public void run() { extStarted(); }
    });
  }

  private void extStarted()
  {
    // doRead has already applied readOk or readFail, and it returns null when the read failed.
    BStatusValue sv = doRead();
    if (getMode().isWrite())
    {
      if (sv != null)
      {
        // For writable points the value just read becomes the initial writeValue, so
        // getPrimitiveValue starts from the device's current value; after a failed read writeValue
        // is left as it was.
        setWriteValue(sv);
      }
      // The device component's property stays readonly while a writable point is running, and
      // stopped() clears the flag.
      setCompPropReadonly(true);
    }
  }

  public void stopped()
    throws Exception
  {
    if (!getSlotType().isAction())
    {
      getAcePointDeviceExt().proxyChanged();
    }
    // Both clean-up steps happen before super.stopped(), mirroring the order in started() where
    // they follow super.started().
    if (getMode().isWrite())
    {
      setCompPropReadonly(false);
    }
    super.stopped();
  }

  private void setCompPropReadonly(boolean readonly)
  {
    // If the device has no component for compId, the lookup gives null and the readonly flag is
    // left untouched.
    BAceComponent comp = dev().getComponent(getCompId());
    if (comp != null)
    {
      comp.setReadonly(getPropId(), readonly);
    }
  }

  /**
   * Notifies the device extension when the component or property id changes,
   * and re-reads the value when the status becomes stale.
   */
  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);

    // if point not running, then don't do any of this stuff
    if (!isRunning()) return;

    // notify the device ext on a change to compId, propId
    if (p.equals(compId) || p.equals(propId))
    {
      getAcePointDeviceExt().proxyChanged();
    }

    if (p.equals(status) && getStatus().isStale())
      read();
  }

  public void setStale(boolean stale, Context cx)
  {
    super.setStale(stale, cx);
    // Only a transition to stale queues a read; clearing staleness adds nothing beyond the base
    // behaviour.
    if (stale) read();
  }

  /////////////////////////////////////////////////////////////////
  // Mgmt
  /////////////////////////////////////////////////////////////////

  public void read()
  {
    // Every read is posted to the network's async queue, so callers on any thread return at once
    // and results arrive later through readOk or readFail.
    ace().postAsync(new Runnable()
    { public void run() { doRead(); } });
  }

  /**
   * Reads the property from the device; calls readOk() or readFail().
   */
  private BStatusValue doRead()
  {
    try
    {
      // Only the first entry of the returned array is used; an empty array throws an index
      // exception, which the catch below turns into readFail.
      AceObjPropValue[] opvs = AceUtil.readProps(dev().comm(), dev().getAddress(), getCompId(), getPropId());
      return receiveUpdate(opvs[0].primVal);
    }
    catch(Exception e)
    {
      // Conversion errors are handled inside receiveUpdate, so this catch reports failures of the
      // device request itself.
      readFail(e.getMessage());
    }
    return null;
  } // doRead()


  public boolean write(Context cx)
    throws Exception
  {
    // Returns false without sending for action slots, down or disabled points, an invalid device
    // status or a non-writable parent point.
    if (getSlotType().isAction()) return false;
    BStatus st = getStatus();
    if (st.isDown() || st.isDisabled() || !dev().getStatus().isValid() ||
      !getParentPoint().isWritablePoint())
    {
      return false;
    }
    
    BAcePrimitive pv = getPrimitiveValue(getDataType());
    // The converted value is handed to the device's write worker along with this extension, and
    // true is returned once it has been handed off.
    dev().getWriteWorker().write(getCompId(), getPropId(), pv, this);

    return true;
  }


  // Sends a parameterless AceInvoke for compId and propId to the device address; false covers both
  // the refused cases and a response that is not an error.
  public boolean invokeProxyAction()
    throws Exception
  {
    if (!getSlotType().isAction()) return false;
    BStatus st = getStatus();
    if (st.isDown() || st.isDisabled() || !dev().getStatus().isValid())
    {
      return false;
    }

    AceInvoke msg = AceInvoke.make(getCompId(), getPropId());
    msg.setAddress(dev().getAddress());
    AceMessage resp = (AceMessage) dev().comm().sendRequest(msg);
    // Return true if we got an AceError response
    return resp.isError();
  }


  public boolean invokeProxyAction(BStatusValue parameter)
    throws Exception
  {
    if (!getSlotType().isAction()) return false;
    BStatus st = getStatus();
    if (st.isDown() || st.isDisabled() || !dev().getStatus().isValid())
    {
      return false;
    }

    // The action's BStatusBoolean or BStatusNumeric parameter is packed by BAcePrimitive.make
    // according to dataType before the same invoke request is sent.
    BAcePrimitive pv = BAcePrimitive.make(getDataType(), parameter);
    AceInvoke msg = AceInvoke.make(getCompId(), getPropId(), pv);
    msg.setAddress(dev().getAddress());
    AceMessage resp = (AceMessage) dev().comm().sendRequest(msg);
    // Return true if we got an AceError response
    return resp.isError();
  }


  /**
   * Converts a value received from the device into a status value and
   * calls readOk(), or readFail() on error.
   */
  public BStatusValue receiveUpdate(BAcePrimitive val)
  {
    try
    {
      // The ProxyUtil chosen from the parent's out type does the conversion; an unsupported
      // dataType ordinal throws InvalidTypeException, which is logged, reported through readFail
      // and answered with null.
      BStatusValue sv = getProxyUtil().getStatusValue(val);
      readOk(sv);
      return sv;
    }
    catch(Exception e)
    {
      LOG.log(Level.SEVERE, "Error in AceNumericProxyExt: ", e);
      readFail(e.getMessage());
    }
    return null;
  } // receiveUpdate()


  // Builds the outgoing primitive from writeValue, where the dataType ordinal picks the factory
  // and the ProxyUtil supplies the value in the Java type it needs. For example, a BooleanUtil
  // with writeValue true and ordinal 3 gives makeU16(1). Ordinals 8 to 11 also copy writeValue's
  // status, and unknown ordinals log and return null.
  @SuppressWarnings({"MagicConstant", "deprecation"})
  BAcePrimitive getPrimitiveValue(BAcePrimitiveTypeEnum dataType)
  {
    // guards against a missing proxy util
    ProxyUtil pu = getProxyUtil();
    if (pu == null)
    {
      return null;
    }

    switch(dataType.getOrdinal())
    {
      case 0 :
        return BAcePrimitive.makeNull();

      case 1 :
        return BAcePrimitive.makeBoolean(pu.getBool());

      case 2 :
        return BAcePrimitive.makeU8(pu.getInt());

      case 3 :
        return BAcePrimitive.makeU16(pu.getInt());

      case 4 :
        return BAcePrimitive.makeS32(pu.getInt());

      case 5 :
        return BAcePrimitive.makeS64(pu.getLong());

      case 6 :
        return BAcePrimitive.makeF32(pu.getFloat());

      case 7 :
        return BAcePrimitive.makeF64(pu.getDouble());

      case 8 :
        return BAcePrimitive.makeStatusBool(
          new BStatusBoolean(pu.getBool(), getWriteValue().getStatus()));

      case 9 :
        return BAcePrimitive.makeStatusInt(
          getWriteValue().getStatus(),
          pu.getLong());
      // Ordinals 10 and 11 are both sent as a status double.
      case 10 :
      case 11 :
        return BAcePrimitive.makeStatusDouble(
          new BStatusNumeric(pu.getDouble(), getWriteValue().getStatus()));
      default :
        LOG.severe("Invalid primitive type in AceNumericProxyExt: " + dataType);
        return null;
    }
  } // getPrimitiveValue()


  /////////////////////////////////////////////////////////////////
  // Methods
  /////////////////////////////////////////////////////////////////

  /**
   * Executes a writable point, or reads a read-only point; errors are ignored.
   */
  public void forceUpdate()
  {
    try
    {
      if (getParentPoint().isWritablePoint())
      {
        // Writable points run the base writable-action hook and then re-execute the parent point,
        // which leads back to write().
        writablePointActionInvoked();
        getParentPoint().doExecute();
      }
      else
      {
        // Unlike read(), this reads synchronously on the calling thread.
        doRead();
      }
    }
    catch(Exception e)
    {
    }
  }

  public BReadWriteMode getMode()
  {
    // The mode follows only the parent point's writability; extStarted and stopped use it to
    // decide whether to seed writeValue and toggle the readonly flag.
    return getParentPoint().isWritablePoint() ? BReadWriteMode.writeonly : BReadWriteMode.readonly;
  }

  public Type getDeviceExtType() { return BAcePointDeviceExt.TYPE; }
  
  public boolean isBoolean()
  {
    // These type checks look at the runtime class of the parent point's out value; getProxyUtil
    // consults isBoolean and isEnum.
    return getParentPoint().getOutStatusValue() instanceof BStatusBoolean;
  }
  public boolean isNumeric()
  {
    return getParentPoint().getOutStatusValue() instanceof BStatusNumeric;
  }
  public boolean isString()
  {
    return getParentPoint().getOutStatusValue() instanceof BStatusString;
  }
  public boolean isEnum()
  {
    return getParentPoint().getOutStatusValue() instanceof BStatusEnum;
  }


  public void readSubscribed(Context cx)
    throws Exception
  {
    if (getSlotType().isAction()) return;
    // Registration with the device's change-of-value registry happens only inside a running
    // station process, and never for action slots.
    if (Sys.isStation())
    {
      dev().covReg().add(this);
    }
  }

  
  public void readUnsubscribed(Context cx)
    throws Exception
  {
    if (getSlotType().isAction()) return;
    if (Sys.isStation())
    {
      // Once the station has stopped running, deregistration is skipped.
      if (!Sys.getStation().isRunning()) return;
      dev().covReg().delete(this);
    }
  }
  
  
  /**
   * Re-registers this point for change-of-value updates if its parent point
   * is subscribed.
   */
  void reassertCov()
  {
    if (getSlotType().isAction()) return;
    // Points whose parent is not subscribed are left unregistered.
    if (getParentPoint().isSubscribed())
    {
      dev().covReg().add(this);
    }
  }
  

  ProxyUtil getProxyUtil()
  {
    // The helper is chosen once and cached in proxyUtil: BStatusBoolean gives BooleanUtil,
    // BStatusEnum gives EnumUtil, and anything else gives NumericUtil. This class never resets the
    // cache, so the first choice persists.
    if (proxyUtil != null) return proxyUtil;
    if (isBoolean())
    {
      proxyUtil = new BooleanUtil();
    }
    else if (isEnum())
    {
      proxyUtil = new EnumUtil();
    }
    else
    {
      proxyUtil = new NumericUtil();
    }
    return proxyUtil;
  }

  ProxyUtil proxyUtil = null;

  // Converts in both directions for one kind of point: getStatusValue turns a received primitive
  // into the point's status value using dataType, and the five getters read writeValue in the Java
  // type the outgoing primitive needs.
  abstract class ProxyUtil
  {
    abstract BStatusValue getStatusValue(BAcePrimitive val) throws InvalidTypeException;
    abstract boolean getBool();
    abstract int getInt();
    abstract long getLong();
    abstract float getFloat();
    abstract double getDouble();
  }

  class NumericUtil
    extends ProxyUtil
  {
    @SuppressWarnings({"MagicConstant", "deprecation", "ConstantConditions"})
    public BStatusValue getStatusValue(BAcePrimitive val) throws InvalidTypeException
    {
      BAcePrimitiveTypeEnum typ = getDataType();
      // Only status data types keep the status sent by the device; the others report ok.
      BStatus st = typ.isStatus() ? val.getStatus() : BStatus.ok;
      double d;
      // Every supported ordinal is widened to a double, so a boolean true becomes 1.0; ordinal 0
      // has no case and throws.
      switch(typ.getOrdinal())
      {
        case 1 :
        case 8 :
          d = val.getBoolean() ? 1d : 0d;
          break;
        case 2 :
        case 3 :
        case 4 :
        case 9 :
          d = val.getInt();
          break;
        case 5 :
          d = val.getLong();
          break;
        case 6 :
        case 10 :
          d = val.getFloat();
          break;
        case 7 :
        case 11 :
          d = val.getDouble();
          break;
        default :
          LOG.severe("Invalid primitive type in AceNumericProxyExt: " + typ);
          throw new InvalidTypeException(typ.getTag());
      }
      return new BStatusNumeric(d, st);
    } // getStatusValue()

    boolean getBool()
    {
      // Any nonzero value, including NaN, counts as true.
      return getDouble() != 0d;
    }

    int getInt()
    {
      // The cast truncates toward zero, so writeValue 2.9 goes out as 2, and values beyond int
      // range clamp to Integer.MIN_VALUE or MAX_VALUE.
      return (int)getDouble();
    }

    long getLong()
    {
      return (long)getDouble();
    }

    float getFloat()
    {
      return (float)getDouble();
    }

    double getDouble()
    {
      return ((BStatusNumeric)getWriteValue()).getValue();
    }
  }


  class BooleanUtil
    extends ProxyUtil
  {

    BStatusValue getStatusValue(BAcePrimitive val) throws InvalidTypeException
    {
      BAcePrimitiveTypeEnum typ = getDataType();
      BStatus st = typ.isStatus() ? val.getStatus() : BStatus.ok;
      boolean b = false;

      // Numeric primitives count as true when nonzero, so a float of 0.5 gives true; ordinal 0
      // throws.
      switch(typ.getOrdinal())
      {
        case 1 :
        case 8 :
          b = val.getBoolean();
          break;
        case 2 :
        case 3 :
        case 4 :
        case 9 :
          b = val.getInt() != 0;
          break;
        case 5 :
          b = val.getLong() != 0;
          break;
        case 6 :
        case 10 :
          b = val.getFloat() != 0.0f;
          break;
        case 7 :
        case 11 :
          b = val.getDouble() != 0.0d;
          break;
        default :
          LOG.severe("Invalid primitive type in AceBooleanProxyExt: " + typ);
          throw new InvalidTypeException(typ.getTag());
      }

      return new BStatusBoolean(b, st);
    } // getStatusValue()

    boolean getBool()
    {
      // The numeric getters below derive 1 or 0 from this value.
      return ((BStatusBoolean)getWriteValue()).getValue();
    }

    int getInt()
    {
      return getBool() ? 1 : 0;
    }

    long getLong()
    {
      return getInt();
    }

    float getFloat()
    {
      return getInt();
    }

    double getDouble()
    {
      return getInt();
    }

  } // class BooleanUtil
  
  class EnumUtil
    extends ProxyUtil
  {

    BStatusValue getStatusValue(BAcePrimitive val) throws InvalidTypeException
    {
      BAcePrimitiveTypeEnum typ = getDataType();
      BStatus st = typ.isStatus() ? val.getStatus() : BStatus.ok;
      int n;

      // Ordinals 0, 1 and 8 have no case and throw. Fractional values truncate, so 2.7 selects
      // ordinal 2, and a long keeps only its low 32 bits.
      switch(typ.getOrdinal())
      {
        case 2 :
        case 3 :
        case 4 :
        case 9 :
          n = val.getInt();
          break;
        case 5 :
          n = (int)val.getLong();
          break;
        case 6 :
        case 10 :
          n = (int)val.getFloat();
          break;
        case 7 :
        case 11 :
          n = (int)val.getDouble();
          break;
        default :
          LOG.severe("Invalid primitive type in AceNumericProxyExt: " + typ);
          throw new InvalidTypeException(typ.getTag());
      }
      // The device facets must hold a BEnumRange under "range"; the ordinal is paired with that
      // range to form the dynamic enum.
      BEnumRange er = (BEnumRange)getDeviceFacets().getFacet("range");
      return new BStatusEnum(BDynamicEnum.make(n, er), st);
    } // getStatusValue()

    boolean getBool()
    {
      return getInt() != 0;
    }

    int getInt()
    {
      // The other getters widen this enum ordinal.
      return ((BStatusEnum)getWriteValue()).getValue().getOrdinal();
    }

    long getLong()
    {
      return getInt();
    }

    float getFloat()
    {
      return getInt();
    }

    double getDouble()
    {
      return getInt();
    }

  } // class EnumUtil
  
  
  public Object getCoalesceKey()
  {
    // propId is shifted left by 13 bits and compId added, so propId 2 and compId 5 give 2*8192+5 =
    // 16389, and extensions with the same pair produce equal keys.
    return new Integer((getPropId() << 13) + getCompId());
  }
  

  public ICoalesceable coalesce(ICoalesceable c)
  {
    // The supplied entry c is kept as the merged result, and nothing from this one is carried
    // over.
    return c;
  }

  private long subscribeTime;

  static Logger LOG = Logger.getLogger("AceNetwork");
  static Logger COV_LOG = BAceNetwork.COV_LOG;
}
