package com.tridium.nv;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A policy is a child component of {@link BNiagaraVirtualPolicies}.
 * <p>
 * It is used to add your own logic to control virtuals on the gateway.
 */
public abstract class BNiagaraVirtualPolicy
  extends BComponent {

  public BNiagaraVirtualPolicy() {
  }

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  @Override
  public Type getType() {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BNiagaraVirtualPolicy.class);

  ////////////////////////////////////////////////////////////////
  // Abstract
  ////////////////////////////////////////////////////////////////

  /**
   * Get the {@code String} name of this policy.
   *
   * @return the {@code String} name of this policy
   */
  public abstract String getPolicyName();

  ////////////////////////////////////////////////////////////////
  // Hooks
  ////////////////////////////////////////////////////////////////

  /**
   * Called when the {@code BNiagaraVirtualPolicies} for the network owning
   * this policy is started.
   */
  public void policiesServiceStarted()
    throws Exception {
  }

  /**
   * Called when the {@code BNiagaraVirtualPolicies} for the network owning
   * this policy is stopped.
   */
  public void policiesServiceStopped()
    throws Exception {
  }

  /**
   * Called when the {@code BNiagaraVirtualPolicies} for the network owning this
   * policy updates its status.
   */
  public void updateStatus() {
  }

  ////////////////////////////////////////////////////////////////
  // Implementation
  ////////////////////////////////////////////////////////////////

  @Override
  public final boolean isParentLegal(BComponent parent) {
    // A policy may only live under a policies container. Once it is parented, the cast in
    // getVirtualPolicies therefore cannot fail.
    return parent instanceof BNiagaraVirtualPolicies;
  }

  /**
   * Returns null while the policy has no parent.
   */
  public final BNiagaraVirtualPolicies getVirtualPolicies() {
    return (BNiagaraVirtualPolicies) getParent();
  }
}
