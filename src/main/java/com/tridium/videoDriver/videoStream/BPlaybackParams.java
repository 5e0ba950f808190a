/*
 * Holds the settings of one video playback request as a struct of typed properties, each with its
 * own default, and converts the whole struct to and from a string. Callers either build it with
 * one of the constructors, which set a subset of properties and leave the rest at their defaults,
 * or fill it through the setters. HttpResponseHeaderUtil later stores response header facets into
 * httpRspHeader. encodeToBogString writes every property into a value document string, and
 * decodeFromBogString reads such a string back into this same instance, so a string made from one
 * instance can restore the settings of another.
 */
package com.tridium.videoDriver.videoStream;

import com.tridium.videoDriver.enums.BPlaybackSpeedEnum;
import com.tridium.videoDriver.enums.BPlaybackTypeEnum;
import com.tridium.videoDriver.enums.BVideoAspectRatioEnum;
import com.tridium.videoDriver.enums.BVideoCompressionEnum;
import com.tridium.videoDriver.enums.BVideoFrameRateEnum;
import com.tridium.videoDriver.enums.BVideoResolutionEnum;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.baja.gx.BColor;
import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BStruct;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * <p>Every playback request includes a {@link BPlaybackParams} object that
 * specifies the playback type.</p>
 *
 *  BPlaybackParams object may also specify:
 * <ol>
 * <li>The playback speed</li>
 * <li>The background color</li>
 * <li>The aspect ratio</li>
 * <li>The maximum resolution</li>
 * <li>The frame rate</li>
 * <li>The maximum compression</li>
 * </ol>
 */

@NiagaraProperty
(
  name = "timeIndex",
  type = "baja:AbsTime",
  defaultValue = "BAbsTime.NULL"
)
@NiagaraProperty
(
  name = "playbackType",
  type = "com.tridium.videoDriver.enums.BPlaybackTypeEnum",
  defaultValue = "BPlaybackTypeEnum.live"
)
@NiagaraProperty
(
  name = "playbackSpeed",
  type = "com.tridium.videoDriver.enums.BPlaybackSpeedEnum",
  defaultValue = "BPlaybackSpeedEnum.x1"
)
@NiagaraProperty
(
   name = "backgroundColor",
   type = "baja:Color",
   defaultValue = "BColor.black"
)
@NiagaraProperty
(
  name = "aspectRatio",
  type = "com.tridium.videoDriver.enums.BVideoAspectRatioEnum",
  defaultValue = "BVideoAspectRatioEnum.inherit_from_stream"
)
@NiagaraProperty
(
  name = "resolution",
  type = "com.tridium.videoDriver.enums.BVideoResolutionEnum",
  defaultValue = "BVideoResolutionEnum.medium"
)
@NiagaraProperty
(
  name = "frameRate",
  type = "com.tridium.videoDriver.enums.BVideoFrameRateEnum",
  defaultValue = "BVideoFrameRateEnum.low"
)
@NiagaraProperty
(
  name = "compression",
  type = "com.tridium.videoDriver.enums.BVideoCompressionEnum",
  defaultValue = "BVideoCompressionEnum.medium"
)
@NiagaraProperty
(
  name = "videoFacets",
  type = "baja:Facets",
  defaultValue = "BFacets.NULL"
)
@NiagaraProperty
(
  name = "httpRspHeader",
  type = "baja:Facets",
  defaultValue = "BFacets.NULL"
)
@NiagaraProperty
(
   name = "videoSourceOrd",
   type = "baja:Ord",
   defaultValue = "BOrd.NULL"
 )
@NiagaraProperty
(
   name = "videoSourceOrds",
   type = "baja:OrdList",
   defaultValue = "BOrdList.NULL"
)
public class BPlaybackParams
  extends BStruct
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public static final Property timeIndex = newProperty(0, BAbsTime.NULL, null);

  // Defaults to BAbsTime.NULL, so a request that never sets a time index carries the null time
  // rather than a real instant.
  public BAbsTime getTimeIndex() { return (BAbsTime)get(timeIndex); }

  public void setTimeIndex(BAbsTime v) { set(timeIndex, v, null); }

  public static final Property playbackType = newProperty(0, BPlaybackTypeEnum.live, null);

  // Defaults to live, so a new instance describes a live request unless the type is changed.
  public BPlaybackTypeEnum getPlaybackType() { return (BPlaybackTypeEnum)get(playbackType); }

  public void setPlaybackType(BPlaybackTypeEnum v) { set(playbackType, v, null); }

  public static final Property playbackSpeed = newProperty(0, BPlaybackSpeedEnum.x1, null);

  public BPlaybackSpeedEnum getPlaybackSpeed() { return (BPlaybackSpeedEnum)get(playbackSpeed); }

  public void setPlaybackSpeed(BPlaybackSpeedEnum v) { set(playbackSpeed, v, null); }

  // Holds a BColor only, defaulting to black; the five-argument constructor overwrites it with
  // whatever color it receives.
  public static final Property backgroundColor = newProperty(0, BColor.black, null);

  public BColor getBackgroundColor() { return (BColor)get(backgroundColor); }

  public void setBackgroundColor(BColor v) { set(backgroundColor, v, null); }

  // Defaults to inherit_from_stream, and the three-argument constructor leaves it there.
  public static final Property aspectRatio = newProperty(0, BVideoAspectRatioEnum.inherit_from_stream, null);

  public BVideoAspectRatioEnum getAspectRatio() { return (BVideoAspectRatioEnum)get(aspectRatio); }

  public void setAspectRatio(BVideoAspectRatioEnum v) { set(aspectRatio, v, null); }

  public static final Property resolution = newProperty(0, BVideoResolutionEnum.medium, null);

  public BVideoResolutionEnum getResolution() { return (BVideoResolutionEnum)get(resolution); }

  public void setResolution(BVideoResolutionEnum v) { set(resolution, v, null); }

  public static final Property frameRate = newProperty(0, BVideoFrameRateEnum.low, null);

  public BVideoFrameRateEnum getFrameRate() { return (BVideoFrameRateEnum)get(frameRate); }

  public void setFrameRate(BVideoFrameRateEnum v) { set(frameRate, v, null); }

  public static final Property compression = newProperty(0, BVideoCompressionEnum.medium, null);

  public BVideoCompressionEnum getCompression() { return (BVideoCompressionEnum)get(compression); }

  public void setCompression(BVideoCompressionEnum v) { set(compression, v, null); }

  // Extra facets for the video; HttpResponseHeaderUtil.encodeHttpResponseHeader merges these with
  // the HTTP response header facets into httpRspHeader, so they must be set before that call to
  // appear there.
  public static final Property videoFacets = newProperty(0, BFacets.NULL, null);

  public BFacets getVideoFacets() { return (BFacets)get(videoFacets); }

  public void setVideoFacets(BFacets v) { set(videoFacets, v, null); }

  // Stays BFacets.NULL until HttpResponseHeaderUtil.encodeHttpResponseHeader or a direct set
  // writes it.
  public static final Property httpRspHeader = newProperty(0, BFacets.NULL, null);

  public BFacets getHttpRspHeader() { return (BFacets)get(httpRspHeader); }

  public void setHttpRspHeader(BFacets v) { set(httpRspHeader, v, null); }

  // A single ord and an ord list are kept as separate properties; nothing in this class keeps them
  // consistent, so setting one leaves the other unchanged.
  public static final Property videoSourceOrd = newProperty(0, BOrd.NULL, null);

  public BOrd getVideoSourceOrd() { return (BOrd)get(videoSourceOrd); }

  public void setVideoSourceOrd(BOrd v) { set(videoSourceOrd, v, null); }

  public static final Property videoSourceOrds = newProperty(0, BOrdList.NULL, null);

  public BOrdList getVideoSourceOrds() { return (BOrdList)get(videoSourceOrds); }

  public void setVideoSourceOrds(BOrdList v) { set(videoSourceOrds, v, null); }

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BPlaybackParams.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public BPlaybackParams()
  {
  }

  // Sets the five display properties only; timeIndex, playbackType, playbackSpeed, videoFacets,
  // httpRspHeader and both source ords keep their defaults, so for example playbackType stays live
  // and playbackSpeed stays x1.
  public BPlaybackParams(BColor backgroundColor, BVideoAspectRatioEnum aspectRatio, BVideoResolutionEnum resolution,
                         BVideoFrameRateEnum frameRate, BVideoCompressionEnum compression)
  {
    setBackgroundColor(backgroundColor);
    setAspectRatio(aspectRatio);
    setResolution(resolution);
    setFrameRate(frameRate);
    setCompression(compression);
  }

  // Sets only resolution, frame rate and video facets; backgroundColor stays black, aspectRatio
  // stays inherit_from_stream and compression stays medium.
  public BPlaybackParams(BVideoResolutionEnum resolution, BVideoFrameRateEnum frameRate, BFacets videoFacets)
  {
    setResolution(resolution);
    setFrameRate(frameRate);
    setVideoFacets(videoFacets);
  }

  //////////////////////////////////////////////////////////////////////
  //IO stuff
  //////////////////////////////////////////////////////////////////////

  public String encodeToBogString()
  {
    // The document is built entirely in memory, so the encoder is the only source of an
    // IOException here.
    ByteArrayOutputStream bytesInMemory = new ByteArrayOutputStream();
    try
    {
      ValueDocEncoder bogEnc = new ValueDocEncoder(bytesInMemory);
      bogEnc.encodeDocument(this);
      // The encoder is flushed and closed before the buffer is read, otherwise bytes still held by
      // the encoder would be missing from toByteArray.
      bogEnc.flush();
      bogEnc.close();
      bytesInMemory.flush();
      // UTF-8 here must match the charset in decodeFromBogString so that a string encoded by one
      // instance decodes to the same property values.
      return new String(bytesInMemory.toByteArray(), "UTF-8");
    }
    catch (IOException ioe)
    {
      // The checked IOException is rethrown unchecked, so callers need no throws clause but can
      // still reach the cause.
      throw new BajaRuntimeException("Unexpected IOException while encoding BPlaybackParams to bog bytes in RAM.", ioe);
    }
  }

  public void decodeFromBogString(String bogString)
  {
    try
    {
      // A null bogString makes getBytes throw NullPointerException, which the catch below turns
      // into a BajaRuntimeException like any other decode failure.
      ByteArrayInputStream bytesInMemory = new ByteArrayInputStream(bogString.getBytes("UTF-8"));
      ValueDocDecoder bogDec = new ValueDocDecoder(bytesInMemory);
      // A document whose root is not a BPlaybackParams fails this cast with ClassCastException,
      // which is also wrapped below.
      BPlaybackParams playBackParams = (BPlaybackParams)bogDec.decodeDocument();
      // copyFrom writes the decoded values into this instance instead of replacing it, so
      // references already held by callers see the new settings.
      copyFrom(playBackParams);
    }
    catch (Exception e)
    {
      throw new BajaRuntimeException("Unexpected Exception while decoding BPlaybackParams from bog bytes in RAM.", e);
    }
  }

}
