package com.tridium.ccn.messages;

import com.tridium.ccn.BCcnDevice;
import com.tridium.ccn.components.BCcnAlarmHistoryEntry;
import com.tridium.ccn.components.BCcnAlarmHistoryList;
import com.tridium.ccn.exceptions.CcnException;
import com.tridium.ccn.exceptions.CcnRuntimeException;
import com.tridium.ccn.job.BCcnAlarmHistoryJob;
import com.tridium.ccn.tables.BCcnAHTable;
import com.tridium.ccn.util.AsynchronousRequest;
import com.tridium.ccn.util.CcnAlarmUtil;
import com.tridium.ccn.util.CcnRspTableUtil;
import com.tridium.platCcn.CcnTableDef;

import java.util.Vector;

import javax.baja.log.Log;
import javax.baja.naming.SlotPath;
import javax.baja.sys.LocalizableRuntimeException;

/**
 * A CcnAlarmHistoryRequest is used to ask a CCN Device for it's alarm history.
 * The request is sent only if the device status is ok. The alarm count is read
 * first, then each alarm block is read, and the valid alarms are added to the
 * learned alarms of the alarm history table.
 */
public class CcnAlarmHistoryRequest implements AsynchronousRequest, CcnMessageConst
{
    /**
     * Constructor which stores the given member variables.
     */
    public CcnAlarmHistoryRequest(BCcnDevice ccnDevice, BCcnAHTable ahTable, BCcnAlarmHistoryJob job)
    {
        this.device = ccnDevice;
        // Bus and element are read again in execute, so the values stored here may be replaced if
        // the device is readdressed.
        busNo = device.getBusNo();
        elemNo = device.getElemNo();
        this.ccnAHTable = ahTable;
        this.job = job;
    }

    /**
     * Learns the alarm history of the device
     */
    public void execute()
    {
    	// If the device is not ok, refuse to learn
        if (!device.isDeviceStatusOk())
        {
        	// todo display error message on alarm table
            throw new LocalizableRuntimeException("ccn", "Device is out of service."
                + "Cannot discover the alarms");    //todo: translate
        }

        ccnAHTable.setLearnStatus("Polling for table header....");
        busNo = device.getBusNo();
        elemNo = device.getElemNo();
        
    	// Retrieve the alarm count
        ccnMessageLog.trace("...Getting alarm count from busNo= " + busNo + ", elemNo= " + elemNo);
    	// Returns the last block number of the alarm table, or -1 when the header could not be
    	// read or reported an error.
    	int lastAlarmBlock = getAlarmHistoryCount();
    	// zero alarms are represented by lastAlarmBlock = 2    	    	
    	int alarmCount = lastAlarmBlock - 2; 
    	
    	// Checked before the zero case because -1 would otherwise give an alarm count of -3.
    	if (lastAlarmBlock == -1)
        {
        	ccnAHTable.setLearnStatus("ERROR: Unable to determine number of alarms");
        	ccnAHTable.setAlarmCount(0);
        	BCcnAlarmHistoryList table = new BCcnAlarmHistoryList();
        	ccnAHTable.setAlarmHistoryList(table);
        	return;
        }
        
        // Block count 2 means no alarm blocks; the list is reset to empty so stale entries are not
        // shown.
        if (alarmCount == 0 )
        {
        	ccnAHTable.setLearnStatus("No alarms");
            ccnAHTable.setAlarmCount(0);
            BCcnAlarmHistoryList table = new BCcnAlarmHistoryList();
            ccnAHTable.setAlarmHistoryList(table);
        	return;
        }
        
        // initialize the alarm counter and status string
        ccnAHTable.setAlarmCount(alarmCount);
        // Alarms occupy blocks 3 onward, so alarm i is read from block i+3; e.g. a block count of
        // 5 gives 3 alarms in blocks 3, 4, 5.
        alarmVector = new Vector<BCcnAlarmHistoryEntry>();
    
        // Retrieve the alarms reported by the CCN device with this Panel address
        for (int i = 0; i < alarmCount; i++)
        {
            // Progress stays below 100 during the loop; e.g. with 4 alarms, i=2 gives (200+1)/5 =
            // 40.
            job.progress((100 * i + 1) / (alarmCount + 1));        	
        	ccnAHTable.setLearnStatus( "Learning alarm " + (i+1) + " of " + alarmCount );
        	
        	// Retrieve alarm i-th data
    		BCcnAlarmHistoryEntry newAlarm = getAlarmHistoryEntry(i+3);    // alarm history
    		// check if it is not an error/invalid object
    		if (newAlarm.getAlarmTextSummary().startsWith("error") || newAlarm.getAlarmTextSummary().endsWith("error"))
    			continue;
    			    		
    		// Add the retrieved alarm to the alarm vector
    		alarmVector.addElement(newAlarm);
        }        

        // Create the alarm history table
        if (alarmVector.size() > 0) 
        {
        	// connect the entries in the vector to the list
        	BCcnAlarmHistoryEntry[] entries = new BCcnAlarmHistoryEntry[alarmVector.size()];
        	// Entries are copied to an array only to feed the list constructor and the
        	// learned-alarm loop.
        	alarmVector.copyInto(entries);
            BCcnAlarmHistoryList	table	= new BCcnAlarmHistoryList(entries);
            ccnAHTable.setAlarmHistoryList(table);
        	
            for (int iAlarmCount = 0; iAlarmCount < entries.length; iAlarmCount++)
            	addLearnedAlarm(entries[iAlarmCount]);	    		                	    		                
                
            // The count is lowered to the number of alarms that read without error, replacing the
            // raw count set before the loop.
            ccnAHTable.setAlarmCount(alarmVector.size());
        }
        else 
        {
            BCcnAlarmHistoryList	table	= new BCcnAlarmHistoryList();
        	ccnAHTable.setAlarmHistoryList(table);
            ccnAHTable.setAlarmCount(0);
        }
    }    

    /**
     * Reads block 1 of the alarm table in order to find the alarm count.
     */
    private int getAlarmHistoryCount()
    {
    	// attempt reading block 1 to get the alarm count
    	CcnResponseMessage rsp = getBlockDataFromAlarmTable(1);
    	
    	if (rsp == null)
    	{
    		ccnAHTable.setLearnStatus("ERROR: no response to alarm count request...");
    		return -1;
    	}
    	
        // check if the response contains an error (response command 21)
        int responseCommand	= 	rsp.getResponseCommand() & 0xff;
        
        // Response command 21 signals an error; the response code then says which one.
        if (responseCommand == 21) 
        {
        	int responseCode = rsp.getResponseCode() & 0xff;
            if (responseCode == 1)
            	ccnAHTable.setLearnStatus("ERROR: command not implemented");
            else if (responseCode == 4)
            	ccnAHTable.setLearnStatus("ERROR: table does not exist");
            else if (responseCode == 10)    
            	ccnAHTable.setLearnStatus("ERROR: block not defined");
            else if (responseCode == 16)    
            	ccnAHTable.setLearnStatus("ERROR: access denied");
            else
            	ccnAHTable.setLearnStatus("ERROR: unknown error " + responseCode);
            return -1;
        }
        
        // the response is not an error, then retrieve the number of blocks 
            try
            {
                // Masked to 0..255 so a byte above 127 is not read as negative.
                return (CcnRspTableUtil.getBlockCount(rsp) & 0xff);
            }
            catch (CcnException e)
            {
            	ccnMessageLog.error("error parsing alarm history table header");
            	ccnAHTable.setLearnStatus("ERROR Learn: error in response to alarm count request...");
                return -1;
            }					
	}        
    
    /**
     * Reads one block of the alarm table in order to get an alarm history
     * message for one block alarm.
     */
    private BCcnAlarmHistoryEntry getAlarmHistoryEntry(int block)
    throws CcnRuntimeException    	    	
    {
        CcnResponseMessage rsp =
        	getBlockDataFromAlarmTable(block);
        
        // Error entries are returned instead of null so the caller's loop continues; their summary
        // starts or ends with "error" so execute skips them.
        if (rsp == null)
        {
        	ccnAHTable.setLearnStatus("ERROR Learn: no response to alarm history entry " + block);        	
        	return new BCcnAlarmHistoryEntry("error, block " + block, "no response");
        }
        
        int responseCommand	= 	rsp.getResponseCommand() & 0xff;
        
        if (responseCommand == 21) 
        {        	
            int responseCode = rsp.getResponseCode() & 0xff;
            if (responseCode == 1)
            {
            	return new BCcnAlarmHistoryEntry("error, block " + block, "command not implemented");
            }
            else if (responseCode == 4)
            {
            	return new BCcnAlarmHistoryEntry("error, block " + block, "table does not exist");
            }
            else if (responseCode == 10)    
            {
            	return new BCcnAlarmHistoryEntry("error, block " + block, "block not defined");
            }
            else if (responseCode == 16)    
            {
            	return new BCcnAlarmHistoryEntry("error, block " + block, "access denied");
            }
            else
            {
            	return new BCcnAlarmHistoryEntry("error, block " + block, "unknown error");
            }
        }
       
        // response is not an error, check for an empty message 
        if (isEmptyAlarmMsgDataArray(rsp))
        {
        	// The summary ends in "error" so execute drops this entry.
        	return new BCcnAlarmHistoryEntry("block " + block + " error", "no data");
        }
        
        // response is not an empty error, so it is a good one 
        try
        {
            boolean isDisplayMetric = 
            	device.getCcnNetwork().getDisplayMetric();

            // parse and return the ccn alarm
            return new BCcnAlarmHistoryEntry(
                	CcnAlarmUtil.getAlarmTextSummary(rsp, elemNo, busNo),
                	CcnAlarmUtil.getAlarmTextDetail(rsp, isDisplayMetric));
        }
        catch (CcnException e)
        {
        	ccnMessageLog.error("error parsing alarm history table entry");
        	String displayString = "ERROR Learn: error parsing alarm table entry";                	
        	ccnAHTable.setLearnStatus(displayString);
        	return new BCcnAlarmHistoryEntry("block " + block + " error", displayString);
        }
        
    }

    /**
     * Generic request to read data from block 'block' of the alarm table     
     */    
    private CcnResponseMessage getBlockDataFromAlarmTable(int block)
    {
        CcnTableDef tableDef;
        // Values are narrowed to the byte and short widths the table definition takes; table 67
        // instance 1 is the alarm table read here.
        tableDef = new CcnTableDef((byte)elemNo, (byte)busNo, null, (short)tableType,
                                   (byte)tableInstance, (byte)block, (byte)0, (byte)0);

        CcnReadTableRequest req = new CcnReadTableRequest(tableDef);

        // Returns null when no valid response arrived within the retries.
        return device.getCcnNetwork().getCcnComm().
                ccnAsyncRequest().sendAsyncRequest(req);        
    }        

    /**
     * Returns true if the alarm message carries no data: the text fields hold
     * only zeros or blanks and all other bytes are zero.
     */
    private boolean isEmptyAlarmMsgDataArray(CcnResponseMessage alarmMsg)
    {
      byte[] alarmMsgDataArray = alarmMsg.getData();
      int dataLength = alarmMsgDataArray.length;

      // Bytes 0..2 are not checked; text fields at 4..11, 15..22 and 44..51 may hold zero or
      // space, all other bytes must be zero.
      for (int i = 3; i < dataLength; i++)
      {
        if (4 <= i && i <= 11 || 15 <= i && i <= 22 || 44 <= i && i <= 51 )
        {
          if (alarmMsgDataArray[i]==0x00 || alarmMsgDataArray[i]==0x20)
            continue;
          else
            return false;
        }
        else
        {
          if (alarmMsgDataArray[i] == 0)
            continue;
          else
            return false;
        }
      }
      return true;
    }    
        
    /**
     * Adds the alarm to the learned alarms unless an alarm with the same
     * text summary is already there.
     */
    void addLearnedAlarm(BCcnAlarmHistoryEntry panel)
    {
    	// check if the alarm is not already present
    	boolean isAlarmLearntAlready = false;
    	BCcnAlarmHistoryEntry[] learnedAlarms = (BCcnAlarmHistoryEntry[])
    		ccnAHTable.getLearnedAlarms().getChildren(BCcnAlarmHistoryEntry.class);
    	for (int i=0; i< learnedAlarms.length;i++)
    	{
    		// Duplicates are matched on the trimmed summary ignoring case; the first alarm with a
    		// given summary wins.
    		if  (learnedAlarms[i].getAlarmTextSummary().trim().equalsIgnoreCase(panel.getAlarmTextSummary().trim()))
    		{
    			isAlarmLearntAlready = true;
    			break;
    		}
    	}
    	
    	if (!isAlarmLearntAlready)
	        ccnAHTable.getLearnedAlarms().add(SlotPath.escape(panel.getAlarm().trim()+"_"+panel.getAlarmTextSummary()), panel);
    }    

    /** The needed class attributes so the requests are sent correctly **/
    private BCcnDevice device;

    private int tableType = 67;
    private int tableInstance = 1;
    private int busNo;
    private int elemNo;
    private Vector<BCcnAlarmHistoryEntry> alarmVector;
    
    private BCcnAHTable ccnAHTable;
    private BCcnAlarmHistoryJob job;

    Log ccnMessageLog = Log.getLog("CCNMessagesLog");

}
