package javax.baja.provisioningNiagara;

import javax.baja.batchJob.driver.BDeviceJobPrototype;
import javax.baja.retention.BPermanentRetentionPolicy;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNiagaraNetworkJobPrototype is the job prototype for BNiagaraNetworkJob instances.
 *
 * @see BNiagaraNetworkJob
 **/
public class BNiagaraNetworkJobPrototype
  extends BDeviceJobPrototype
{
  /** Slot for the @code jobPrototype@ property. */
  public static final Property jobPrototype = newProperty(0, new BNiagaraNetworkJob(),null);

  /** Slot for the @code retentionPolicy@ property. */
  public static final Property retentionPolicy = newProperty(0, new BPermanentRetentionPolicy(),
      BFacets.make(new String[] {"fieldEditor", "retainableType", "domainType" },
                   new BString[] {BString.make("batchJob:RetentionPolicyFE"), BString.make("provisioningNiagara:NiagaraNetworkJob"), BString.make("provisioningNiagara:NiagaraNetworkJobPrototype")}));

  /**
   * The retentionPolicy facets name this type as domainType and NiagaraNetworkJob as
   * retainableType, so renaming either type breaks that policy.
   */
  @Override
  public Type getType() { return TYPE; }
  /** The @com.tridium/javax.baja.provisioningNiagara.BNiagaraNetworkJobPrototype@ {@link Type}. */
  public static final Type TYPE = Sys.loadType(BNiagaraNetworkJobPrototype.class);
}
