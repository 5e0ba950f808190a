/*
 * Holds the settings of a multi-camera playback view: sixteen camera ord slots, stream choices
 * (aspect ratio, frame rate, resolution, compression, Fox video stream), a layout choice, and five
 * boolean hide flags for aspect ratio, frame rate, resolution, compression and layout. Each
 * setting is a Niagara property whose typed getter reads the slot and whose setter writes it with
 * a null context. A hidden property records the most recently viewed camera, and it can also be
 * written remotely through a Fox RPC that needs write permission. The class registers its Type
 * through Sys.loadType and reports a fixed module icon.
 */
package com.tridium.videoDriver.camera;

import com.tridium.videoDriver.enums.BFoxVideoStreamEnum;
import com.tridium.videoDriver.enums.BVideoCompressionEnum;
import com.tridium.videoDriver.enums.BVideoFrameRateEnum;
import com.tridium.videoDriver.enums.BVideoMultistreamAspectRatioEnum;
import com.tridium.videoDriver.enums.BVideoMultistreamLayoutTypesEnum;
import com.tridium.videoDriver.enums.BVideoResolutionEnum;

import javax.baja.naming.BOrd;
import javax.baja.rpc.NiagaraRpc;
import javax.baja.rpc.Transport;
import javax.baja.rpc.TransportType;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BVideoPlaybackMultistream
  extends BVideoPlaybackChooser
{

  //region Properties

  // flags 4: hidden
  public static final Property mostRecentCameraViewed = newProperty(4, BOrd.NULL, null);

  /**
   * Casts the stored slot value back to BOrd; the value is BOrd.NULL until something sets it.
   */
  public BOrd getMostRecentCameraViewed()
  {
    return (BOrd) get(mostRecentCameraViewed);
  }

  ;

  public void setMostRecentCameraViewed(BOrd v)
  {
    set(mostRecentCameraViewed, v, null);
  }

  ;

  /**
   * Flags 0 leaves the slot visible and editable, unlike the hidden slot above; the default lets
   * the camera's own aspect ratio apply.
   */
  public static final Property aspectRatio = newProperty(0, BVideoMultistreamAspectRatioEnum.inherit_from_camera, null);

  public BVideoMultistreamAspectRatioEnum getAspectRatio()
  {
    return (BVideoMultistreamAspectRatioEnum) get(aspectRatio);
  }

  ;

  public void setAspectRatio(BVideoMultistreamAspectRatioEnum v)
  {
    set(aspectRatio, v, null);
  }

  ;

  /**
   * Frame rate, resolution and compression each start at their enum's low constant, so a new view
   * asks for the lightest stream until edited.
   */
  public static final Property frameRate = newProperty(0, BVideoFrameRateEnum.low, null);

  public BVideoFrameRateEnum getFrameRate()
  {
    return (BVideoFrameRateEnum) get(frameRate);
  }

  ;

  public void setFrameRate(BVideoFrameRateEnum v)
  {
    set(frameRate, v, null);
  }

  ;

  public static final Property resolution = newProperty(0, BVideoResolutionEnum.low, null);

  public BVideoResolutionEnum getResolution()
  {
    return (BVideoResolutionEnum) get(resolution);
  }

  ;

  public void setResolution(BVideoResolutionEnum v)
  {
    set(resolution, v, null);
  }

  ;

  public static final Property compression = newProperty(0, BVideoCompressionEnum.low, null);

  public BVideoCompressionEnum getCompression()
  {
    return (BVideoCompressionEnum) get(compression);
  }

  ;

  public void setCompression(BVideoCompressionEnum v)
  {
    set(compression, v, null);
  }

  ;

  /**
   * Defaults to the inherit constant instead of naming a stream.
   */
  public static final Property videoStreamFox = newProperty(0, BFoxVideoStreamEnum.inherit, null);

  public BFoxVideoStreamEnum getVideoStreamFox()
  {
    return (BFoxVideoStreamEnum) get(videoStreamFox);
  }

  ;

  public void setVideoStreamFox(BFoxVideoStreamEnum v)
  {
    set(videoStreamFox, v, null);
  }

  ;

  /**
   * The default is a BVideoMultistreamLayoutTypesEnum constant, but the accessors below are typed
   * as the wider BFrozenEnum.
   */
  public static final Property layout = newProperty(0, BVideoMultistreamLayoutTypesEnum.grid2x2, null);

  /**
   * Callers that need the layout constants must cast the result to
   * BVideoMultistreamLayoutTypesEnum themselves.
   */
  public BFrozenEnum getLayout()
  {
    return (BFrozenEnum) get(layout);
  }

  ;

  /**
   * Accepts any BFrozenEnum, so the compiler does not limit this setter to layout constants.
   */
  public void setLayout(BFrozenEnum v)
  {
    set(layout, v, null);
  }

  ;

  /**
   * All five hide flags start false.
   */
  public static final Property hideAspectRatio = newProperty(0, false, null);

  public boolean getHideAspectRatio()
  {
    // getBoolean returns the primitive directly, so no cast or boxing is needed as with the enum
    // and ord slots.
    return getBoolean(hideAspectRatio);
  }

  ;

  public void setHideAspectRatio(boolean v)
  {
    // setBoolean writes the primitive with a null context, like the object setters.
    setBoolean(hideAspectRatio, v, null);
  }

  ;

  public static final Property hideFrameRate = newProperty(0, false, null);

  public boolean getHideFrameRate()
  {
    return getBoolean(hideFrameRate);
  }

  ;

  public void setHideFrameRate(boolean v)
  {
    setBoolean(hideFrameRate, v, null);
  }

  ;

  public static final Property hideResolution = newProperty(0, false, null);

  public boolean getHideResolution()
  {
    return getBoolean(hideResolution);
  }

  ;

  public void setHideResolution(boolean v)
  {
    setBoolean(hideResolution, v, null);
  }

  ;

  public static final Property hideCompression = newProperty(0, false, null);

  public boolean getHideCompression()
  {
    return getBoolean(hideCompression);
  }

  ;

  public void setHideCompression(boolean v)
  {
    setBoolean(hideCompression, v, null);
  }

  ;

  public static final Property hideLayout = newProperty(0, false, null);

  public boolean getHideLayout()
  {
    return getBoolean(hideLayout);
  }

  ;

  public void setHideLayout(boolean v)
  {
    setBoolean(hideLayout, v, null);
  }

  ;

  /**
   * Camera slots 1 to 16 all default to BOrd.NULL, so an unassigned slot can be told apart by
   * comparing with BOrd.NULL.
   */
  public static final Property camera1 = newProperty(0, BOrd.NULL, null);

  public BOrd getCamera1()
  {
    // Same cast pattern as the other ord getters; the stored value is whatever ord was last set.
    return (BOrd) get(camera1);
  }

  ;

  public void setCamera1(BOrd v)
  {
    set(camera1, v, null);
  }

  ;

  public static final Property camera2 = newProperty(0, BOrd.NULL, null);

  public BOrd getCamera2()
  {
    return (BOrd) get(camera2);
  }

  ;

  public void setCamera2(BOrd v)
  {
    set(camera2, v, null);
  }

  ;

  public static final Property camera3 = newProperty(0, BOrd.NULL, null);

  public BOrd getCamera3()
  {
    return (BOrd) get(camera3);
  }

  ;

  public void setCamera3(BOrd v)
  {
    set(camera3, v, null);
  }

  ;

  public static final Property camera4 = newProperty(0, BOrd.NULL, null);

  public BOrd getCamera4()
  {
    return (BOrd) get(camera4);
  }

  ;

  public void setCamera4(BOrd v)
  {
    set(camera4, v, null);
  }

  ;

  public static final Property camera5 = newProperty(0, BOrd.NULL, null);

  public BOrd getCamera5()
  {
    return (BOrd) get(camera5);
  }

  ;

  public void setCamera5(BOrd v)
  {
    set(camera5, v, null);
  }

  ;

  public static final Property camera6 = newProperty(0, BOrd.NULL, null);

  public BOrd getCamera6()
  {
    return (BOrd) get(camera6);
  }

  ;

  public void setCamera6(BOrd v)
  {
    set(camera6, v, null);
  }

  ;

  public static final Property camera7 = newProperty(0, BOrd.NULL, null);

  public BOrd getCamera7()
  {
    return (BOrd) get(camera7);
  }

  ;

  public void setCamera7(BOrd v)
  {
    set(camera7, v, null);
  }

  ;

  public static final Property camera8 = newProperty(0, BOrd.NULL, null);

  public BOrd getCamera8()
  {
    return (BOrd) get(camera8);
  }

  ;

  public void setCamera8(BOrd v)
  {
    set(camera8, v, null);
  }

  ;

  public static final Property camera9 = newProperty(0, BOrd.NULL, null);

  public BOrd getCamera9()
  {
    return (BOrd) get(camera9);
  }

  ;

  public void setCamera9(BOrd v)
  {
    set(camera9, v, null);
  }

  ;

  public static final Property camera10 = newProperty(0, BOrd.NULL, null);

  public BOrd getCamera10()
  {
    return (BOrd) get(camera10);
  }

  ;

  public void setCamera10(BOrd v)
  {
    set(camera10, v, null);
  }

  ;

  public static final Property camera11 = newProperty(0, BOrd.NULL, null);

  public BOrd getCamera11()
  {
    return (BOrd) get(camera11);
  }

  ;

  public void setCamera11(BOrd v)
  {
    set(camera11, v, null);
  }

  ;

  public static final Property camera12 = newProperty(0, BOrd.NULL, null);

  public BOrd getCamera12()
  {
    return (BOrd) get(camera12);
  }

  ;

  public void setCamera12(BOrd v)
  {
    set(camera12, v, null);
  }

  ;

  public static final Property camera13 = newProperty(0, BOrd.NULL, null);

  public BOrd getCamera13()
  {
    return (BOrd) get(camera13);
  }

  ;

  public void setCamera13(BOrd v)
  {
    set(camera13, v, null);
  }

  ;

  public static final Property camera14 = newProperty(0, BOrd.NULL, null);

  public BOrd getCamera14()
  {
    return (BOrd) get(camera14);
  }

  ;

  public void setCamera14(BOrd v)
  {
    set(camera14, v, null);
  }

  ;

  public static final Property camera15 = newProperty(0, BOrd.NULL, null);

  public BOrd getCamera15()
  {
    return (BOrd) get(camera15);
  }

  ;

  public void setCamera15(BOrd v)
  {
    set(camera15, v, null);
  }

  ;

  public static final Property camera16 = newProperty(0, BOrd.NULL, null);

  public BOrd getCamera16()
  {
    return (BOrd) get(camera16);
  }

  ;

  public void setCamera16(BOrd v)
  {
    set(camera16, v, null);
  }

  ;
  //endregion Properties

  //region Type

  @Override
  public Type getType()
  {
    // Returns the static TYPE so the framework resolves this instance to the class registered
    // below.
    return TYPE;
  }

  /**
   * Sys.loadType builds the Type from the class and its static Property fields.
   */
  public static final Type TYPE = Sys.loadType(BVideoPlaybackMultistream.class);
  //endregion Type

  public BIcon getIcon()
  {
    // Returns the shared static icon, so every instance reports the same image.
    return icon;
  }

  /**
   * Exposed over the Fox transport, with "w" as the required permission; the Object parameter
   * carries the value sent by the remote caller.
   */
  @NiagaraRpc(transports = @Transport(type = TransportType.fox), permissions = "w")
  public void setMostRecentViewedRpc(Object obj, Context cx)
  {
    // Casts the argument to BOrd, so an argument of any other type throws ClassCastException
    // before the property changes; the write then goes through the normal setter on the hidden
    // slot.
    setMostRecentCameraViewed((BOrd) obj);
  }

  /**
   * Built from a module ord once, when the class is initialized, and shared by all instances
   * through getIcon.
   */
  private static final BIcon icon = BIcon.make("module://videoDriver/icons/surveillance.png");
}
