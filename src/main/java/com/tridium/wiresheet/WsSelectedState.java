/*
 * Wraps an arbitrary key that identifies a selected glyph across reloads of the wire sheet.
 * Equality and the hash code both delegate to the key, which lets states serve as HashMap keys for
 * matching glyphs. `cancelRestore` is a no-op hook for subclasses.
 */
package com.tridium.wiresheet;

/**
 * WsSelectedState persistently identifies
 * some collection of glyphs contained within
 * a wire sheet.
 *
 *
 */
public class WsSelectedState
{
  protected WsSelectedState(Object key)
  {
    this.key = key;
  }

  public static WsSelectedState make(Object key)
  {
    return new WsSelectedState(key);
  }

  public boolean equals(Object obj)
  {
    if (obj == null) return false;
    if (obj instanceof WsSelectedState)
    {
      WsSelectedState state = (WsSelectedState)obj;
      // Assumes both keys are non-null; a null key fails with NullPointerException here and in
      // hashCode.
      return state.key.equals(key);
    }
    else return false;
  }

  public int hashCode()
  {
    return key.hashCode();
  }

  Object getKey() { return key; }

  /**
   * WsSelection calls this when no glyph matches the key after a reload.
   */
  void cancelRestore() {}

  protected final Object key;
}
