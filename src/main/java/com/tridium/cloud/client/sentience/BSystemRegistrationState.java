/*
 * Frozen enum for a system's cloud registration status, with three fixed states: unregistered (0),
 * needsProvisioning (1) and registered (2). It defaults to unregistered. Callers use the shared
 * static instances directly or look them up by ordinal or tag through the make factories.
 */
package com.tridium.cloud.client.sentience;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraEnum(
        range = { @Range("unregistered"),
                @Range("needsProvisioning"),
                @Range("registered")
        },
        defaultValue = "unregistered"
)
public final class BSystemRegistrationState extends BFrozenEnum
{
   /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

   public static final int UNREGISTERED = 0;
   // make(int) maps these ordinals to the instances, so changing a number changes which state an
   // ordinal resolves to.
   public static final int NEEDS_PROVISIONING = 1;
   public static final int REGISTERED = 2;
  
   // Public Static Final Fixed Enum Instances:
   public static final BSystemRegistrationState unregistered = new BSystemRegistrationState(UNREGISTERED);
   public static final BSystemRegistrationState needsProvisioning = new BSystemRegistrationState(NEEDS_PROVISIONING);
   public static final BSystemRegistrationState registered = new BSystemRegistrationState(REGISTERED);
  
   // Make
   public static BSystemRegistrationState make(int ordinal) { return (BSystemRegistrationState) unregistered.getRange().get(ordinal, false); }
   public static BSystemRegistrationState make(String tag) { return (BSystemRegistrationState) unregistered.getRange().get(tag); }

  private BSystemRegistrationState(int ordinal) { super(ordinal); }

  public static final BSystemRegistrationState DEFAULT = unregistered;
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSystemRegistrationState.class);


   /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
