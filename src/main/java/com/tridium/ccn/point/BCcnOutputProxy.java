/*
 * Adds write behaviour to a CCN proxy point. write posts the point's value as an asynchronous
 * write request on the network, and doWrite decides whether, and at which priority, to force that
 * value on the device. doWrite compares the level parsed from the written value's status text with
 * the device's current force level and with whether the parent point has links, then calls
 * writeForceValue for a level 0x07 or 0x04 force and autoValue to release a force. writeForceValue
 * and writeAutoValue each build a CcnVariableDef from the device bus and element numbers and the
 * variable number, send one request and read the acknowledge. The force level description string
 * is shared state: a successful force sets it, a successful auto clears it, and convertForceLevel
 * turns it back into a number for the next auto request.
 */
package com.tridium.ccn.point;

import com.tridium.basicdriver.BBasicNetwork;
import com.tridium.basicdriver.point.BBasicProxyExt;
import com.tridium.basicdriver.util.BasicWriteAsyncRequest;
import com.tridium.ccn.components.BCcnPointEntry;
import com.tridium.ccn.exceptions.CcnRuntimeException;
import com.tridium.ccn.messages.CcnAutoVariableRequest;
import com.tridium.ccn.messages.CcnResponseMessage;
import com.tridium.ccn.messages.CcnWriteVariableRequest;
import com.tridium.ccn.util.CcnEnumsUtil;
import com.tridium.ccn.util.CcnRspPicPocUtil;
import com.tridium.platCcn.CcnVariableDef;

import javax.baja.control.BBooleanPoint;
import javax.baja.control.BBooleanWritable;
import javax.baja.control.BNumericWritable;
import javax.baja.control.BStringWritable;
import javax.baja.control.enums.BPriorityLevel;
import javax.baja.driver.point.BReadWriteMode;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BLink;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * Implementation of an CCN output proxy point extension object.
 */
public class BCcnOutputProxy extends BCcnInputProxy
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  /** Slot for the {@code ismanualOverride} property. */
  public static final Property ismanualOverride = newProperty(4, false, null);
  
  //Accessor
	public boolean getIsmanualOverride() {
		return getBoolean(ismanualOverride);
	}

	public void setIsmanualOverride(boolean v) {
		// doWrite treats this flag as a one-shot skip: when it is true, doWrite clears it and
		// returns without any device write or base-class write.
		setBoolean(ismanualOverride, v, null);
	}


  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////
  
  /** Get the {@code Type}. */
  @Override
	public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCcnOutputProxy.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  BCcnPointEntry entry;

//////////////////////////////////////////////////////////////////
  // Constructor
  //////////////////////////////////////////////////////////////////

  /** Default constructor */
  public BCcnOutputProxy() { }
  
  public BCcnOutputProxy(BCcnPointEntry entry)
  {
    super(entry);
    // Copies the entry's discrete text offset onto this extension after the superclass has taken
    // the entry.
    setDiscreteTextOffset(entry.getDiscreteTextOffset());
  }
 
  /** Callback when the point is started */
  @Override
	public void started()
    throws Exception
  {
    super.started();

    // Facet updates run only when the superclass start left the extension running.
    if (!isRunning()) return;
    
    try
    {
    	// Only boolean parents get their facets updated, and any exception from the update is
    	// printed and swallowed so that start still completes.
    	if (this.getParent() instanceof BBooleanWritable || this.getParentPoint() instanceof BBooleanPoint)
    	{
    		updateControlPointFacets();
    	}
    }
    catch(Exception e)
    {
    	e.printStackTrace();
    }
  }

  /** Callback when the point is stopped */
  @Override
	public void stopped()
    throws Exception
  {
    super.stopped();
  }


  //////////////////////////////////////////////////////////////////
  // Point Methods
  //////////////////////////////////////////////////////////////////

  /** Write the output to the network */
	public boolean write(Context cx)
    throws Exception
  {
    // Read-only points post nothing, and the method returns false in every mode, so the result
    // never reports whether a write was queued.
    if (getMode() != BReadWriteMode.readonly)
    {
    BStatusValue out = getWriteValue();

      // log the trace
      BBasicNetwork network = (BBasicNetwork)getNetwork();
      if (network.getLog().isTraceOn()) 
        network.getLog().trace("Write <" + this + "> " + out);

      // send for delivery to network
      try 
      { 
        // Posting queues the request rather than writing here; a failure to post is reported
        // through writeFail with the lexicon text and logged with the parent's name.
        network.postWrite(new BasicWriteAsyncRequest(this, out));
      }
      catch(Exception e)
      {
        writeFail(Lexicon.make(BBasicProxyExt.class).getText("postWriteFail") + ": " + e);
        network.getLog().error("Could not post write for " + getParent().getName(), e);
      }
    }
    return false;
  }

  /** Do the write to the network. The value is a clean non-null value */
  @Override
	public void doWrite(BStatusValue out)
  {
    // check if value is actually our fallback value
    BStatus status = out.getStatus();
    
    // A status with no activeLevel facet defaults to 17. A null status at the fallback level
    // releases the device force with a command-level auto and returns before any force or base
    // write.
    BPriorityLevel priorityLevel = BPriorityLevel.make(status.geti("activeLevel", 17));
    if (priorityLevel.equals(BPriorityLevel.fallback) && status.isNull()) {
      autoValue(this, true); return;
    }    
    
    //If isManualOverride is true do nothing.
    if(getIsmanualOverride()){
      this.setIsmanualOverride(false);
      return;
    }
    
    ccnPointsLog.trace("=================doWrite START=============");
    
    //this block of code is to get force level from the passed out value.
    String strLevel = out.getStatusValue().toString();

    // now pull out the force level (text after the first @ sign)
    String subStr = strLevel.substring(strLevel.indexOf("@") + 1).trim();
    
    int fwForceLevel = 0;
    boolean isFromLink = false;
    try
    {
    	  fwForceLevel = Integer.parseInt(subStr);
    } catch(NumberFormatException e)
    {
    	fwForceLevel = 0;
    }
    
    ccnPointsLog.trace("doWrite::fwForceLevel"+fwForceLevel);
    boolean bValue = false;
    double fValue = 0;
	
    // The parent's writable kind picks how fValue is derived; any other parent type leaves it at
    // 0.
    if (this.getParentPoint() instanceof BNumericWritable)
    {
    	fValue = ((BStatusNumeric)out).getNumeric();
    }
    else if (this.getParentPoint() instanceof BBooleanWritable)
    {
    	int dataType = getPointDataType();
    	
        // A boolean parent sends 1.0 or 0.0 only when the point is discrete with data type 0x01 or
        // 0x09; otherwise fValue stays 0.0.
        if (isDiscrete() && (dataType ==  0x01 || dataType == 0x09))
        {
            bValue = ((BStatusBoolean)out).getBoolean();
            if ((bValue))
            {
            	fValue = 1.0;
            }
            else
            {
            	fValue = 0.0;
            }

        }
    }
	else if (this.getParentPoint() instanceof BStringWritable)
	{
		// The string must hold a number, and text that Float.parseFloat rejects throws
		// NumberFormatException out of doWrite before any device write.
		fValue = Float.parseFloat(((BStatusString)out).getValue());
	}

    int devForcelevel = CcnEnumsUtil.setProperForceLevelForEntry(this.getForceLevel());
    ccnPointsLog.trace("doWrite::devForcelevel"+devForcelevel);
    
    // Links on the parent point choose between the linked branch and the user-write branch below,
    // and a null array counts as no links.
    BLink[] links = getParentPoint().getLinks();
    int linkCount = (links == null ? 0 : links.length);
    
    ccnPointsLog.trace("doWrite::LinkCount"+linkCount);
     
    if (linkCount > 0)
    {
    	//the case, if output value comes from the link.

    	if (fwForceLevel != 8)
        {
        	if(links != null && links.length>0)
            	isFromLink = isFromLink(links, fwForceLevel);
            
	        // A linked value is forced at command level (0x07) only if isFromLink confirms it for
	        // this level and the device is at level 7 or 0; any other device level is left
	        // untouched and only traced.
	        if(isFromLink && (devForcelevel == 7 || devForcelevel == 0))
	        {
	          writeForceValue((float) fValue,true, out);
	        }
	        else
	        {
	        	ccnPointsLog.trace("Higher device level force is in effect");
	        }

        }
        else
        {

        	// Level 8 is written at supervisor level (0x04) without an auto, and only when the
        	// device level is 7 or lower.
        	if(fwForceLevel == 8 && devForcelevel <=7)
        	{
	        	writeForceValue((float)fValue, false, out);
        	}
        }

    }
    else
    {
    	//the case, when user writes a value on the component. 
    	if(fwForceLevel != 8 )
        {
	        // With the device at 4 or 0, a user write forces at supervisor level and then sends an
	        // auto whose level comes from convertForceLevel, which reads 4 after a successful
	        // supervisor force.
	        if(devForcelevel == 4 || devForcelevel == 0)
	        {
	        	writeForceValue((float)fValue, false, out);
	        	autoValue(this, false);
	        	ccnPointsLog.trace("if(fwForceLevel != 8) WRITE TO DEVICE, AUTO IT ");
	        }
	        else if(devForcelevel == 7 || devForcelevel == 0)
	        {
	        	writeForceValue((float)fValue, true, out);
	        	autoValue(this, true);
	        	ccnPointsLog.trace("if(fwForceLevel != 8) WRITE TO DEVICE, AUTO IT ");
	        }
        }
        else
        {
        	// Same level-8 rule as in the linked branch: a supervisor-level force with no auto.
        	if(fwForceLevel == 8 && devForcelevel <=7)
        	{
	          	writeForceValue((float)fValue, false, out);
	        	
        	}
        }
    }
       


    // Every path that reaches this point hands the value to the superclass write, whether or not a
    // device force was sent.
    ccnPointsLog.trace("============== DO WRITE STOP ========");    
    // for normal cases, let base class do actual write
    super.doWrite(out);
  }

  //Perform the auto operation in ccn box
  public void autoValue(BCcnOutputProxy proxyExt, boolean isFromCommand)
  {
	    // The table's permission check for "auto" runs before any request is built.
	    getTable().checkFullAccessPermitted("auto");
	    
		boolean success = writeAutoValue(isFromCommand, proxyExt);
		
		if (success)
		{
            ccnPointsLog.trace("doCcnCommand CMD_ID_Auto" +
                " for object" + getDebugSummaryString() + " success");
		}
		else
		{
			// A failure is only printed here; writeAutoValue has already logged the reason, and
			// the caller gets no result.
			System.out.println("auto value command failed");
		}
  }    

  
  /** Perform the actual network write */
  @Override
  public void writeForceValue(float value , boolean isFromCommand, BStatusValue out)
  {
	// Sends one force to the device and reports success through writeOk. out may be null, in which
	// case a positive acknowledge only updates the force level description.
	CcnVariableDef vDef= null;
	
    try
    {
      ccnPointsLog.trace("writeForceValue::Value"+value);
      int dataType=getPointDataType();
      vDef =  null;
      String errorMessage = null;
      int busNum = 0;
      int localAddr = 0;
      
      // An out-of-service device makes the force return silently, with no writeOk or writeFail.
      if (getTable().getCcnDevice().areYouOutOfService()) return;
      
      // The range check runs on the raw value, before the unit conversion below.
      if (!CcnRspPicPocUtil.checkRange(Float.toString(value), this))
        throw new CcnRuntimeException(6488176, getDebugSummaryString() +
          "User value " + value + " out of limits, force aborted.\n" +
          "The limits are " + getLoLimit() + " to " + getHiLimit());

      ccnPointsLog.trace("CcnOutput: writeForceValue" +
        " for object " + getDebugSummaryString() + "; the new value is " + value);
        
        busNum = getCcnDevice().getBusNo();
        localAddr = getCcnDevice().getElemNo();
        
        if(isFromCommand){
          // Both priority bytes are 0x07 for a command force and 0x04 otherwise; the description
          // set on success maps back to the same number in convertForceLevel.
          vDef = new CcnVariableDef((byte)localAddr,(byte) busNum,null, (short)getVariableNo(),(byte)0x07,(byte)0x07);	
        }
        else{
        vDef = new CcnVariableDef((byte)localAddr,(byte) busNum,null, (short)getVariableNo(),(byte)0x04,(byte)0x04);
        }
               
        String sNewValue = new String();
        // The value is turned into the device's text form using the point's config flags, the
        // network's metric setting, the display digits and the units; the branches below parse
        // that text back to a float by data type.
        sNewValue=CcnRspPicPocUtil.convertToImperial(this.getConfigFlags(),   
        		this.getCcnDevice().getCcnNetwork().getDisplayMetric(), this.getDisplayDigits(), this.getUnits(),Float.toString(value));
        
        if(dataType ==0) {
          // Type 0 text is read as binary digits, so "101" becomes 5.0.
          value = new Float((float) Integer.parseInt(sNewValue, 2));
        }
        // For these types the converted text is parsed directly, while types matched by none of
        // the branches keep the unconverted value.
        if (dataType ==0x01 || dataType ==0x02 || dataType ==0x06 ||
            dataType ==0x07 || dataType ==0x09 || dataType ==0x0A ||
            dataType ==0x11 || dataType ==0x30)
        {
          value = new Float(sNewValue);
          ccnPointsLog.trace(getDebugSummaryString()+"new value="+value);
      }
    
          // "hh:mm" is packed by dropping the colon, so "12:30" becomes 1230.0.
          if(dataType==0x0C){
              String hh=sNewValue.substring(0, sNewValue.indexOf(":"));
              String mm=sNewValue.substring(sNewValue.indexOf(":")+1);
              value = new Float(hh+mm);
          }
              
          // Two times are packed into one number: for "08:00 17:30", p1=2, p2=5 and p3=8 give
          // "08", "00", "17" and "30", which join to 8001730.0.
          if(dataType ==0x33){
              int p1=sNewValue.indexOf(":");
              int p2=sNewValue.indexOf(" ");
              int p3=sNewValue.lastIndexOf(":");

              String hh1 = sNewValue.substring(0, p1);
                          String mm1 = sNewValue.substring(p1+1, p2).trim();
                          
                          String hh2 = sNewValue.substring(p2+1, p3).trim();
                          String mm2 = sNewValue.substring(p3+1);
                          
                          value=new Float(hh1+mm1+hh2+mm2);
          }
        	CcnWriteVariableRequest req = new CcnWriteVariableRequest(vDef, value);

            CcnResponseMessage forceRsp;
            forceRsp = getCcnDevice().getCcnNetwork().getCcnComm().ccnAsyncRequest().sendAsyncRequest(req);

            if (forceRsp != null)
            {
              ccnPointsLog.trace(getDebugSummaryString()+"write variable request: " + req.toString());
              ccnPointsLog.trace(getDebugSummaryString()+"write variable response: ");
            }

            if (forceRsp != null)
            {
              ccnPointsLog.trace(getDebugSummaryString()+"force command response: getResponseCommand()=" + forceRsp.getResponseCommand());
              
              // 21 = negative acknowledge
              if (forceRsp.getResponseCommand() == 21)
              {
                // Known response codes map to fixed messages, and any other code is shown in hex,
                // so 0x12 gives "Unknown error. 0x12".
                switch (forceRsp.getResponseCode())
                {
                   case 0x01:
                      errorMessage = "Command not implemented.";
                      break;
                   case 0x05:
                      errorMessage = "Variable not found.";
                      break;
                   case 0x07:
                      errorMessage = "Insufficient priority.";
                      break;
                   case 0x08:
                      errorMessage = "Point write protected.";
                      break;
                   case 0x09:
                      errorMessage = "POC function does not exist.";
                      break;
                   case 0x10:
                      errorMessage = "Access denied.";
                      break;
                   case 0x11:
                      errorMessage = "Value was above/below protective limits.";
                      break;
                   default:
                      errorMessage = "Unknown error. 0x" +
                         Integer.toHexString(forceRsp.getResponseCode());
                      break;
                 }
              }
              // 6 = positive acknowledge
              else if (forceRsp.getResponseCommand() != 6)
                 errorMessage = "Unknown error. 0x" +
                    Integer.toHexString(forceRsp.getResponseCode());
              else if(forceRsp.getResponseCommand() == 6)
              {
              	   if (out != null) this.writeOk(out);   // the points' own force actions pass none
                   
                   //this is to update the force level
                 if(isFromCommand){
                   // These descriptions match convertForceLevel entries 7 and 4 ignoring case, so
                   // a later auto uses the level that was just forced.
                   setForceLevel("Controlling POC commands");
                 }
                 else{
                   setForceLevel("Supervisor Override");
                 }
              }
            }
            else
            {
              // A missing response triggers a table update for this proxy before the error is
              // recorded.
              getTable().updateObject(null,2,1, this);
              errorMessage = "Unknown error.";
              ccnPointsLog.trace(getDebugSummaryString()+"force command response is null");
            }

            if(errorMessage != null)
            {
              // Negative or missing acknowledges are only logged; unlike exceptions, they do not
              // call writeFail.
              ccnPointsLog.error("Force value is unsuccessful.\n" + errorMessage);
            }
    }
    catch (Exception e)
    {
    	// Any exception, including a range failure, is printed and reported as a write failure;
    	// it does not reach the caller.
    	e.printStackTrace();
    	writeFail("Force value is unsuccessful: " + e);
    }
  } 
  
  /**
   * Sends one auto request to release the force on this variable. It returns true on a positive
   * acknowledge, or on insufficient priority when no force is recorded; every other outcome is
   * logged and returns false.
   */
  public boolean writeAutoValue(boolean isCommand, BCcnOutputProxy proxyExt){
	CcnVariableDef vDef =  null;
	String errorMessage = null;
	int forceLevel;
	int busNum = getCcnDevice().getBusNo();
	int localAddr = getCcnDevice().getElemNo();
	// The auto's level is the number for the current force level description, replaced by 7 for a
	// command auto.
	forceLevel=convertForceLevel();
	
		if(isCommand){
			forceLevel = 7;
			vDef = new CcnVariableDef((byte)localAddr,(byte) busNum,null, (short)getVariableNo(),(byte)forceLevel,(byte)forceLevel);
		}
		else{
			vDef = new CcnVariableDef((byte)localAddr,(byte) busNum,null, (short)getVariableNo(),(byte)forceLevel,(byte)forceLevel);
			
		}
		
		CcnAutoVariableRequest req = new CcnAutoVariableRequest(vDef);
		CcnResponseMessage autoRsp;
		autoRsp = getCcnDevice().getCcnNetwork().getCcnComm().ccnAsyncRequest().sendAsyncRequest(req);
		if (autoRsp != null)
		{
			// 21 = negative acknowledge, 6 = positive acknowledge
			if (autoRsp.getResponseCommand() == 21)
				switch (autoRsp.getResponseCode())
			{
				case 0x01:
					errorMessage= "Command not implemented.";
					break;
				case 0x05:
					errorMessage= "Variable not found.";
					break;
				case 0x07:
					// Insufficient priority is ignored when no force is recorded (level 0), so
					// releasing an unforced point still returns true.
					if(convertForceLevel()!= 0x0) {
						errorMessage="Higher output precedence in effect.";
					}
					break;
				case 0x09:
					errorMessage= "POC function does not exist.";
					break;
				default:
					errorMessage= "Unknown error.";
					break;
			}
			else if (autoRsp.getResponseCommand() != 6)
				errorMessage= "Unknown error.";
			else if (autoRsp.getResponseCommand() == 6) {
				ccnPointsLog.trace("updateObject is gng to invoke in autoValue");
				// Clearing the description makes convertForceLevel report 0 afterwards.
				setForceLevel("");
			}
		}
		else
			errorMessage= "Unknown error.";
		
		if (errorMessage!= null)
		{
			ccnPointsLog.error("Auto variable " + getFieldName() + "(" + getVariableNo() + ") " + "is unsuccessful.\n" +errorMessage);
			return false;
		}
		return true;
  }
  
  /**
   * Maps the stored force level description to its number. The empty string gives 0 and the listed
   * names match ignoring case, so "Supervisor Override" gives 4; any unrecognised text also gives
   * 0.
   */
  public int convertForceLevel(){
	  int forceLevel=0;
		 String forceDes=this.getForceLevel();
		 ccnPointsLog.trace("ForceDescriprion is>>>>"+forceDes);
	      if( forceDes.equals(""))forceLevel=0;
		  else if(forceDes.equalsIgnoreCase("Service tool override"))  forceLevel=1;
		  else if(forceDes.equalsIgnoreCase("Internal safety override"))  forceLevel=2;
		  else if(forceDes.equalsIgnoreCase("Service tool command ON"))  forceLevel=3;
		  else if(forceDes.equalsIgnoreCase("Supervisor override"))  forceLevel=4;
		  else if(forceDes.equalsIgnoreCase("Offsite monitoring override"))  forceLevel=5;
		  else if(forceDes.equalsIgnoreCase("Minimum OFF or ON time command rejection"))  forceLevel=6;
		  else if(forceDes.equalsIgnoreCase("Controlling POC commands"))  forceLevel=7;
		  else if(forceDes.equalsIgnoreCase("BEST command"))  forceLevel=8;
		  else if(forceDes.equalsIgnoreCase("Temperature override"))  forceLevel=9;
		  else if(forceDes.equalsIgnoreCase("Loadshed"))  forceLevel=10;
		  else if(forceDes.equalsIgnoreCase("spare"))  forceLevel=11;
	  return forceLevel;
  }

}
