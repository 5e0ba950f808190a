// Stand-in for the framework's fox protocol (com.tridium.fox.session): the sessions that clients
// (the workbench) hold open with this station, by the id the station gives each.
package com.tridium.fox.session;

public final class Fox
{
  private Fox() {}

  /** The open session with the given id (one a channel's session context names), or null. */
  public static FoxSession getSession(String id) { return SESSIONS.get(id); }

  /** Makes the session known by its id (as a channel hands its session context out). */
  public static void register(String id, FoxSession session) { if (session != null) SESSIONS.put(id, session); }
  private static final java.util.Map<String, FoxSession> SESSIONS = new java.util.concurrent.ConcurrentHashMap<>();

  /** Turns exceptions into messages for the other side, and back. */
  public static final ExceptionTranslator exceptionTranslator = new ExceptionTranslator();

  public static class ExceptionTranslator
  {
    /** The exception as a message: its class name and its message. */
    public com.tridium.fox.message.FoxMessage exceptionToMessage(Throwable e)
    {
      com.tridium.fox.message.FoxMessage m = new com.tridium.fox.message.FoxMessage();
      m.add("exception", e.getClass().getName());
      m.add("message", String.valueOf(e.getMessage()));
      return m;
    }

    /** The exception a message stands for: of its class where that class takes a message. */
    public Exception messageToException(com.tridium.fox.message.FoxMessage m)
    {
      String cls = m.getString("exception", Exception.class.getName()), msg = m.getString("message", "");
      Exception e = make(cls, msg);
      return e != null ? e : new Exception(cls + ": " + msg);
    }

    /** An exception of the class named, made with the message; null where that class takes no message. */
    static Exception make(String cls, String msg)
    {
      try
      {
        Object e = Class.forName(cls).getConstructor(String.class).newInstance(msg);
        if (e instanceof Exception) return (Exception)e;
      }
      catch (Throwable ignore) {}
      return null;
    }
  }

  /** The address of this host that stations are told to reach it at. */
  public static String hostAddress = java.net.InetAddress.getLoopbackAddress().getHostAddress();

  /** The most bytes a message on a circuit carries. */
  public static final int circuitChunkSize = 16 * 1024;
}
