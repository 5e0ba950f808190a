package com.tridium.alarm.ui;

import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;

/**
 * Plays alarm audio from a list of media objects, with an optional delay and repeat.
 */
public interface IAudioPlayer
{
  /**
   * Adds a media object linked with its source; the boolean tells whether it was added.
   */
  public boolean addMediaObject(BValue oMediaObject, Object pSource );

  /**
   * Removes the specified media object from the internal media objects list.
   * @param oMediaObject the media object to remove
   */
  public void removeMediaObject(BValue oMediaObject);
  
  /** 
   * Checks if media object list has at least 1 media object 
   */
  public boolean hasMediaObjects();
  
  /**
   * Delay between time when the audio play request was made and 
   * the time when audio is actually broadcasted 
   * @param dIntervalTime, default delay to apply
   */
  public void setDelay(BRelTime dIntervalTime);
  
  
  /**
  * Get the Delay duration time
  * @return BRelTime
  */
 public BRelTime getDelay();
 
  
  /*
   * Emit a beep
   */
  public void beep();
  
  /*
   *Shows whether audio is playing
   *@return True if audio is being  played.
   */
  public boolean isPlaying();
  
  /*
   * Plays the audio a single time .
   */
  public void play() throws Exception;
  
  /*
   * Plays the audio.
   * @param bRepeating if true plays the audio continuously.
   */
  public void play(boolean bRepeating) throws Exception;
  
  /*
   * Plays the audio with the specified duration time for pausing between each loop
   * @param bRepeating if true plays the audio continuously.
   * @param delay  delay to apply before next for repeating sound
   */
  public void play(boolean bRepeating, BRelTime delay ) throws Exception;

  /**
   * Stops the playback.
   */
  public void stop();

  /**
   * Allows the add of objects that listen for player state change ( playerStopped event ).
   * @param pMediaPlayerListener The listener object to be added.
   */
  public void addListener(MediaPlayerListener pMediaPlayerListener);

  /**
   * Allows the remove of objects that listen for player state change ( playerStopped event ).
   * @param pMediaPlayerListener The listener object to be removed.
   */
  public void removeListener(MediaPlayerListener pMediaPlayerListener);

   /**
    * Interface to be implemented by objects that want to be informed of state changes of the player.
    */
   public interface MediaPlayerListener
   {
    /**
     * Fired when the player has stopped.
     */
     public void mediaPlayerStopped();
  }
}
