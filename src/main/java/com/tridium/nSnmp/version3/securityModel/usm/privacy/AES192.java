package com.tridium.nSnmp.version3.securityModel.usm.privacy;

/**
 * AES192 is the USM privacy protocol with AES in CFB mode and a 192 bit key.
 */
public class AES192
  extends AESPrivacy
{
  public AES192()
  {
    super(24);
  }
}
