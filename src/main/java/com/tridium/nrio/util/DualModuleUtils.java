package com.tridium.nrio.util;

import com.tridium.nrio.messages.NrioInputStream;

/**
 * DualModuleUtils decodes the output default values of a dual (34) module.
 */
public class DualModuleUtils
{
  /** The analog outputs of one module. */
  public static final int MAX_AO = 4;

  /**
   * Decode the packed analog output defaults: two 12 bit raw values in every three bytes (the
   * first value's high byte, its low nibble with the second value's high nibble, the second
   * value's low byte), each raw value 0..4095 standing for 0..10 volts.
   */
  public static float[] bytesToValues(NrioInputStream in)
  {
    float[] values = new float[MAX_AO];
    for (int i = 0; i < MAX_AO; i += 2)
    {
      int b0 = in.read() & 0xff;
      int b1 = in.read() & 0xff;
      int b2 = in.read() & 0xff;
      values[i] = toVolts((b0 << 4) | (b1 >> 4));
      values[i + 1] = toVolts(((b1 & 0xf) << 8) | b2);
    }
    return values;
  }

  /**
   * A 12 bit raw output value as volts, to one decimal place.
   */
  public static float toVolts(int raw)
  {
    return Math.round(raw * 100f / 4095f) / 10f;
  }
}
