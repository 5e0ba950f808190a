// Stand-in for the framework's remote call API (javax.baja.rpc): the protocols a remote call may come by.
package javax.baja.rpc;

public enum TransportType
{
  fox, box, web
}
