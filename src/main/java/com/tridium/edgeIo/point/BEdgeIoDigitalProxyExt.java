/*
 * Proxy extension for a digital EdgeIo point. It mirrors the analog one: checkUpdates in the base
 * class calls sendInit and then write, and receiveUpdate copies a reported boolean into the read
 * value. If the device reports a value other than the current valid write value, the write value
 * is sent again. There is no fault logic here.
 */
package com.tridium.edgeIo.point;

import com.tridium.edgeIo.enums.BEdgeIoModeEnum;
import com.tridium.edgeIo.messages.BEdgeIoMessageTypeEnum;
import com.tridium.edgeIo.messages.EdgeIoMessage;
import com.tridium.edgeIo.messages.InitDigital;
import com.tridium.edgeIo.messages.PointMessage;
import com.tridium.edgeIo.messages.UpdateDigital;
import com.tridium.json.JSONObject;

import javax.baja.control.BBooleanWritable;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Context;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BEdgeIoDigitalProxyExt extends BEdgeIoProxyExt
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEdgeIoDigitalProxyExt.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

    @Override
    protected void sendInit()
    {
      // The mode ordinal comes from BEdgeIoModeEnum, looked up by the point mode's tag.
      int mode = BEdgeIoModeEnum.make(getPointMode().getTag()).getOrdinal(); 
      InitDigital init = new InitDigital(getPointId(), mode);
      getEdgeIoNetwork().sendMessage(init);
    }

    @Override
    protected void sendStop()
    {
      PointMessage stop = new PointMessage(BEdgeIoMessageTypeEnum.stopDigital, getPointId());
      getEdgeIoNetwork().sendMessage(stop);
    } 
    
    @Override
    public boolean write(Context c) throws Exception
    {
      // A write goes out only for a writable, enabled point; false means nothing was sent.
      if (isWriteable() && getEnabled())
      {
        BStatusValue sv = getWriteValue();
        // A null write value is sent as false (see getValue).
        writeDigital(getValue((BStatusBoolean) sv));
        writeOk(sv);
        return true;
      }
      return false;
    }

    @Override
    public void receiveUpdate(EdgeIoMessage msg)
    {
      if (!(msg instanceof UpdateDigital))
      {
        log.severe("The message received is not UpdateDigital message");
        return;
      }
      
      // The cast assumes the parent point's read value is boolean.
      BStatusBoolean sval = (BStatusBoolean) getReadValue();
      final UpdateDigital update = (UpdateDigital) msg;
      sval.setValue(update.value);
      readOk(sval);

      // For example, if true was written and the device reports false, writeDigital(true) is sent
      // again. A failure is logged, and the read value set above stays.
      if (isWriteable() && getWriteValue().getStatus().isValid())
      {
        final boolean bv = getValue((BStatusBoolean) getWriteValue());
        if (update.value != bv)
        {
          log.info("Reported value " + update.value + " did not match written value " + bv + ". Rewrite value ");
          try {
            writeDigital(bv);
          }
          catch (Exception e)
          {
            log.severe("catch exception " + e.getMessage());
          }
        }
      }
    }
    
    @Override
    protected boolean updateDefault(JSONObject jsonObj)
    {
      // Returns true, after updating "DefaultValue", only when the parent's fallback (null as
      // false) differs from the JSON value. The cast assumes a BBooleanWritable parent.
      boolean defVal = getValue(((BBooleanWritable)getParent()).getFallback());
      boolean currDef = jsonObj.getBoolean("DefaultValue");
      if (defVal == currDef) return false;
      
      jsonObj.put("DefaultValue", defVal);
      return true;
    }

    @Override
    protected Slot getFallbackSlot()
    {
      // This is the slot that the base link check refuses as a link target.
      return BBooleanWritable.fallback;
    }

    @Override
    protected Slot getSetSlot()
    {
      return BBooleanWritable.set;
    }
    
    protected boolean getValue(BStatusBoolean sb)
    {
      // A null status reads as false.
      return sb.getStatus().isNull() ? false : sb.getValue();
    }
}
