/*
 * Reads bytes from the comm input stream until a carriage return (13), adding each earlier byte to
 * rcvBuffer. It then clears the buffer and returns the msg field.
 */
package com.tridium.ccn.comm;

import com.tridium.basicdriver.comm.CommReceiver;
import com.tridium.basicdriver.message.Message;
import com.tridium.basicdriver.message.ReceivedMessage;

import javax.baja.nre.util.ByteBuffer;

public class CcnCommReceiver extends CommReceiver
{   
   // states
   private final static int IDLE = 0;
   private final static int READ_DATA = 1;
   
   /**
    * Clears leftover bytes so each message starts from an empty buffer.
    */
   public void initReceiveState(Message msg)
   {
      resetReceiveBuffer();
   }

   protected ReceivedMessage receive()
      throws Exception
   {
      int charIn;      
      boolean done = false;
      boolean newChar;                           
      // Both states are handled identically, and state is reset to IDLE at the start of each call.
      state = IDLE;

      while(!done)
      {
         charIn = getInputStream().read();
         // read() returns -1 at end of stream. Such reads are skipped and the loop keeps polling
         // until a carriage return arrives.
         newChar = 
            ((charIn != -1) ? true : false);
         charIn &= 0xff;
         
         if (newChar)
         {
            switch(state)
            {
               case (IDLE):
               case (READ_DATA):
               {  
                  if(charIn == 13 /* CR */)
                  {
                     done = true;    
                  }
                  else
                  {  
                     rcvBuffer.write((byte) charIn);
                  }
                  break;
               }
            }
         }
      }         
      // The collected bytes are discarded before returning.
      resetReceiveBuffer();
      return msg;
   }
   
   
   public  synchronized void  resetReceiveBuffer()
   {      
     rcvBuffer.reset();      
   } 
   
   private int state = IDLE;
   private ByteBuffer rcvBuffer = new ByteBuffer();
   private CcnReceivedMessage msg = null;
}
