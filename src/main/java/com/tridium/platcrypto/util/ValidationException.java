/*
 * Checked exception carrying only a message, for reporting failed validation.
 */
package com.tridium.platcrypto.util;

public class ValidationException extends Exception 
{
   public ValidationException(String msg)
   {
     super(msg);
   }
}
