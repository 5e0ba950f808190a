package com.tridium.nSnmp.version3.messageProcessingModel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * this class is providing the instance of the Message Handling Model of snmp v3 instance based
 * on snmp version type.      
 *
  */
public class BSnmpMessageProcessingModelFactory
{
  private static Map<Integer, BSnmpMessageProcessingModel> messageProcessingMap = new ConcurrentHashMap<Integer, BSnmpMessageProcessingModel>();
  
  public static BSnmpMessageProcessingModel getBSnmpMessageProcessingModelInstance(int snmpVersion)
  {
    BSnmpMessageProcessingModel bSnmpMessageProcessingModel = messageProcessingMap.get(snmpVersion);
    
    if(bSnmpMessageProcessingModel == null) {
      switch (snmpVersion)  
      {
          case 3:
            bSnmpMessageProcessingModel = new BSnmpMessageProcessingModel_V3() ;
          default:
            break;
      }
      // ConcurrentHashMap does not accept null values
      if (bSnmpMessageProcessingModel != null)
      {
        messageProcessingMap.put(snmpVersion,bSnmpMessageProcessingModel);
      }
    }
    
    return bSnmpMessageProcessingModel;        
  }
}
