/*
 * A frozen enum that selects how BInstallCertificateJobStep handles an alias already taken by a
 * different certificate on the remote station. It has three ordinals: install under a unique alias
 * (the default), replace, and skip the install. Both make methods look up the shared range through
 * the installUnique constant and return the constants declared here.
 */
package com.tridium.provisioningNiagara.program;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraEnum(
  range = {
              @Range("installUnique"),
              @Range("replace"),
              @Range("dontInstall")
           },
  defaultValue = "installUnique"
)

public final class BInstallCertificatePolicyEnum extends BFrozenEnum
{
  // These ints are the case labels of the switch in BInstallCertificateJobStep.doRun, so each must
  // keep matching its Range entry.
  public static final int INSTALL_UNIQUE    = 0;
  public static final int REPLACE           = 1;
  public static final int DONT_INSTALL      = 2;

  public static final BInstallCertificatePolicyEnum installUnique = new BInstallCertificatePolicyEnum(INSTALL_UNIQUE);
  public static final BInstallCertificatePolicyEnum replace = new BInstallCertificatePolicyEnum(REPLACE);
  public static final BInstallCertificatePolicyEnum dontInstall = new BInstallCertificatePolicyEnum(DONT_INSTALL);

  // The private constructor means callers get the three constants through these lookups, never new
  // instances.
  public static BInstallCertificatePolicyEnum make(int ordinal)
  {
    return (BInstallCertificatePolicyEnum)installUnique.getRange().get(ordinal, false);
  }

  public static BInstallCertificatePolicyEnum make(String tag)
  {
    return (BInstallCertificatePolicyEnum)installUnique.getRange().get(tag);
  }

  private BInstallCertificatePolicyEnum(int ordinal)
  {
    super(ordinal);
  }

  // Same object as installUnique, matching the defaultValue in the annotation.
  public static final BInstallCertificatePolicyEnum DEFAULT = installUnique;

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /** @return type information for this enum. */
  @Override
  public Type getType() { return TYPE; }

  /** Type for this enum. */
  public static final Type TYPE = Sys.loadType(BInstallCertificatePolicyEnum.class);
}
