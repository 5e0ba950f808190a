/*
 * Picks the IWebSource that fits an arbitrary object; an ord is resolved first, so what it points
 * to decides the source type.
 */
package com.tridium.workbench.web.browser.fx;

import com.tridium.net.BHttpObject;

import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;
import javax.baja.spy.BSpy;
import javax.baja.sys.Context;

/**
 * WebSourceFactory is used to turn a blob
 * of data into a suitable IWebSource
 */
class WebSourceFactory
{
  static IWebSource makeSource(Object source, Context cx)
  {
    // An object that is already a source passes through unchanged.
    if (source instanceof IWebSource) return (IWebSource)source;
    // Resolving here means an ord to a file ends up as a FileSource rather than generic text.
    if (source instanceof BOrd) source = ((BOrd)source).get();

    if (source instanceof BSpy) return new SpySource((BSpy)source, cx);
    if (source instanceof BIFile) return new FileSource((BIFile)source, cx);
    if (source instanceof BHttpObject) return new HttpObjectSource((BHttpObject)source, cx);

    // Anything unmatched is shown through its toString.
    return new GenericWebSource(source, cx);
  }
}
