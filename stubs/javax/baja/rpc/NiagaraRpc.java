// Stand-in for the framework's remote call API (javax.baja.rpc): marks a component method that clients
// may call remotely, with the permissions it needs and the protocols it is allowed on.
package javax.baja.rpc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface NiagaraRpc
{
  String permissions() default "";

  /** Whether the call needs a secure transport. */
  boolean isSecure() default true;

  Transport[] transports();
}
