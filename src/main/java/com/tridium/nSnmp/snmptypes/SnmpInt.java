package com.tridium.nSnmp.snmptypes;

/**
 * SnmpInt is an integer value: INTEGER, or one of the unsigned
 * application types Counter, Gauge, TimeTicks and Counter64.
 */
public class SnmpInt
  extends SnmpVar
{
  public SnmpInt(int value)
  {
    this(value, INTEGER);
  }

  public SnmpInt(long value, int type)
  {
    super(type);
    this.value = value;
  }

  public long getValue()
  {
    return value;
  }

  public void encode(ASNOutput out)
  {
    switch (type)
    {
      case COUNTER:   out.addCounter(value); break;
      case GAUGE:     out.addGauge(value); break;
      case TIMETICKS: out.addTimeticks(value); break;
      case COUNTER64: out.addCounter64(value); break;
      default:        out.addInt((int)value);
    }
  }

  public String toStringValue()
  {
    return Long.toString(value);
  }

  private final long value;
}
