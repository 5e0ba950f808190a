/*
 * Holds a native unsolicited CCN message so it can travel through the basic driver's
 * ReceivedMessage path.
 */
package com.tridium.ccn.comm;

import com.tridium.basicdriver.message.ReceivedMessage;
import com.tridium.platCcn.CcnUnsolicitedMsg;

public class CcnReceivedMessage extends ReceivedMessage
{
   public CcnReceivedMessage(CcnUnsolicitedMsg msg)
   {
      unsolMsg = msg;
   }
   
   public CcnUnsolicitedMsg getUnsolicitedMsg()
   {
      return unsolMsg;
   }
   
   private CcnUnsolicitedMsg unsolMsg;
}
