/*
 * Packs four small fields into one int: security group in bits 0–3, X in bits 8–15, Y in bits
 * 16–23 and width in bits 24–28. Getters shift and mask a field out, setters clear its bits and OR
 * in the new value, and toWsAnnotation decodes X, Y and width into an annotation.
 */
package com.tridium.ace.util;

import javax.baja.util.BWsAnnotation;

public class Meta
{
  public static Meta make(int meta)
  {
    return new Meta(meta);
  }
  
  private Meta(int meta)
  {
    this.meta = meta;
  }
  
  public int getSecurityGroup()
  {
    return get(SECGROUPS_BIT_LENGTH, SECGROUPS_BIT_OFFSET);
  }
  
  public int getX()
  {
    return get(X_BIT_LENGTH,X_BIT_OFFSET);
  }
  
  public int getY()
  {
    return get(Y_BIT_LENGTH,Y_BIT_OFFSET);
  }
  
  public int getWidth()
  {
    return get(WIDTH_BIT_LENGTH,WIDTH_BIT_OFFSET);
  }
  
  public void setSecurityGroup(int v)
  {
    set(v,SECGROUPS_BIT_LENGTH,SECGROUPS_BIT_OFFSET);
  }
  
  public void setX(int v)
  {
    set(v,X_BIT_LENGTH,X_BIT_OFFSET);
  }
  
  public void setY(int v)
  {
    set(v,Y_BIT_LENGTH,Y_BIT_OFFSET);
  }
  
  public void setWidth(int v)
  {
    set(v, WIDTH_BIT_LENGTH, WIDTH_BIT_OFFSET);
  }
  
  public int getMeta()
  {
    return meta;
  }
  
  public static BWsAnnotation toWsAnnotation(int meta)
  {
    Meta m = make(meta);
    return BWsAnnotation.make(m.getX(), m.getY(), m.getWidth());
  }

  private int get(int bitCount,int offset)
  {
    int mask = mask(bitCount);
    // For example, meta 0x0A030201 gives getX() = 0x02, getY() = 0x03 and getWidth() = 0x0A & 31 =
    // 10.
    return (meta >> offset) & mask;
  }

  private void set(int val, int bitCount, int offset)
  {
    int mask = mask(bitCount);
    // Out-of-range values wrap instead of failing: setX(300) stores 300 & 255 = 44.
    val &= mask;       // limit val to field's max size
    // Clearing first keeps stale bits of the old value from being ORed into the new one.
    meta &= ~(mask << offset);  // set to 0's
    meta |= (val << offset);  // set the value
  }

  private int mask(int len)
  {
    int mask = 1;
    // Builds len low one-bits, e.g. mask(5) = 0b11111 = 31; a len of 0 or less still returns 1.
    while (--len > 0)
    {
      mask <<= 1;
      mask |= 1;
    }
    return mask;
  }
  
  private static int SECGROUPS_BIT_OFFSET = 0; 
  private static int X_BIT_OFFSET = 8;
  private static int Y_BIT_OFFSET = 16;
  private static int WIDTH_BIT_OFFSET = 24;

  private static int SECGROUPS_BIT_LENGTH = 4;
  private static int X_BIT_LENGTH = 8;
  private static int Y_BIT_LENGTH = 8;
  private static int WIDTH_BIT_LENGTH = 5;
  
  /**
   * Gives 2^8 - 1 = 255, the largest value the 8-bit field holds; X_BIT_LENGTH must be declared
   * above this line, or static initialization order would make it read 0 and yield 0.
   */
  public static int MAX_X = (int) Math.pow((double) 2, (double) Meta.X_BIT_LENGTH) - 1;
  public static int MAX_Y = (int) Math.pow((double) 2, (double) Meta.Y_BIT_LENGTH) - 1;
  
  private int  meta;  
}
