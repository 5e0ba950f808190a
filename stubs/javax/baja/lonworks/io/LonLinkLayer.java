// Stand-in for the LonWorks driver framework's link layer: moves application buffers to and from the medium (javax.baja.lonworks.io).
package javax.baja.lonworks.io;

public interface LonLinkLayer
{
  void start() throws Exception;
  void stop();
  void verifySettings() throws Exception;
  void sendLonMessage(AppBuffer msg);
}

