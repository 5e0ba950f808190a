/*
 * Turns an HTTP connection's response status version and headers into facets, with keys and values
 * kept in two parallel arrays, and stores the result merged with the playback parameters' video
 * facets as the response-header facets.
 */
package com.tridium.videoDriver.videoStream;

import com.tridium.util.EscUtil;

import java.util.Enumeration;

import javax.baja.data.BIDataValue;
import javax.baja.net.HttpConnection;
import javax.baja.net.UrlConnection;
import javax.baja.nre.util.Array;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;

/**
 * HttpResponseHeaderUtil
 */
public class HttpResponseHeaderUtil
{

  public static BPlaybackParams encodeHttpResponseHeader(BPlaybackParams playbackParams, UrlConnection urlConnection)
  {
    // Combines the existing video facets with the header facets in one BFacets and stores it on
    // the same params object, which is then returned.
    playbackParams.setHttpRspHeader(
            BFacets.make(
                    playbackParams.getVideoFacets(),
                    responseHeaderToFacets(urlConnection)));

    return playbackParams;
  }

  public static final String HTTP_HEADER_RESPONSE_VERSION_KEY = "ResponseVersion";

  public static BFacets responseHeaderToFacets(HttpConnection connection)
  {
    Enumeration<String> rspHeaderNames = connection.getResponseHeaderNames();
    Array<String> facetKeys = new Array<>(String.class);
    Array<BIDataValue> facetValues = new Array<>(BIDataValue.class);

    // The version entry always comes first, so it is present even when there are no headers.
    facetKeys.add(HTTP_HEADER_RESPONSE_VERSION_KEY);
    String responseVersion = connection.getResponseVersion();
    // A missing version becomes an empty string.
    if (responseVersion == null)
      responseVersion = "";
    facetValues.add(BString.make(responseVersion));

    while (rspHeaderNames.hasMoreElements())
    {
      String rspHeaderName = rspHeaderNames.nextElement();
      String rspHeaderVal  = connection.getResponseHeader(rspHeaderName);
      // Names and values are slot-escaped.
      facetKeys.add(EscUtil.slot.escape(rspHeaderName));
      facetValues.add(BString.make(EscUtil.slot.escape(rspHeaderVal)));
    }

    // trim gives exact-size arrays whose entries stay paired by index.
    return BFacets.make(facetKeys.trim(), facetValues.trim());
  }
}
