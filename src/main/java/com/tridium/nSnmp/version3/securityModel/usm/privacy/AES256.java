package com.tridium.nSnmp.version3.securityModel.usm.privacy;

/**
 * AES256 is the USM privacy protocol with AES in CFB mode and a 256 bit key.
 */
public class AES256
  extends AESPrivacy
{
  public AES256()
  {
    super(32);
  }
}
