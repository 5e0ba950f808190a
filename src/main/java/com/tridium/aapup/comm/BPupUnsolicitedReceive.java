/*
 * Handles PUP frames that arrive without a matching request. Each frame is checksum-checked and
 * logged. A report-exception command is turned into device alarms, and the frame is added to the
 * token-pass snoop trace. A token frame addressed to this network's unit number hands the token to
 * the network, while valid traffic for other units restarts the token recovery timer. All shared
 * state lives in the parent BPupNetwork, which getNetwork reaches by casting the parent.
 */
package com.tridium.aapup.comm;

import com.tridium.aapup.AaPupConst;
import com.tridium.aapup.BPupDevice;
import com.tridium.aapup.BPupNetwork;
import com.tridium.aapup.messages.PupReceivedMessage;
import com.tridium.aapup.messages.PupReportExceptionResponse;
import com.tridium.aapup.messages.PupResponse;
import com.tridium.basicdriver.message.ReceivedMessage;
import com.tridium.basicdriver.util.BBasicUnsolicitedReceive;

import java.util.logging.Level;

import javax.baja.driver.BDevice;
import javax.baja.nre.util.ByteArrayUtil;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This class handles the processing of unsolicited broadcasted messages.
 * 
 */
public class BPupUnsolicitedReceive extends BBasicUnsolicitedReceive implements AaPupConst
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPupUnsolicitedReceive.class);
  
////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  BPupNetwork getNetwork()
  {
    // The cast requires the parent to be a BPupNetwork; under any other parent it throws
    // ClassCastException.
    return (BPupNetwork)getParent();  
  }
 
  /*
   * This routine is invoked by the background process that watches for any messages
   * received that are not a reply to a solicited request.
   * 
   * @see com.tridium.basicdriver.util.BBasicUnsolicitedReceive#processUnsolicitedMessage(com.tridium.basicdriver.message.ReceivedMessage)
   */
  protected void processUnsolicitedMessage(ReceivedMessage unsolicitedMsg) 
  {
    BPupNetwork network = getNetwork();
    PupReceivedMessage msg = (PupReceivedMessage)unsolicitedMsg;  
    // The raw message is wrapped once; rsp.getIn() supplies the header fields (checksum, unit
    // number, command) and the payload that readInt reads below.
    PupResponse rsp = new PupResponse(msg);          
    network.getPupLog().fine("UNSOLIC:" + ByteArrayUtil.toHexString(msg.getData()));

    if (rsp.getIn().isChecksumOK()) 
    {
      // When the recovery type flag is false, every frame with a good checksum restarts the
      // recovery timer before the frame is classified.
      if (!getNetwork().getTokenPassConfig().getTokenRecoveryType())
      {
        getNetwork().initializeTokenRecoveryTimer();
      }
      // A report-exception (command 15) is accepted when sent to broadcast unit 65535 or to this
      // network's unit number. Unless the network's own unit number is 65535, a broadcast one also
      // falls into the else branch below, so it is snooped as well and restarts the timer.
      if ((rsp.getIn().getUnitNumber() == 65535 ||        // Broadcast Message
             rsp.getIn().getUnitNumber() == network.getUnitNumber()) && 
           rsp.getIn().getCommand() == 15)  // report exception
      {
        PupReportExceptionResponse exceptionRsp = 
                        new PupReportExceptionResponse(msg);
        handleUnsolicitedExceptionResponse(exceptionRsp,network);
      }
      if (rsp.getIn().getUnitNumber() == getNetwork().getUnitNumber())  
      {     
        if (rsp.getIn().getCommand() == 3)  // token
        {
          int fromWho = rsp.getIn().readInt();   // unit that passed the token
          // Entries wrapped in '!' mean this network already held the token when the frame
          // arrived; in this branch each entry ends with a newline.
          if (getNetwork().hasToken())
          {
            getNetwork().getTokenPassConfig().appendTokenSnoop("[!"+fromWho+">"+rsp.getIn().getUnitNumber()+"!]\n");
          }
          else
          {
            getNetwork().getTokenPassConfig().appendTokenSnoop("["+fromWho+">"+rsp.getIn().getUnitNumber()+"]\n");
          }
          // Only a token frame addressed to this unit passes the token on; receivedToken is given
          // the unit number the sender reported.
          getNetwork().receivedToken(fromWho);                // take the last of the token parameters as who we got it from
        }
        else
        {
          // A non-token frame addressed to this unit is only snooped, always with the '!' mark
          // whatever the token state, and does not restart the recovery timer here.
          getNetwork().getTokenPassConfig().appendTokenSnoop("<!"+rsp.getIn().getUnitNumber()+"!>");
        }
      }
      else
      {
        if (rsp.getIn().getCommand() == 3)  // token
        {
          int fromWhom = rsp.getIn().readInt();   // unit that passed the token
          if (getNetwork().hasToken())
          {
            getNetwork().getTokenPassConfig().appendTokenSnoop("[!"+fromWhom+">"+rsp.getIn().getUnitNumber()+"!]");
          }
          else
          {
            getNetwork().getTokenPassConfig().appendTokenSnoop("["+fromWhom+">"+rsp.getIn().getUnitNumber()+"]");
          }
          // Every valid frame addressed to another unit restarts the recovery timer, whether or
          // not it carries the token.
          getNetwork().initializeTokenRecoveryTimer(); 
        }
        else
        {
          if (getNetwork().hasToken())
          {
            getNetwork().getTokenPassConfig().appendTokenSnoop("<!"+rsp.getIn().getUnitNumber()+ "!>");
          }
          else
          {
            getNetwork().getTokenPassConfig().appendTokenSnoop("<"+rsp.getIn().getUnitNumber()+ ">");
          }
          getNetwork().initializeTokenRecoveryTimer();
        }
      }
    }
    else
    {
      // A frame with a bad checksum is dropped: nothing is snooped, no alarm is raised and the
      // timer is left alone; the hex dump is built only when FINE logging is enabled.
      if (network.getPupLog().isLoggable(Level.FINE))
      {
        network.getPupLog().fine("unsolicited message with bad checksum: " + ByteArrayUtil.toHexString(msg.getData()));
      }
    }
  }
  
  /**
   * Raises an alarm on every device whose unit number matches the
   * source of the exception report.
   */
  protected void handleUnsolicitedExceptionResponse(PupReportExceptionResponse rsp, BPupNetwork network)
  {
    int source = rsp.getExceptionSource();
    network.getPupLog().fine("received unsolicited exception broadcast message from device "+source);
    // Every device is checked, so devices sharing the source unit number each raise an alarm, and
    // a source that matches none raises nothing.
    BDevice[] devices = network.getDevices();
    for (int i = 0; i < devices.length; i++)
    {
      BPupDevice dev = (BPupDevice)devices[i];
      if (dev.getUnitNumber() == source) dev.generateAlarm(rsp);
    }
  }
}
