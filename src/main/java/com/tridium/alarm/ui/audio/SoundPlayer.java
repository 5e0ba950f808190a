package com.tridium.alarm.ui.audio;

import com.tridium.alarm.ui.IAudioPlayer;

import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import javax.baja.nre.util.Array;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.util.Queue;

// a client class should create an instance of this.
// add the source to media player.
// when ack arrives, it should remove the source from media player.
// when all alarms are acked, it should stop the media player.
public class SoundPlayer 
  implements IAudioPlayer 
{
  // Constructors

  public SoundPlayer()
  {
  }

  /**
   * Constructor.
   * Create a SoundPlayer with the delay between each playing of sound.
   * @param delay time between two play calls.
   */
  public SoundPlayer(BRelTime delay)
  {
    this.delay = delay;
  }

  // Public/Protected Methods

  // Use to add a media object to this media player.
  public synchronized boolean addMediaObject(BValue source, Object sound)
  {
    // Each new source enqueues its sound again. A sound shared by two sources therefore sits in
    // the queue twice.
    Array<BValue> sources = soundToSourcesMap.get(sound);
    if (sources == null)
    {
      sources = new Array(BValue.class);
      sources.add(source);
      soundToSourcesMap.put(sound, sources);
      sourceToSoundMap.put(source, sound);
      media.enqueue(sound);
      return true;
    }
    else
    {
      // The same source added twice for one sound returns false and queues nothing.
      if (!sources.contains(source))
      {
        sources.add(source);
        soundToSourcesMap.put(sound, sources);
        sourceToSoundMap.put(source, sound);
        media.enqueue(sound);
        return true;
      }
    }
    return false;
  }

  public synchronized void removeMediaObject(BValue source)
  {
    // The sound stays in the queue. PlayThread skips it once its entry in soundToSourcesMap is
    // gone.
    Object sound = sourceToSoundMap.remove(source);
    Array<BValue> sources = soundToSourcesMap.get(sound);
    if (sources != null)
    {
      sources.remove(source);

      if (sources.size() == 0)
      {
        soundToSourcesMap.remove(sound);
      }
    }
  }

  // Test if we actually have any media objects
  public synchronized boolean hasMediaObjects()
  {
    // Both checks are needed because the queue can still hold sounds whose sources have all been
    // removed.
    return media.size() > 0 && soundToSourcesMap.size() > 0;
  }

  public void setDelay(BRelTime delay)
  {
    // Delays under 1000 ms are raised to 1000 ms, so 250 ms becomes 1 s. The constructors and
    // play(boolean, BRelTime) store the delay without this floor.
    if (delay.getMillis() < 1000L)
    {
      this.delay = BRelTime.make(1000L);
    }
    else
    {
      this.delay = delay;
    }
  }

  public BRelTime getDelay()
  {
    return delay;
  }

  public void beep()
  {
    Toolkit.getDefaultToolkit().beep();
  }

  // Role to process the media object here. Subclasses should override this
  // method to use the media object to play a sound.
  protected void processMediaObject(Object obj) throws Exception
  {
    beep();
  }

  public boolean isPlaying()
  {
    return isPlaying;
  }

  public void play()
    throws Exception
  {
    play(true);
  }

  public void play(boolean continuous)
    throws Exception
  {
    play(continuous, delay);
  }

  public synchronized void play(boolean continuous, BRelTime delay)
    throws Exception
  {
    // The delay is stored even when already playing. A running thread picks it up at its next
    // sleep.
    this.delay = delay;

    // Make sure we have at least one media object.
    if (media.isEmpty())
      throw new Exception("Cannot play: Media File(s) not specified.");

    // If we're already playing and no stop is pending, don't go ahead and do this.
    if (isPlaying && !stopRequest)
      return;

    stopRequest = false;
    isPlaying = true;
    PlayThread play = new PlayThread(continuous);
    playThread = play;
    play.start();
  }

  public synchronized void stop()
  {
    // The flag makes a running thread exit between sound chunks or at its next dequeue. Clearing
    // the maps and queue drops every source, so nothing is replayed.
    stopRequest = true;
    soundToSourcesMap.clear();
    sourceToSoundMap.clear();
    media.clear();
  }

  /**
   * Runs one pass over the queue. In continuous mode it keeps cycling, requeueing each played
   * sound until stopped or until the queue empties.
   */
  private class PlayThread extends Thread
  {
    PlayThread(boolean continuous)
    {
      super("Alarm: MediaPlayer");
      this.continuous = continuous;
    }

    public void run()
    {
      try
      {
        // Loop over all the sounds in the sources and continue playing.
        while (!media.isEmpty())
        {
          Object obj;
          // stopRequest is checked after dequeuing, so a stop discards the dequeued item rather
          // than playing it.
          synchronized (SoundPlayer.this)
          {
            if (playThread != this)
              break;
            obj = media.dequeue();
          }

          if (stopRequest)
            break;

          // To be still on the list, the sound must exist in the map.
          // Perhaps a source was removed whose sound is still in the list.
          boolean hasSources;
          synchronized (SoundPlayer.this)
          {
            hasSources = soundToSourcesMap.get(obj) != null;
          }
          if (hasSources)
          {
            processMediaObject(obj);
            // A thread that a newer play has replaced does not requeue, so the sound is not queued
            // twice.
            synchronized (SoundPlayer.this)
            {
              if (continuous && playThread == this)
                media.enqueue(obj);
            }
          }

          // Pause and continue processing the next player in event queue.
          try
          {
            // The pause follows every dequeued item, including sounds skipped because they have no
            // sources.
            Thread.sleep(delay.getMillis());
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        } // end while
      }
      catch (Exception e)
      {
        logger.severe("BAlarmConsole.soundAlarm: failed to play alarm sound: " + e);
      }

      // Listeners are told only on an explicit stop, or when a one-shot run has emptied the queue,
      // and not by a thread that a newer play has replaced.
      boolean fire;
      synchronized (SoundPlayer.this)
      {
        fire = playThread == this && (stopRequest || (!continuous && media.isEmpty()));
        if (playThread == this)
        {
          stopRequest = false;
          isPlaying = false;
          // Leftover entries are cleared so the next play starts from sources added afterwards.
          media.clear();
        }
      }
      if (fire)
      {
        // Fire the mediaPlayerStopped callback...
        fireMediaPlayerStopped();
      }
    }

    private final boolean continuous;
  }

  // Event Handling
  public void fireMediaPlayerStopped()
  {
    // Fire the mediaPlayerStopped callback...
    for (MediaPlayerListener m : listeners)
    {
      m.mediaPlayerStopped();
    }
  }

  public void addListener(MediaPlayerListener m)
  {
    listeners.add(m);
  }

  public void removeListener(MediaPlayerListener m)
  {
    listeners.remove(m);
  }

  // attributes
  protected volatile boolean stopRequest = false;
  protected Queue media = new Queue();
  protected HashMap<Object, Array<BValue>> soundToSourcesMap = new HashMap<Object, Array<BValue>>();
  protected HashMap<BValue, Object> sourceToSoundMap = new HashMap<BValue, Object>();
  protected volatile boolean isPlaying = false;
  private PlayThread playThread;

  /**
   * One second by default, which matches the floor setDelay enforces.
   */
  protected BRelTime delay = BRelTime.make(1000L);

  public final static Logger logger = Logger.getLogger("bajaui");

  private final List<MediaPlayerListener> listeners = new ArrayList<MediaPlayerListener>();
}
