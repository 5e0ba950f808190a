// Stand-in for the framework's serial API (javax.baja.serial): the component whose serial port
// settings (a BSerialHelper) it holds; it reopens its port when they change.
package javax.baja.serial;

public interface BISerialHelperParent
{
  void reopenPort();
}
