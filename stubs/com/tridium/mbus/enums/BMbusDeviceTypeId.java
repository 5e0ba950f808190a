// Stand-in for the metering-bus driver's enum (com.tridium.mbus.enums): the medium a meter measures, as its secondary address names it (reserved: any).
package com.tridium.mbus.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Seventeen media by ordinal, 0 to 16, each with an int constant and an instance; DEFAULT is other
 * (0), though a new device's deviceTypeId starts at reserved (16), and make looks the ordinal up
 * in the enum's range.
 */
public final class BMbusDeviceTypeId extends BFrozenEnum
{
  public static final int OTHER = 0;
  public static final int OIL = 1;
  public static final int ELECTRICITY = 2;
  public static final int GAS = 3;
  public static final int HEAT = 4;
  public static final int STEAM = 5;
  public static final int WARMWATER = 6;
  public static final int WATER = 7;
  public static final int HEATCOSTALLOCATOR = 8;
  public static final int COMPRESSEDAIR = 9;
  public static final int COOLINGOUTLET = 10;
  public static final int COOLINGINLET = 11;
  public static final int HEATINLET = 12;
  public static final int HEATCOOLING = 13;
  public static final int BUSSYSTEM = 14;
  public static final int UNKNOWN = 15;
  public static final int RESERVED = 16;

  public static final BMbusDeviceTypeId other = new BMbusDeviceTypeId(OTHER);
  public static final BMbusDeviceTypeId oil = new BMbusDeviceTypeId(OIL);
  public static final BMbusDeviceTypeId electricity = new BMbusDeviceTypeId(ELECTRICITY);
  public static final BMbusDeviceTypeId gas = new BMbusDeviceTypeId(GAS);
  public static final BMbusDeviceTypeId heat = new BMbusDeviceTypeId(HEAT);
  public static final BMbusDeviceTypeId steam = new BMbusDeviceTypeId(STEAM);
  public static final BMbusDeviceTypeId warmWater = new BMbusDeviceTypeId(WARMWATER);
  public static final BMbusDeviceTypeId water = new BMbusDeviceTypeId(WATER);
  public static final BMbusDeviceTypeId heatCostAllocator = new BMbusDeviceTypeId(HEATCOSTALLOCATOR);
  public static final BMbusDeviceTypeId compressedAir = new BMbusDeviceTypeId(COMPRESSEDAIR);
  public static final BMbusDeviceTypeId coolingOutlet = new BMbusDeviceTypeId(COOLINGOUTLET);
  public static final BMbusDeviceTypeId coolingInlet = new BMbusDeviceTypeId(COOLINGINLET);
  public static final BMbusDeviceTypeId heatInlet = new BMbusDeviceTypeId(HEATINLET);
  public static final BMbusDeviceTypeId heatCooling = new BMbusDeviceTypeId(HEATCOOLING);
  public static final BMbusDeviceTypeId busSystem = new BMbusDeviceTypeId(BUSSYSTEM);
  public static final BMbusDeviceTypeId unknown = new BMbusDeviceTypeId(UNKNOWN);
  public static final BMbusDeviceTypeId reserved = new BMbusDeviceTypeId(RESERVED);

  public static final BMbusDeviceTypeId DEFAULT = other;

  public static BMbusDeviceTypeId make(int ordinal) { return (BMbusDeviceTypeId)other.getRange().get(ordinal, false); }

  private BMbusDeviceTypeId(int ordinal) { super(ordinal); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMbusDeviceTypeId.class);
}
