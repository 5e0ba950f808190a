// Stand-in for the BACnet driver's ASN.1 application tag numbers (com.tridium.bacnet.asn).
package com.tridium.bacnet.asn;

public interface AsnConst
{
  int ASN_NULL = 0, ASN_BOOLEAN = 1, ASN_UNSIGNED = 2, ASN_INTEGER = 3, ASN_REAL = 4, ASN_DOUBLE = 5,
    ASN_OCTET_STRING = 6, ASN_CHARACTER_STRING = 7, ASN_BIT_STRING = 8, ASN_ENUMERATED = 9, ASN_DATE = 10,
    ASN_TIME = 11, ASN_OBJECT_IDENTIFIER = 12;
}

