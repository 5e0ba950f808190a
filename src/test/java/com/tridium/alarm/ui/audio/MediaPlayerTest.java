package com.tridium.alarm.ui.audio;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;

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

  /** A new alarm's sound, played right after a stop while the stopped thread still pauses, plays. */
  @Test
  void aSoundPlayedRightAfterAStopPlays() throws Exception
  {
    List<Object> played = Collections.synchronizedList(new ArrayList<>());
    SoundPlayer player = new SoundPlayer() { protected void processMediaObject(Object obj) { played.add(obj); } };
    player.addMediaObject(BString.make("a"), "first");
    player.play(true, BRelTime.make(1000L));
    for (int i = 0; i < 200 && played.isEmpty(); i++) Thread.sleep(10);
    player.stop();
    player.addMediaObject(BString.make("b"), "second");
    player.play(true, BRelTime.make(1000L));
    for (int i = 0; i < 200 && !played.contains("second"); i++) Thread.sleep(10);
    player.stop();
    assertTrue(played.contains("second"), played.toString());
  }
}
