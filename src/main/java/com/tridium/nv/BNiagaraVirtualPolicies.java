package com.tridium.nv;

import com.tridium.nv.cache.BNiagaraVirtualCache;
import com.tridium.nv.cache.BNiagaraVirtualCachePolicy;

import javax.baja.agent.BPxView;
import javax.baja.driver.BNetworkExt;
import javax.baja.naming.SlotPath;
import javax.baja.registry.TypeInfo;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A list of {@link BNiagaraVirtualPolicy}s.
 */
public abstract class BNiagaraVirtualPolicies
  extends BNetworkExt
  implements BIService, BIStatus {

  public BNiagaraVirtualPolicies() {
  }

  ////////////////////////////////////////////////////////////////
  // 'cachePolicy' property
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code cachePolicy} property.
   *
   * @see com.tridium.nv.BNiagaraVirtualPolicies#getCachePolicy
   * @see com.tridium.nv.BNiagaraVirtualPolicies#setCachePolicy
   */
  public static final Property cachePolicy =
    newProperty(0, new BNiagaraVirtualCachePolicy(), null);

  /**
   * Get the {@code cachePolicy} property.
   *
   * @see com.tridium.nv.BNiagaraVirtualPolicies#cachePolicy
   */
  public BNiagaraVirtualCachePolicy getCachePolicy() {
    return (BNiagaraVirtualCachePolicy) get(cachePolicy);
  }

  /**
   * Set the {@code cachePolicy} property.
   *
   * @see com.tridium.nv.BNiagaraVirtualPolicies#cachePolicy
   */
  public void setCachePolicy(BNiagaraVirtualCachePolicy v) {
    set(cachePolicy, v, null);
  }

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  @Override
  public Type getType() {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BNiagaraVirtualPolicies.class);

  ////////////////////////////////////////////////////////////////
  // Abstract
  ////////////////////////////////////////////////////////////////

  /**
   * Get the current status of this {@code NiagaraVirtualPolicies}.
   *
   * @return a {@link BStatus} representing the current state of this {@code NiagaraVirtualPolicies}
   */
  public abstract BStatus getStatus();

  /**
   * Post a runnable to be run asynchronously by this {@code NiagaraVirtualPolicies}.
   *
   * @param r the {@link Runnable} to post
   */
  public abstract void postAsync(Runnable r);

  /**
   * Get a list of {@code String}s representing the entire path to all stations on this network.
   * <p>
   *   For example, for a local driver network the result may be 'local:|station:|slot:/Drivers/DemoNetwork';
   *   for a remote network the result holds one element per remote station.
   * </p>
   *
   *
   * @return a {@code String} array representing the names of all stations on this {@link BNiagaraVirtualPolicies network}
   */
  public abstract String[] getStationNames();

  ////////////////////////////////////////////////////////////////
  // Implementation
  ////////////////////////////////////////////////////////////////

  protected abstract boolean checkLicense();

  /**
   * Returns the result of the last checkLicense call made by serviceStarted.
   */
  public final boolean isLicensed() {
    return licensed;
  }

  public BNiagaraVirtualCache getCache() {
    return getCachePolicy().getCache();
  }

  /**
   * Px views are never mirrored from a remote station; every other type is accepted.
   */
  public boolean supportsRemoteType(Type type) {
    return !type.is(BPxView.TYPE);
  }

  /**
   * Agents are filtered by the same Px view rule. The target component is not consulted here.
   */
  public boolean supportsRemoteAgentType(TypeInfo agentTypeInfo, BComponent target) {
    return !agentTypeInfo.is(BPxView.TYPE);
  }

  @Override
  public final Type[] getServiceTypes() {
    // The service registers under its own concrete type, not under this abstract type.
    return new Type[] { getType() };
  }

  @Override
  public final void serviceStarted() throws Exception {

    // The license is checked once per service start, and isLicensed returns this cached result. It
    // reads false until the service has started.
    licensed = checkLicense();

    // create missing policies and call policiesServiceStarted on all of them

    BNiagaraVirtualPolicy[] currentPolicies =
      (BNiagaraVirtualPolicy[]) getChildren(BNiagaraVirtualPolicy.class);

    // Every concrete policy type in the registry is instantiated, even when a child with its name
    // already exists. Those spare instances are simply dropped.
    TypeInfo[] typeInfos =
      Sys.getRegistry().
        getConcreteTypes(BNiagaraVirtualPolicy.TYPE.getTypeInfo());

    for (int i = 0; i < typeInfos.length; i++) {
      BNiagaraVirtualPolicy policy =
        (BNiagaraVirtualPolicy) typeInfos[i].getInstance();

      // Children are matched by the escaped form of the policy name, because that is the slot name
      // they were added under.
      String policySlotName = SlotPath.escape(policy.getPolicyName());

      boolean found = false;
      for (int j = 0; j < currentPolicies.length; j++) {
        if (currentPolicies[j].getName().equals(policySlotName)) {
          found = true;
          break;
        }
      }

      // A policy added here is started right away. It is not in currentPolicies, which was taken
      // before the loop, so the loop below never starts it a second time.
      if (!found) {
        add(policySlotName, policy);
        policy.policiesServiceStarted();
      }

    }

    // These are the children that existed before this start, and each is started exactly once.
    for (int i = 0; i < currentPolicies.length; i++) {
      currentPolicies[i].policiesServiceStarted();
    }
  }

  @Override
  public final void serviceStopped() throws Exception {

    // This also stops policies that serviceStarted added.
    BNiagaraVirtualPolicy[] currentPolicies =
      (BNiagaraVirtualPolicy[]) getChildren(BNiagaraVirtualPolicy.class);

    for (int i = 0; i < currentPolicies.length; i++) {
      currentPolicies[i].policiesServiceStopped();
    }

  }

  /**
   * Status updates are forwarded to every policy child, in slot order.
   */
  public void updateStatus() {
    BNiagaraVirtualPolicy[] currentPolicies =
      (BNiagaraVirtualPolicy[]) getChildren(BNiagaraVirtualPolicy.class);

    for (int i = 0; i < currentPolicies.length; i++) {
      currentPolicies[i].updateStatus();
    }
  }

  // Private (fields)

  private boolean licensed = false;

}
