/*
 * Defines a frozen enum of three web authorization schemes, token, browser and tokenOrBrowser,
 * with ordinals 1 to 3 and tokenOrBrowser as the default.
 */
package com.tridium.naxisVideo.util;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Web Authorization scheme types
 */
@NiagaraType
@NiagaraEnum(
  range =
    {
      @Range(ordinal = 1, value = "token"),
      @Range(ordinal = 2, value = "browser"),
      @Range(ordinal = 3, value = "tokenOrBrowser")
    },
  defaultValue = "tokenOrBrowser"
)
public final class BWebAuthScheme
  extends BFrozenEnum
{

  public static final int TOKEN = 1;
  public static final int BROWSER = 2;
  public static final int TOKEN_OR_BROWSER = 3;

  public static BWebAuthScheme make(int ordinal)
  {
    // Both lookups go through the range of the token constant, which holds all three values. This
    // one passes false as the range lookup's second argument, and the tag variant looks a value up
    // by its name.
    return (BWebAuthScheme)token.getRange().get(ordinal,false);
  }
  public static BWebAuthScheme make(String tag)
  {
    return (BWebAuthScheme)token.getRange().get(tag);
  }

  // Because the constructor is private, the three constants below are the only instances.
  private BWebAuthScheme(int ordinal) {  super(ordinal); }

  public static final BWebAuthScheme token = new BWebAuthScheme(TOKEN);
  public static final BWebAuthScheme browser = new BWebAuthScheme(BROWSER);
  public static final BWebAuthScheme tokenOrBrowser = new BWebAuthScheme(TOKEN_OR_BROWSER);

  public static final BWebAuthScheme DEFAULT = tokenOrBrowser;

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWebAuthScheme.class);

}
