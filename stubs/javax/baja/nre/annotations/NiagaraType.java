// Stand-in for the framework's source annotations (javax.baja.nre.annotations): the type declaration;
// the generated code is already in the files; kept in the class file for the agents it declares,
// which the stand-in registry (javax.baja.registry.Registry) reads.
package javax.baja.nre.annotations;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)

public @interface NiagaraType
{
  AgentOn[] agent() default {};
  FileExt[] ext() default {};
  String ordScheme() default "";
  Adapter[] adapter() default {};
}
