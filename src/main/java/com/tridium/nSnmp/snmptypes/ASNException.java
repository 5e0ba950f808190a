/*
 * Signals a malformed ASN encoding, always with the same fixed message.
 */
package com.tridium.nSnmp.snmptypes;

import javax.baja.sys.BajaException;

/**
 *  ASN Exception.
 */

public class ASNException extends BajaException
{
  public ASNException()
  {
    super("SNMPV2_ERR_WRONG_ENCODING");
  }
}
