package com.tridium.nSnmp.version3.securityModel.usm.privacy;

/**
 * AES128 is the USM privacy protocol with AES in CFB mode and a 128 bit key.
 */
public class AES128
  extends AESPrivacy
{
  public AES128()
  {
    super(16);
  }
}
