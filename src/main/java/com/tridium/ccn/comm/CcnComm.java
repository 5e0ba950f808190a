/*
 * Connects the basic driver's Comm framework to the network's native CCN platform service. The
 * constructor creates and starts a CcnAsyncRequest processor tied to this comm and its network,
 * and other code reaches that processor through ccnAsyncRequest(). sendCcnRequest works only after
 * started() has set the local flag, then dispatches on the request's class to the matching
 * ccnPlatSrvc call and returns its response buffer.
 */
package com.tridium.ccn.comm;

import com.tridium.basicdriver.comm.Comm;
import com.tridium.basicdriver.comm.CommReceiver;
import com.tridium.ccn.BCcnNetwork;
import com.tridium.ccn.exceptions.CcnException;
import com.tridium.ccn.exceptions.CcnRuntimeException;
import com.tridium.ccn.messages.CcnAsyncRequest;
import com.tridium.ccn.messages.CcnAutoVariableRequest;
import com.tridium.ccn.messages.CcnChangeTableNameRequest;
import com.tridium.ccn.messages.CcnReadObjectDataRequest;
import com.tridium.ccn.messages.CcnReadTableRequest;
import com.tridium.ccn.messages.CcnReadVariableRequest;
import com.tridium.ccn.messages.CcnRequestMessage;
import com.tridium.ccn.messages.CcnSendByteArrayRequest;
import com.tridium.ccn.messages.CcnWriteTableRequest;
import com.tridium.ccn.messages.CcnWriteVariableRequest;
import com.tridium.platCcn.CcnResponseBuffer;

public class CcnComm
   extends Comm
{   
   /**
    * The network whose ccnPlatSrvc carries out every request.
    */
   BCcnNetwork ccnNetwork;

   /**
    * Creates the comm and starts its asynchronous request processor.
    */  
   public CcnComm(BCcnNetwork network, CommReceiver recvr)
   {
      super(network, recvr);
      ccnNetwork = network;     
      // The processor is initialised and started before the constructor returns, so it is running
      // as soon as the comm exists.
      ccnAsyncRequest = new CcnAsyncRequest(this, ccnNetwork);
      ccnAsyncRequest.init();
      ccnAsyncRequest.start();
   }

   /**
    * Performs no native startup; it only sets the flag that sendCcnRequest requires.
    */
   public boolean started()
      throws Exception
   {
      driverStarted = true;
      return true;
   }
   
   public void stopped()
      throws Exception
   {
   }
   
   public final BCcnNetwork getCcnNetwork()
   {
      return ccnNetwork;
   }
   
   /**
    * @return Returns the instance of the ccn asynchronous request processor.
    */
   public CcnAsyncRequest ccnAsyncRequest()
   {
      return ccnAsyncRequest;
   }
   
   /**
    * Synchronized, so each comm runs one native call at a time. The network's flag is set every
    * time, but this comm's own flag, assigned only in started(), decides between sending and
    * throwing CcnException.
    */
   public synchronized CcnResponseBuffer sendCcnRequest(CcnRequestMessage requestMessage) 
      throws CcnException
   {
      ccnNetwork.driverStarted = true;
      if (driverStarted)
      {
         return callProperNativeMethod(requestMessage);
      }
      throw new CcnException(
         6488165,
            "Cannot sendCcnRequest because CcnNativeDriver not started");
   }

   /**
    * The first matching instanceof wins, so the order matters if request classes extend one
    * another. An unmatched type throws an unchecked CcnRuntimeException.
    */
   private CcnResponseBuffer callProperNativeMethod(CcnRequestMessage req)
   {
      if (req instanceof CcnReadTableRequest)
      {         
         return ccnNetwork.ccnPlatSrvc.readTable(
            ((CcnReadTableRequest)req).getTableDef());
      }     
      else if (req instanceof CcnChangeTableNameRequest)
      {
         return ccnNetwork.ccnPlatSrvc.changeTableName(
            ((CcnChangeTableNameRequest)req).getTableDef());               
      }      
      else if (req instanceof CcnWriteTableRequest)
      {
         return ccnNetwork.ccnPlatSrvc.writeTable(
               ((CcnWriteTableRequest) req).getTableDef(),
               ((CcnWriteTableRequest) req).getWriteTableData());               
      }
      else if (req instanceof CcnReadVariableRequest)
      {  
         return ccnNetwork.ccnPlatSrvc.readVariable(
            ((CcnReadVariableRequest) req).getVarDef());
      }
      else if (req instanceof CcnWriteVariableRequest)
      {  
         return ccnNetwork.ccnPlatSrvc.writeVariable(
            ((CcnWriteVariableRequest)req).getVarDef(), 
            ((CcnWriteVariableRequest)req).getWriteVarValue());
      }      
      else if (req instanceof CcnAutoVariableRequest)
      {
         return ccnNetwork.ccnPlatSrvc.autoVariable(
            ((CcnAutoVariableRequest)req).getVarDef());
      }
      else if (req instanceof CcnReadObjectDataRequest)
      {
         return ccnNetwork.ccnPlatSrvc.readObjectData(
            ((CcnReadObjectDataRequest)req).getObjDef());
      }     
      else if (req instanceof CcnSendByteArrayRequest)
      {
         // The byte-array request needs no cast because getByteArray is called on the base request
         // type.
         return ccnNetwork.ccnPlatSrvc.sendByteArray(req.getByteArray());
      }      
      else
      {
         throw new CcnRuntimeException(
            6488267,
            "PANIC - " +
            "CcnNativeDriver should not be in default else " +
            "block in method callProperMethod.");
      }
   }

   private boolean driverStarted = false;
   private CcnAsyncRequest ccnAsyncRequest;
   
}
