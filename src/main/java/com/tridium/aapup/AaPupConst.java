package com.tridium.aapup;

/**
 * Constants of the PUP protocol, as the messages of this module put them on the wire.
 *
 * A frame is: start byte, unit number (two bytes, low byte first), byte count (the bytes after the
 * start byte, checksum included; 0 means a two-byte count follows the command), command or reply
 * code, data, checksum.
 */
public interface AaPupConst
{
  /** First byte of every frame. */
  int START_OF_FRAME = 0x02;

  /** Unit number that addresses every unit; broadcasts get no reply. */
  int BROADCAST_ADDRESS = 0xFFFF;
  /** Set on a unit number field to address a unit by its serial number. */
  int SERIAL_NUMBER_ADDRESS = 0x8000;
  /** Channel that holds the controller's identity attributes (CM, CT, TP, SN, ID). */
  int CONTROLLER_INFO_CHANNEL = 0xFF00;

  // command codes
  int TIME_SYNC = 0;
  int READ_ATTRIBUTE = 1;
  int WRITE_ATTRIBUTE = 2;
  int PASS_TOKEN = 3;
  int HELLO = 4;
  int READ_REGION_DATA = 5;
  int WRITE_REGION_DATA = 6;
  int CREATE_NAMED_REGION = 7;
  int LOOKUP_NAMED_REGION = 8;
  int REPORT_EXCEPTION = 9;
  int ACKNOWLEDGE_TRANSACTION = 13;
  /** Exception report that a unit sends unasked, naming its source unit. */
  int EXCEPTION_BROADCAST = 15;
  int FREE_REGION = 29;
  int WRITE_TEXT_ATTRIBUTE = 30;
  int READ_CHANNELS = 35;

  // reply codes
  int ERROR_RESPONSE = 0x80;
  int ACK_RESPONSE = 0x81;
  int NUMERIC_DATA_RESPONSE = 0x82;
  int TEXT_DATA_RESPONSE = 0x83;
  int REGION_DATA_RESPONSE = 0x84;
  int REPORT_EXCEPTION_RESPONSE = 0x85;
  int REGION_NAME_RESPONSE = 0x87;
  int READ_CHANNELS_RESPONSE = 0x88;

  /** Attribute type this driver gives to text data; numeric types run 0..255. */
  int TEXT_DATA_TYPE = 256;
}
