// Stand-in for the framework's fox file channel (com.tridium.fox.sys.file): a file operation over
// a fox session failed at the other station.
package com.tridium.fox.sys.file;

public class FoxFileException
  extends javax.baja.sys.BajaRuntimeException
{
  public FoxFileException(String message) { super(message); }
  public FoxFileException(String message, Throwable cause) { super(message, cause); }
}
