// Stand-in for the BACnet driver's exception: an error a device answered, or none (javax.baja.bacnet).
package javax.baja.bacnet;

public class BacnetException extends Exception
{
  public BacnetException(String msg) { super(msg); }
}

