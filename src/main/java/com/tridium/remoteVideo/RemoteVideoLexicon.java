package com.tridium.remoteVideo;

import javax.baja.util.Lexicon;

public class RemoteVideoLexicon
{
  /**
   * Built once when the class loads, from this class.
   */
  public static final Lexicon LEX = Lexicon.make(RemoteVideoLexicon.class);
}
