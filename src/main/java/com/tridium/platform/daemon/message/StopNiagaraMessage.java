package com.tridium.platform.daemon.message;

/**
 * StopNiagaraMessage is a message to signal the daemon
 * to shut itself down.
 */
public class StopNiagaraMessage
    extends XmlResponseMessage
{
  /**
   * The constructor is private, so instances come only from getInstance.
   */
  private StopNiagaraMessage() { }

  public String getMessageString()
  {
    return "stopdaemon";
  }

  public int getConnectionFlags() { return 4; }
  public boolean isStateChangeMessage() { return true; }
  
  /**
   * Creates the shared instance on first use. The check is unsynchronized, so two racing threads
   * can each create one.
   */
  public static StopNiagaraMessage getInstance()
  {
    if (instance==null) instance = new StopNiagaraMessage();
    return instance;
  }
  
  private static StopNiagaraMessage instance = null;

}
