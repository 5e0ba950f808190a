package com.tridium.alarm.ui.audio;

import com.tridium.alarm.ui.BAlarmConsoleOptions;

import org.junit.jupiter.api.Test;

/** The console's default alarm sound (a module file) is read by the player as an audio file. */
class MediaPlayerTest
{
  @Test
  void playsTheConsolesDefaultSound() throws Exception
  {
    new MediaPlayer().processMediaObject(new BAlarmConsoleOptions().getDefaultSoundFile().get());
  }
}
