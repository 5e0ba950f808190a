// Stand-in for the BACnet driver's driver framework's history archive exception (javax.baja.driver.history).
package javax.baja.driver.history;

public class ArchiveException extends RuntimeException
{
  public ArchiveException(String msg) { super(msg); }
  public ArchiveException(Throwable cause) { super(cause); }
}

