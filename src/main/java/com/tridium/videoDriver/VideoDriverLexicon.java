/*
 * Looks up localized text for the videoDriver module, filling the lexicon entry named by lexKey
 * with one or two argument values.
 */
package com.tridium.videoDriver;

import javax.baja.util.Lexicon;

public class VideoDriverLexicon {

  public static String getLexString(String lexKey, Object val) {
    return LEX.getText(lexKey, new Object[]{val});
  }

  public static String getLexString(String lexKey, Object val, Object val2) {
    return LEX.getText(lexKey, new Object[]{val, val2});
  }

  public static final Lexicon LEX =
    Lexicon.make(VideoDriverLexicon.class);

}
