/*
 * Proxy extension for an analog EdgeIo point. It sends init, stop and value messages over the
 * EdgeIo network, and it folds analog updates into the parent point's read value. The base class's
 * checkUpdates calls sendInit and then write. receiveUpdate copies the reported value into the
 * read value and sends the commanded value again if the device reports a different one. In
 * voltage-input mode it also raises or clears an over-range fault, with overValueDetected carrying
 * that fault state from one update to the next.
 */
package com.tridium.edgeIo.point;

import com.tridium.edgeIo.enums.BEdgeIoModeEnum;
import com.tridium.edgeIo.messages.BEdgeIoMessageTypeEnum;
import com.tridium.edgeIo.messages.EdgeIoMessage;
import com.tridium.edgeIo.messages.InitAnalog;
import com.tridium.edgeIo.messages.PointMessage;
import com.tridium.edgeIo.messages.UpdateAnalog;
import com.tridium.json.JSONObject;

import javax.baja.control.BNumericWritable;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BFloat;
import javax.baja.sys.Context;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BEdgeIoAnalogProxyExt extends BEdgeIoProxyExt
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEdgeIoAnalogProxyExt.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

    @Override
    protected void sendInit()
    {
      // The ordinal sent to the device comes from BEdgeIoModeEnum, looked up by the mode's tag,
      // not from the dynamic enum's own ordinal.
      int mode = BEdgeIoModeEnum.make(getPointMode().getTag()).getOrdinal(); 
      InitAnalog init = new InitAnalog(getPointId(), mode);
      getEdgeIoNetwork().sendMessage(init);
    }

    @Override
    protected void sendStop()
    {
      PointMessage stop = new PointMessage(BEdgeIoMessageTypeEnum.stopAnalog, getPointId());
      getEdgeIoNetwork().sendMessage(stop);
    }
    
    @Override
    public boolean write(Context c) throws Exception
    {
      // Nothing is sent unless the parent point is writable and this extension is enabled;
      // returning false tells the caller no write happened.
      if (isWriteable() && getEnabled())
      {
        BStatusValue sv = getWriteValue();
        // A write value with null status is sent as 0 (see getValue), narrowed to float for the
        // UpdateAnalog message.
        writeAnalog((float) getValue((BStatusNumeric) sv));
        writeOk(sv);
        return true;
      }
      return false;
    }
    
    @Override
    public void receiveUpdate(EdgeIoMessage msg)
    {
      if (!(msg instanceof UpdateAnalog))
      {
        log.severe("The Message received is not UpdateAnalog message");
        return;
      }
      
      final UpdateAnalog update = (UpdateAnalog) msg;
      BStatusNumeric sval = (BStatusNumeric) getReadValue();
      sval.setValue(update.value);
      readOk(sval);

      // The write value is compared only when it has a valid status. For example, if 5.0 was
      // written and the device reports 4.8, writeAnalog(5.0) is sent again.
      if (isWriteable() && getWriteValue().getStatus().isValid()) 
      {
        final float wv = (float) getValue((BStatusNumeric) getWriteValue());
        if (!BFloat.equals(update.value, wv))
        {  
          log.info("Reported value " + update.value + " did not match written value " + wv + ". Rewrite value ");
          try 
          {
            writeAnalog(wv);
          }
          catch (Exception e)
          {
            // A failed rewrite is only logged, so the read value already set above is kept.
            log.severe("catch exception " + e.getMessage());
          }
        }
      }
      // The over-range fault applies only in voltageInput mode; other modes stop here.
      if (!getPointMode().getTag().equals(BEdgeIoModeEnum.voltageInput.getTag()))
        return;
      
      // over-range fault with hysteresis between OFF_NORMAL and RETURN_TO_NORMAL
      if (update.value >= OFF_NORMAL)
      {
        // The fault is raised once: the step is skipped if it was already detected or the status
        // is already fault. For example, 10.6 faults, 10.45 stays faulted, and 10.3 clears it.
        if (!overValueDetected && !getStatus().isFault())
        {
          setFaultCause(getLexicon().getText("inputOutOfRange"));
          // makeFault with true sets the fault bit and keeps the other bits of the current status.
          setStatus(BStatus.makeFault(getStatus(), true));
          overValueDetected = true;
        }      
      }
      else if (overValueDetected && update.value < RETURN_TO_NORMAL)
      {
        // The fault is cleared only when this class raised it, so a fault set elsewhere is left
        // alone.
        setFaultCause("");
        setStatus(BStatus.makeFault(getStatus(), false));
        overValueDetected = false;
      }        
    }
    
    boolean overValueDetected = false;
    /**
     * OFF_NORMAL and RETURN_TO_NORMAL form a 0.1 hysteresis band. This keeps a reading that hovers
     * near 10.5 from toggling the fault on every update.
     */
    private static final float OFF_NORMAL = 10.5f;
    private static final float RETURN_TO_NORMAL = 10.4f;

    @Override
    protected boolean updateDefault(JSONObject jsonObj)
    {
      // Compares the parent writable's fallback, with null taken as 0, against "DefaultValue" in
      // the JSON. The JSON is rewritten, and true returned, only when the two differ. The cast
      // assumes the parent is a BNumericWritable.
      double defVal = getValue(((BNumericWritable)getParent()).getFallback());
      double currDef = jsonObj.getDouble("DefaultValue");
      if (defVal == currDef) return false;
      
      jsonObj.put("DefaultValue", defVal);
      return true;
    }

    /**
     * This is the fallback slot that doCheckParentLink refuses as a link target.
     */
    @Override
    protected Slot getFallbackSlot()
    {
      return BNumericWritable.fallback;
    }

    /**
     * This is the set slot that doCheckParentLink refuses as a link target.
     */
    @Override
    protected Slot getSetSlot()
    {
      return BNumericWritable.set;
    }
    
    protected double getValue(BStatusNumeric sn)
    {
      // A null status maps to 0, so a null write or fallback is sent as 0.
      return sn.getStatus().isNull() ? 0 : sn.getValue();
    }

}
