// Stand-in for the framework's remote call API (javax.baja.rpc): one protocol a remote call is allowed on.
package javax.baja.rpc;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Transport
{
  TransportType type();
}
