// Stand-in for the framework's source annotations (javax.baja.nre.annotations): read by its slot
// generator only; the generated code is already in the files, so here they carry nothing at run time.
package javax.baja.nre.annotations;

import java.lang.annotation.*;

@Retention(RetentionPolicy.SOURCE)

public @interface AgentOn
{
  String[] types() default {};
  String[] requiredPermissions() default {};
}
