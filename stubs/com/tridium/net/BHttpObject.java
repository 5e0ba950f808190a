// Stand-in for the framework's http object (com.tridium.net.BHttpObject): a resource named by an
// http or file URL.
package com.tridium.net;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BHttpObject extends BObject
{
  public BHttpObject(String url) { this.url = url; }

  public String getUrl() { return url; }
  /** The URL as the browser loads it. */
  public String getUri() { return url; }

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHttpObject.class);

  private final String url;
}
