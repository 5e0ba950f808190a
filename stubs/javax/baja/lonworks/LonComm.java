// Stand-in for the LonWorks driver framework's comm: moves the network's application buffers through its link layer (javax.baja.lonworks).
package javax.baja.lonworks;

public abstract class LonComm
{
  public abstract BLonNetwork lonNetwork();
  public abstract void start() throws Exception;
  public abstract void stop();
}

