package com.tridium.ccn.point;

import com.tridium.ccn.components.BCcnPointEntry;
import com.tridium.ccn.messages.CcnChangeTableNameRequest;
import com.tridium.ccn.messages.CcnResponseMessage;
import com.tridium.platCcn.CcnTableDef;

import javax.baja.nre.util.ByteArrayUtil;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/*
BCcnFidOutputProxy
Output proxy for a FID table point. Renaming the point while the station
is running writes the new name (at most 8 characters) to the matching
table instance on the device.
*/
public class BCcnFidOutputProxy extends BCcnOutputProxy
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCcnFidOutputProxy.class);

  /**
  Default constructor.
  */
  public BCcnFidOutputProxy() {}

  /**
  Constructor.
  @param pointEntry the point entry of which drives this model.
  */
  public BCcnFidOutputProxy( BCcnPointEntry pointEntry )
  {
    super( pointEntry );
    setDuplicatePointName(pointEntry.getFieldName());
  }

  public void changed(Property changedProp, Context cx) {
     super.changed(changedProp, cx);
     // Edits made while stopped, such as during loading, are not sent to the device.
     if (!isRunning())
     {
       return;
     }

     if(changedProp.getName().equalsIgnoreCase("fieldName"))
     {
       String newValue =  this.getFieldName();

       // A blank name or one not starting with a letter becomes "P"; "9abc" is sent as "P".
       if (newValue.trim().length() == 0 || !Character.isLetter(newValue.charAt(0)))
       {
         newValue = "P";
       }
      // Device names hold at most 8 characters: "SUPPLYFAN1" is sent as "SUPPLYFA".
      if (newValue.length() > 8)
      {
        newValue = newValue.substring(0,8);
      }
      // setFieldName inside writeTableName fires changed again with the same name, which is
      // re-sent once more.
      if (writeTableName(newValue))
      {
         ccnPointsLog.trace("<CcnTable: asyncPropertyChange CcnChangeTableNameRequest name commit : " + newValue);
         setDuplicatePointName(newValue);
      }

    }
 }
  /*
  Sends the new name for this point's table instance to the device and,
  on success, stores it as the field name.
  */
  public boolean writeTableName(String name)
  {
    ccnPointsLog.trace(getDebugSummaryString() + "<CcnFidOutput: writeTableName - change the 0x501 table instance name associated with this point from: " + getFieldName() + " to: " + name);
    // Uses the platform default charset, so non-ASCII names may take more than 8 bytes.
    byte[] newName = name.getBytes();
    int busNum = getCcnDevice().getBusNo();
    int localAddr = getCcnDevice().getElemNo();
    int tableType = getTable().getTableType();
    // Table instances are 1-based: field index 0 is instance 1.
    int tableInstance = getFieldIndex() + 1;
    int blockNo = 0;
    // Each value is cast to a byte, so bus, element or instance numbers above 255 wrap.
    CcnTableDef tblDef = new CcnTableDef((byte) localAddr, (byte) busNum, newName, (short) tableType, (byte) tableInstance, (byte) blockNo, (byte) 0, (byte) 0);
    CcnChangeTableNameRequest req = new CcnChangeTableNameRequest(tblDef);
    // A null response is treated as a failed change.
    CcnResponseMessage rsp = getCcnDevice().getCcnNetwork().getCcnComm().ccnAsyncRequest().sendAsyncRequest(req);
    if (rsp != null)
    {
      ccnPointsLog.trace(getDebugSummaryString() + "rsp.getResponseCommand()=" + rsp.getResponseCommand() + "rsp.getBlockLen()=" + rsp.getBlockLen());
    }
    if (rsp == null)
    {
      ccnPointsLog.error("\n****  CcnFidOutput: " + getDebugSummaryString() + "CcnChangeTableNameRequest name change failed... response: " + rsp);
      return false;
    }
    // response command 21 means the device refused the change
    else if (rsp.getResponseCommand() == 21)
    {
      ccnPointsLog.trace("\n****  CcnFidOutput: " + getDebugSummaryString() + "CcnChangeTableNameRequest name change failed... response command: " + rsp.getResponseCommand() + " len: " + rsp.getBlockLen() + " responseBuffer: " + new String(ByteArrayUtil.toHexString(rsp.getResponseBuffer().getResponseData())));
      return false;
    }

    ccnPointsLog.trace("\n****  CcnFidOutput: " + getDebugSummaryString() + "CcnChangeTableNameRequest name change successfully completed");
    // The name is stored only after the device accepts it, so a failed write keeps the user's edit
    // unsaved to the device.
    setFieldName(name);
    return true;
  }
}
