/*
 * Defines the exception the PUP driver raises, with the usual message and cause constructors and a
 * lexicon for the aapup module.
 */
package com.tridium.aapup;

import javax.baja.sys.BajaException;
import javax.baja.util.Lexicon;

/**
 * Exception raised by the PUP driver.
 */
public class PupException
    extends BajaException {
  public PupException(String msg, Throwable cause) {
    super(msg, cause);
  }

  public PupException(Throwable cause) {
    super(cause);
  }

  public PupException(String msg) {
    super(msg);
  }

  public PupException() {
  }

  protected static Lexicon lex = Lexicon.make("aapup");
}
