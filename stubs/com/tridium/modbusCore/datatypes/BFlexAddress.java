// Stand-in for the modbus drivers' data address (com.tridium.modbusCore.datatypes): an address
// typed in one of three formats. In modbus format the leading digit names the table (0 coils,
// 1 discrete inputs, 3 input registers, 4 holding registers) and the rest counts from 1, in five
// digits (40001) or six (400001); decimal and hex give the zero-based data address itself.
package com.tridium.modbusCore.datatypes;

import com.tridium.modbusCore.enums.BAddressFormatEnum;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BFlexAddress extends BStruct
{
  public static final Property addressFormat = newProperty(0, BAddressFormatEnum.DEFAULT, null);
  public BAddressFormatEnum getAddressFormat() { return (BAddressFormatEnum)get(addressFormat); }
  public void setAddressFormat(BAddressFormatEnum v) { set(addressFormat, v, null); }

  public static final Property address = newProperty(0, "0", null);
  public String getAddress() { return getString(address); }
  public void setAddress(String v) { setString(address, v, null); }

  public BFlexAddress() {}

  public BFlexAddress(BAddressFormatEnum format, String address)
  {
    setAddressFormat(format);
    setAddress(address);
  }

  public boolean isModbusFormat() { return getAddressFormat() == BAddressFormatEnum.modbus; }

  /** The number as typed, read in the address format's radix; -1 if it is no number. */
  public int getDataAddressNoModbusAltering()
  {
    try
    {
      int radix = getAddressFormat() == BAddressFormatEnum.hex ? 16 : 10;
      return Integer.parseInt(getAddress().trim(), radix);
    }
    catch (NumberFormatException e)
    {
      return -1;
    }
  }

  /** Writes the number in the address format (hex digits for hex). */
  public void setAddressFromInt(int value)
  {
    setAddress(getAddressFormat() == BAddressFormatEnum.hex ? Integer.toHexString(value).toUpperCase() : Integer.toString(value));
  }

  /** The zero-based data address: in modbus format the offset in its table less one. */
  public int getDataAddress()
  {
    int n = getDataAddressNoModbusAltering();
    if (!isModbusFormat() || n < 0) return n;
    return offset(n) - 1;
  }

  public boolean isModbusCoilAddress() { return isModbusTable(0); }
  public boolean isModbusStatusAddress() { return isModbusTable(1); }
  public boolean isModbusInputAddress() { return isModbusTable(3); }
  public boolean isModbusHoldingAddress() { return isModbusTable(4); }
  public boolean isModbusDigitalAddress() { return isModbusCoilAddress() || isModbusStatusAddress(); }
  public boolean isModbusAnalogAddress() { return isModbusInputAddress() || isModbusHoldingAddress(); }

  private boolean isModbusTable(int table)
  {
    int n = getDataAddressNoModbusAltering();
    if (!isModbusFormat() || n < 1) return false;
    int t = n >= 100000 ? n / 100000 : n / 10000;
    int max = n >= 100000 ? 65536 : 9999;
    return t == table && offset(n) >= 1 && offset(n) <= max;
  }

  private static int offset(int n) { return n >= 100000 ? n % 100000 : n % 10000; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFlexAddress.class);
}
