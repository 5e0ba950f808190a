// Stand-in for the framework's source annotations (javax.baja.nre.annotations): the agent declaration,
// kept in the class file so that the stand-in registry finds the agents (javax.baja.registry.Registry).
package javax.baja.nre.annotations;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)

public @interface AgentOn
{
  String[] types() default {};
  String[] requiredPermissions() default {};
}
