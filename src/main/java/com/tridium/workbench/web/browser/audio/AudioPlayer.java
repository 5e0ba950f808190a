package com.tridium.workbench.web.browser.audio;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.file.BAbstractFile;
import javax.baja.naming.BOrd;
import javax.baja.util.ExecutorUtil;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

/**
 * The AudioPlayer class plays sounds on the {@link javax.sound.sampled.SourceDataLine} based on the given ORD.
 */
public final class AudioPlayer
{
  /**
   * Private constructor for the shared instance
   */
  private AudioPlayer()
  {
    // The shared instance plays sounds one at a time on a single background thread, so a new sound
    // queues behind the one already playing.
    this.soundFutures = Collections.synchronizedList(new ArrayList<>());
    this.executor = ExecutorUtil.newSingleThreadBackgroundExecutor(
      "browserAudioPlayer",
      60,
      TimeUnit.SECONDS);
  }

  /**
   * Instantiate AudioPlayer with a custom soundFutures list and a custom executor service
   * @param soundFutures - the list of {@link SoundFutureData} containing the {@link BOrd} and the future for the thread playing it
   * @param executor - the ExecutorService that the sounds will be played on
   */
  public AudioPlayer(List<SoundFutureData> soundFutures, ExecutorService executor)
  {
    this.soundFutures = soundFutures;
    this.executor = executor;
  }

  /**
   * Plays the given sound
   * @param sound - the ORD for the sound file to be played
   */
  public void play(BOrd sound)
  {
    synchronized (soundFutures)
    {
      clearDoneSoundFutures();
      // A sound that is still queued or playing is not submitted again; play is a no-op for a
      // duplicate ORD until its future is done or stopped.
      if (soundFutures.stream().noneMatch(soundFutureData -> soundFutureData.sound.equals(sound)))
      {
        soundFutures.add(new SoundFutureData(sound, executor.submit(() -> playSound(sound))));
      }
    }
  }

  /**
   * Stops the given sound if it is being played. If the sound is not currently playing nothing happens
   *
   * @param sound - the ORD for the sound file to be stopped if current playing
   */
  public void stop(BOrd sound)
  {
    // collect the futures under the lock and cancel them outside of it
    final List<Future<?>> futuresToCancel = new ArrayList<>();
    synchronized (soundFutures)
    {
      soundFutures.removeIf(soundFutureData ->
      {
        boolean remove = soundFutureData.sound.equals(sound);
        if (remove)
          futuresToCancel.add(soundFutureData.future);
        return remove;
      });

    }
    // Cancelling with interrupt stops the read loop in playSound at its next check; a sound still
    // queued never starts.
    futuresToCancel.forEach(future -> future.cancel(true));
  }

  /**
   * Plays the sound from the sound ORD on the javax.sound.sampled.SourceDataLine.
   *
   * The playSound method will obtain the sound from the BOrd, and get the AudioInputStream from the input stream.
   * Then it will get the format, and make sure the format is supported, and then attempt to get
   * the javax.sound.sampled.SourceDataLine for the specified format. When the line is obtained it will open
   * the line, and begin to read the bytes and playing till the end of the AudioInputStream is reached. After
   * the playing has completed the drain method is called on the line.
   *
   * @param soundOrd the ORD pointing to the audio file. The ORD must resolve to a {@link BAbstractFile}; the input
   *                 stream will be retrieved from that object. Any failure is logged
   */
  private void playSound(BOrd soundOrd)
  {
    try
    {
      // Access the file object
      final BAbstractFile file = (BAbstractFile) soundOrd.get();

      // Get an input stream to the Workbench Sound
      try (InputStream in = file.getInputStream();
           InputStream bufferedIn = new BufferedInputStream(in);
           // From the input stream get an AudioInputStream
           AudioInputStream audioInputStream = AudioSystem.getAudioInputStream(bufferedIn))
      {
        // Get the audio format from the stream
        final AudioFormat audioFormat = audioInputStream.getFormat();
        // Specify that we want data from the source data
        final DataLine.Info info = new DataLine.Info(SourceDataLine.class, audioFormat);
        if (!AudioSystem.isLineSupported(info))
        {
          LOG.warning("Unsupported audio format: " + audioFormat);
        }
        else
        {
          // Get the source data line
          try (SourceDataLine dataLine = (SourceDataLine) AudioSystem.getLine(info))
          {
            // open the source data line
            dataLine.open(audioFormat);
            // set the line to start reading data
            dataLine.start();
            // Create a buffer for reading the data
            final byte[] buffer = new byte[(int)file.getSize() > 4_096 ? 4_096 : (int)file.getSize()];
            int bytesRead;
            // While the stream has more bytes, and the thread has not been interrupted read bytes to the buffer
            while (!Thread.currentThread().isInterrupted() && (bytesRead = audioInputStream.read(buffer, 0, buffer.length)) >= 0)
            {
              // Write the bytes to the data line
              dataLine.write(buffer, 0, bytesRead);
            }
            // Block until all audio has been played
            dataLine.drain();
          }
        }
      }
    }
    catch (Exception err)
    {
      LOG.log(Level.SEVERE, "Unable to play sound", err);
    }
    finally
    {
      // Runs on every exit, but the current future is not yet done here, so its own entry is only
      // removed by a later play or clear.
      clearDoneSoundFutures();
    }
  }

  /**
   * Removes the sounds from the list whose futures are done
   */
  private void clearDoneSoundFutures()
  {
    synchronized (soundFutures)
    {
      soundFutures.removeIf(soundFutureData -> soundFutureData.future.isDone());
    }
  }

  public static AudioPlayer getInstance()
  {
    return AudioPlayerHolder.INSTANCE;
  }

  /**
   * Private holder class for lazy loading of the AudioPlayer
   */
  private static class AudioPlayerHolder
  {
    /**
     * Created on first call to getInstance, through the class-holder idiom.
     */
    private static final AudioPlayer INSTANCE = new AudioPlayer();
  }

  /**
   * Class representing data to keep track of sounds and threads playing them
   */
  public static final class SoundFutureData
  {
    private SoundFutureData(BOrd sound, Future<?> future)
    {
      this.sound = sound;
      this.future = future;
    }

    public BOrd getSound()
    {
      return sound;
    }

    public Future<?> getFuture()
    {
      return future;
    }

    private BOrd sound;
    private Future<?> future;
  }

  private static final Logger LOG = Logger.getLogger("browserAudioPlayer");
  // Sounds currently submitted for playing, guarded by synchronizing on the list
  private final List<SoundFutureData> soundFutures;
  // Executor the sounds are played on
  private final ExecutorService executor;
}
