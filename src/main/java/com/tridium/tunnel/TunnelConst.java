/*
 * Wire constants implemented by the client and connection code: every frame starts with the four
 * MAGIC bytes and one type byte drawn from the values below. VERSION is a separate number from the
 * version 1 the test client's hello sends.
 */
package com.tridium.tunnel;

public abstract interface TunnelConst
{
  public static final byte[] MAGIC = { 127, 113, 109, 107 };

  public static final int MSG_DATA = 11;
  public static final int MSG_HELLO = 13;
  public static final int MSG_READY = 17;
  public static final int MSG_PING = 19;
  public static final int MSG_DISCONNECT = 23;
  public static final int MSG_AUTH_FAIL = 29;
  public static final int MSG_UNKNOWN_TUNNEL = 31;
  public static final int MSG_TUNNEL_BUSY = 37;
  public static final int MSG_UNSUPPORTED_PROTOCOL_VERSION = 41;
  public static final int MSG_EXPECTING_HELLO = 43;
  public static final int MSG_LOGIN_INTERFACE_NOT_SUPPORTED = 47;
  public static final int MSG_AUTH_DATA = 53;

  public static final int VERSION = 2;
}
