// Stand-in for the BACnet driver's object type list: the standard properties of each object type (com.tridium.bacnet).
package com.tridium.bacnet;

import javax.baja.bacnet.util.PropertyInfo;

public final class ObjectTypeList
{
  private ObjectTypeList() {}
  public static ObjectTypeList getInstance() { return INSTANCE; }
  private static final ObjectTypeList INSTANCE = new ObjectTypeList();

  /** A property's information: present value (85) by object type, name (77) a string; null for one not listed. */
  public PropertyInfo getPropertyInfo(int objectType, int propertyId)
  {
    switch (propertyId)
    {
      case 77: return new PropertyInfo(7, "baja:String");
      case 85:
        switch (objectType)
        {
          case 0: case 1: case 2: return new PropertyInfo(4, "baja:Float");
          case 3: case 4: case 5: return new PropertyInfo(9, "bacnet:BacnetBinaryPv");
          case 13: case 14: case 19: return new PropertyInfo(2, "bacnet:BacnetUnsigned");
          default: return null;
        }
      default: return null;
    }
  }
}

