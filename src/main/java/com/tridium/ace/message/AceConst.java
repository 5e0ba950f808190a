package com.tridium.ace.message;

/**
* Ace protocol constants
*/
public interface AceConst
{
  /**
   * Largest link message, in bytes.
   */
  static final int MAX_LINK_MSG_LEN   = 4096;

  /**
   * ACE version number
   */
  static final int ACE_VERSION        = 1;

  /**
   * Ace message type mask for link layer flags and version number.
   */
  static final int ACE_TYPE_MASK      = 0x3f;

  /**
   * Property id meaning all properties.
   */
  static final int ACE_ALL_PROP_ID    = 255;
  /**
   * Mask for Ace responses
   */
  static final int ACE_RESPONSE       = 0x80;

  /**
   * Mask for Ace error
   */
  static final int ACE_ERROR          = 0x40;

  /**
   * Mask for link layer responses
   */
  static final int ACE_RESP_MSK       = ACE_ERROR | ACE_RESPONSE;

}
