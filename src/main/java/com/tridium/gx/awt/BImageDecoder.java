package com.tridium.gx.awt;

import java.awt.Image;

import javax.baja.gx.BTransform;
import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BImageDecoder is the basic mechanism for decoding
 * the image bytes for a BImage.
 */
public abstract class BImageDecoder
  extends BObject
{


  /**
   * Return the Type of this object.
   */
  public Type getType()
  {
    // Type under which this class is registered with Sys.
    return TYPE;
  }
  ////////////////////////////////////////////////////////////////
  // API
  ////////////////////////////////////////////////////////////////

  /**
   * Decode the image from the given bytes.
   *
   * @param source the ord identifying the image data.
   * @param bytes the image data
   * @param scale a pre-scale to resize the image at creation
   */
  public abstract void decode(BOrd source, byte[] bytes, BTransform.Scale scale);

  /**
   * Return the java.awt.Image from the decoded data.
   */
  public abstract Image getImage();

  /**
   * Animator for multi frame images, or null when the image is still.
   */
  public abstract ImageAnimator getAnimator();

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BImageDecoder.class);
  
}
