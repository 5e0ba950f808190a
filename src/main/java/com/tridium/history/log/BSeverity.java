package com.tridium.history.log;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Severity is a list of severity levels, which are used in BLogRecord.
 */
public final class BSeverity extends BFrozenEnum
{
  /**
   * These values equal the java.util.logging Level int values, which lets the log handler map tags
   * to Levels.
   */
  public static final int SEVERE  = 1000;
  public static final int WARNING = 900;
  public static final int INFO    = 800;
  public static final int CONFIG  = 700;
  public static final int FINE    = 500;
  public static final int FINER   = 400;
  public static final int FINEST  = 300;


/*-
  class BSeverity
  {
    range
    {
        severe
        warning
        info
        config
        fine
        finer
        finest
    }
  }
-*/

/*- begin range { -*/

static 
{
  // Ordinals are the level values, not positions, so make(int) expects 1000, 900 and so on, not 0
  // to 6.
  severe = new BSeverity(SEVERE);
  warning = new BSeverity(WARNING);
  info = new BSeverity(INFO);
  config = new BSeverity(CONFIG);
  fine = new BSeverity(FINE);
  finer = new BSeverity(FINER);
  finest = new BSeverity(FINEST);
}

/** severe */
public static final BSeverity severe;

/** warning */
public static final BSeverity warning;

/** info */
public static final BSeverity info;

/** config */
public static final BSeverity config;

/** fine */
public static final BSeverity fine;

/** finer */
public static final BSeverity finer;

/** finest */
public static final BSeverity finest;

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSeverity.class);

  public static final BSeverity DEFAULT = info;

  /**
   * The false argument makes the lookup return null for an unknown ordinal.
   */
  public static BSeverity make(int ordinal) { return (BSeverity)DEFAULT.getRange().get(ordinal, false); }

  public static BSeverity make(String tag) { return (BSeverity)DEFAULT.getRange().get(tag); }

  private BSeverity(int ordinal) { super(ordinal); }

/*- end range } -*/
}
