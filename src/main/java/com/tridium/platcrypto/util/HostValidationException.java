/*
 * SSLException subtype signalling a host validation failure, carrying only a message.
 */
package com.tridium.platcrypto.util;

import javax.net.ssl.SSLException;

public class HostValidationException extends SSLException 
{
   public HostValidationException(String msg)
   {
     super(msg);
   }
}
