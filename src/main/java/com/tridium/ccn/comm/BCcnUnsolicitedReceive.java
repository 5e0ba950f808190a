/*
 * Receives unsolicited CCN messages, handles alarms and broadcast time requests, and ignores all
 * other messages. The native driver calls unsolicitedMessageReceived, which wraps the message for
 * receiveMessage. processUnsolicitedMessage then requires a healthy network, logs an address
 * conflict when the sender uses this station's bus and address, and picks a handler by command.
 * Alarms are shifted into the alarm history layout and passed to the matching child BCcnDevice, or
 * raised on the network when no device matches. Exceptions are printed, not rethrown.
 */
package com.tridium.ccn.comm;

import com.tridium.basicdriver.message.ReceivedMessage;
import com.tridium.basicdriver.util.BBasicUnsolicitedReceive;
import com.tridium.ccn.BCcnDevice;
import com.tridium.ccn.BCcnNetwork;
import com.tridium.ccn.exceptions.CcnException;
import com.tridium.ccn.messages.CcnAsyncRequest;
import com.tridium.ccn.messages.CcnBroadcastDateTimeRequest;
import com.tridium.ccn.messages.CcnMessageConst;
import com.tridium.ccn.util.CcnAlarmUtil;
import com.tridium.ccn.util.CcnRspDTUtil;
import com.tridium.ccn.util.CcnUtil;
import com.tridium.platCcn.CcnUnsolMsgListener;
import com.tridium.platCcn.CcnUnsolicitedMsg;

import javax.baja.log.Log;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BCcnUnsolicitedReceive 
   extends BBasicUnsolicitedReceive 
   implements CcnMessageConst, CcnUnsolMsgListener
{
   public Type getType() { return TYPE; }
   public final static Type TYPE = Sys.loadType(BCcnUnsolicitedReceive.class);   
   
   /**
    * Set by the one-argument constructor, or lazily from the parent by getNetwork.
    */
   BCcnNetwork ccnNetwork;
   
   public BCcnUnsolicitedReceive()
   {
   }
   
   public BCcnUnsolicitedReceive(BCcnNetwork network)
   {
      ccnNetwork = network;
   }

   /**
    * With the no-argument constructor the parent must be a BCcnNetwork, or the cast throws
    * ClassCastException.
    */
   public BCcnNetwork getNetwork()
   {
      if (ccnNetwork == null)
         ccnNetwork = (BCcnNetwork) getParent();
            
      return ccnNetwork;
   }

   /**
    * Public entry point to the protected processUnsolicitedMessage.
    */
   public void callProcessUnsolicitedMessage(ReceivedMessage unsolicitedMsg)
   {
      processUnsolicitedMessage(unsolicitedMsg);
   }
   
   /**
    * Handles an unsolicited message: alarm messages and broadcast time
    * requests are processed, all other messages are ignored.
    *   
    * @param unsolicitedMsg
    */
   protected void processUnsolicitedMessage(
            ReceivedMessage unsolicitedMsg)
   {
      try
      {
         if (!CcnUtil.isNetworkStatusOk(getNetwork()))
            return;
         
         // Only CcnReceivedMessage instances pass this cast; any other type throws, and the catch
         // below prints it.
         CcnUnsolicitedMsg unsolicitedMsg1 = ((CcnReceivedMessage) unsolicitedMsg).getUnsolicitedMsg();
   
         // A conflict is only logged; the message still goes through the checks below.
         if (isMessageFromAnotherElementAtMyAddress(unsolicitedMsg1))
         {
            ccnNetworkLog.error("CCN ADDRESS CONFLICT ADVISORY: Detected another controller at this station's CCN address.");
         }
         
         if (isAlarmMessage(unsolicitedMsg1))
         {
            processAlarmMessage(unsolicitedMsg1);
         }
         else if (isBroadcastTimeRequest(unsolicitedMsg1))
         {
            processBroadcastTimeRequest(unsolicitedMsg1);
         }
         else
         {
            //Message may be received by other drivers without issue in shared comm
            ignoreMessage(unsolicitedMsg1);   
         }  
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }                          
   }
   
   /**
    * Called when the native CCN driver receives an unsolicited message. 
    * Wraps the message and hands it to receiveMessage.
    */
   public void unsolicitedMessageReceived(CcnUnsolicitedMsg unsolMsg) 
   {
      CcnReceivedMessage ccnRcvdMsg = new CcnReceivedMessage(unsolMsg);
      receiveMessage(ccnRcvdMsg);
   }

   private boolean isMessageFromAnotherElementAtMyAddress(CcnUnsolicitedMsg nextUnsolMsg)
   {
      return 
         ( (nextUnsolMsg.getSrcBus() == getNetwork().getBusAddress()) &&
           (nextUnsolMsg.getSrcAddr() == getNetwork().getElemAddress()) );  
   }
   
   private boolean isAlarmMessage(CcnUnsolicitedMsg nextUnsolMsg)
   {
      return (nextUnsolMsg.getCommand() == 30);      
   }
   
   private boolean isBroadcastTimeRequest(CcnUnsolicitedMsg nextUnsolMsg) 
         throws CcnException
   {
      // The table and data checks run only for command 12, so other commands never reach
      // CcnRspDTUtil. Example: a command 12 write to the broadcast table whose data ends in 3
      // qualifies; one ending in 1 does not.
      boolean properCommand = (nextUnsolMsg.getCommand() == 12);
      boolean properTable =
         (properCommand
            ? (CcnRspDTUtil.isWriteToBroadcastTableByName(nextUnsolMsg) || 
               CcnRspDTUtil.isWriteToBroadcastTableByType_Inst(nextUnsolMsg))
            : false);
      boolean properData = 
         (properCommand
            ? (nextUnsolMsg.getData()[(nextUnsolMsg.getData().length - 1)] == 3)
            : false);
            
      return (properCommand && properTable && properData);
   }
   
   private void processBroadcastTimeRequest(CcnUnsolicitedMsg bcastDTMsg)
         throws CcnException
   {
      // Only a network set as broadcast acknowledger submits a date/time request; otherwise the
      // request is just traced.
      if (getNetwork().getBroadcastAcknowledger())
      {
         CcnAsyncRequest asyncRequest = getNetwork().getCcnComm().ccnAsyncRequest(); 
         asyncRequest.submitRequest(
            new CcnBroadcastDateTimeRequest(asyncRequest, true));
      }
      else
      {
         ccnNetworkLog.trace("Detected broadcast time request " +
          		"but no action taken because Jace not configured as time broadcaster.");         
      }
   }
   
   private void processAlarmMessage(CcnUnsolicitedMsg alarmMsg)
      throws CcnException
   {
      try
      {
         // The shifted copy replaces alarmMsg, so device lookup and both forwarding paths see the
         // alarm history layout.
         alarmMsg = tweakUnsolAlarmMessage(alarmMsg);
      
         BCcnDevice d = findDeviceForAlarm(alarmMsg);
      
         // The console path is reached only with a null device, which is the one case where that
         // method adds an alarm.
         if (d != null)
            forwardCcnAlarmToCcnDevice(alarmMsg, d);
         else
            forwardCcnAlarmToNiagaraAlarmConsole(alarmMsg, d);
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }

   private CcnUnsolicitedMsg tweakUnsolAlarmMessage(CcnUnsolicitedMsg alarmMsg)
   {
      //Shift the alarm data three bytes to the right so that the message
      //matches the alarm history layout; the first three bytes stay zero.
      
      final byte OFFSET_DIFF_BETW_UNSOL_ALARM_MSG_AND_ALARM_HIST = 3;
      
      byte[] alarmData = alarmMsg.getData();
      
      byte[] tweakedAlarmData = new byte[alarmData.length + 
                                         OFFSET_DIFF_BETW_UNSOL_ALARM_MSG_AND_ALARM_HIST];
      // Each byte i lands at i + 3, leaving indexes 0 to 2 zero: data [a, b] becomes [0, 0, 0, a,
      // b], length 5.
      for (int i=0, jump=3; 
         i < alarmData.length; 
         i++, jump++)
      {
         tweakedAlarmData[jump] = alarmData[i];
      }
     
      // Keeps destination, source and command, passes zero for the two bytes before the command,
      // and passes the new length as a short.
      return new CcnUnsolicitedMsg((byte)alarmMsg.getDestAddr(), 
                            (byte)alarmMsg.getDestBus(), 
                            (byte)alarmMsg.getSrcAddr(), 
                            (byte)alarmMsg.getSrcBus(), 
                            (byte)0,
                            (byte)0,
                            (byte)alarmMsg.getCommand(), 
                            tweakedAlarmData,
                            (short)tweakedAlarmData.length);
   }
     
   private BCcnDevice findDeviceForAlarm(CcnUnsolicitedMsg alarmMsg) 
   {      
      // Scans the network's child devices in order and returns the first whose element and bus
      // numbers equal the alarm's source address and bus, or null if none match.
      BCcnDevice[] devices = (BCcnDevice[])getNetwork().getChildren(BCcnDevice.class);
      for (int i=0; i<devices.length; i++)
      {
         BCcnDevice d = devices[i];
         if (isAlarmForDevice(alarmMsg, d))
         {
            return d;
         }
      }
      return null;
   }

   private boolean isAlarmForDevice(CcnUnsolicitedMsg alarmMsg, BCcnDevice d)
   {
      return (    d != null 
               && 
                  (d.getElemNo() == alarmMsg.getSrcAddr()) 
               && 
                  (d.getBusNo() == alarmMsg.getSrcBus())
             );
   }

   private void ignoreMessage(CcnUnsolicitedMsg ignoreMsg)
   {
      //do nothing. message is probably for another driver
   }   
   
   private static void forwardCcnAlarmToCcnDevice(CcnUnsolicitedMsg alarmMsg, BCcnDevice d) 
      throws CcnException
   {
      if (d != null)
      {
         d.unsolicitedAlarmReceived(alarmMsg);
      }      
   }
   
   private void forwardCcnAlarmToNiagaraAlarmConsole(CcnUnsolicitedMsg alarmMsg, BCcnDevice ccnDevice) 
      throws CcnException
   {
      // The metric setting is passed to both the summary and the value formatter.
      boolean isDisplayMetric = getNetwork().getDisplayMetric();
      
      if (ccnDevice == null)
      {
         // The network alarm gets three strings: the console summary, the type and source
         // descriptions joined by " - ", and the formatted value.
         getNetwork().addAlarm(
            BString.make(CcnAlarmUtil.getAlarmConsoleSummary(alarmMsg, isDisplayMetric)), 
            BString.make("" + CcnAlarmUtil.getTypeDesc(alarmMsg) + " - " 
                  + CcnAlarmUtil.getSourceDesc(alarmMsg)),
            BString.make("" + CcnAlarmUtil.getFormattedValue(alarmMsg, false, isDisplayMetric))
         );
      }
   }
      
   /**
    * Receives the address-conflict errors and the traces for ignored time requests.
    */
   Log ccnNetworkLog = Log.getLog("CCNNetworkLog");

}
