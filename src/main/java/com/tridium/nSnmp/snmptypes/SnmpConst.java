package com.tridium.nSnmp.snmptypes;

/**
 * SnmpConst holds the ASN.1 tags of the SNMP data types and of the
 * exception values that the SNMP encoders and decoders share.
 */
public interface SnmpConst
{
  int INTEGER       = 0x02;
  int OCTET_STRING  = 0x04;
  int NULL          = 0x05;
  int OBJECT_ID     = 0x06;
  int SEQUENCE      = 0x30;
  int IP_ADDRESS    = 0x40;
  int COUNTER       = 0x41;
  int GAUGE         = 0x42;
  int TIMETICKS     = 0x43;
  int OPAQUE        = 0x44;
  int COUNTER64     = 0x46;

  int NO_SUCH_OBJECT   = 0x80;
  int NO_SUCH_INSTANCE = 0x81;
  int END_OF_MIB_VIEW  = 0x82;
}
