/*
 * Provides a folder with a single child, motionDetected, whose default value is a motion-detected
 * discovery leaf. The camera event extension uses an instance of this folder as the default of its
 * hidden discovery folder property.
 */
package com.tridium.naxisVideo.event;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;
import javax.baja.util.Lexicon;

/**
 * BAxisVideoEventDiscoveryList provides discovery objects for proxy points. 
 */
public class BAxisVideoEventDiscoveryList
  extends BFolder
{

////////////////////////////////////////////////////////////////
// Property "motionDetected"
////////////////////////////////////////////////////////////////

  /**
   * Motion Detected point
   */
  public static final Property motionDetected = newProperty(0, new BAxisVideoEventMDLeaf(), null);

  /**
   * Get the 'motionDetected'.
   * @see #motionDetected
   */
  public BAxisVideoEventDiscoveryLeaf getMotionDetected() { return (BAxisVideoEventDiscoveryLeaf)get(motionDetected); }
  
  /**
   * Set the 'motionDetected'.
   * @see #motionDetected
   */
  public void setMotionDetected(BAxisVideoEventDiscoveryLeaf v) { set(motionDetected, v, null); }
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /**
   * Registers this class with the Baja type system, and getType returns it for every instance.
   */
  public static final Type TYPE = Sys.loadType(BAxisVideoEventDiscoveryList.class);

  /**
   * Lexicon bound to this class, loaded once when the class initializes.
   */
  public static final Lexicon LEX = Lexicon.make(BAxisVideoEventDiscoveryList.class);
}
