package com.tridium.orion.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * This annotation is attached to classes to mark them
 * as Orion types.
 */
@Target(ElementType.TYPE)
public @interface NiagaraOrionType {}
