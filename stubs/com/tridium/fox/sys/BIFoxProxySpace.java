// Stand-in for the framework's fox protocol (com.tridium.fox.sys.BIFoxProxySpace): a space that stands
// locally for a space of a station reached through a fox session; the session sets it up (init) when
// it opens and cleans it up when it closes.
package com.tridium.fox.sys;

public interface BIFoxProxySpace
  extends javax.baja.sys.BInterface
{
  javax.baja.sys.Type TYPE = javax.baja.sys.Sys.loadType(BIFoxProxySpace.class);

  default void init(BFoxSession foxSession) throws Exception {}
  default void cleanup(BFoxSession foxSession) throws Exception {}

  /** The context the space's values are encoded in for its session (the stand-in session agrees no key: the context itself). */
  default javax.baja.sys.Context getEncodingContext(javax.baja.sys.Context cx) { return cx; }
}
