/*
 * Acts as a navigation pass-through for a mapped remote gateway: every nav call looks up the child
 * named "virtual" and delegates to it, falling back to a fixed answer when that child is absent.
 */
package com.tridium.nv.comps;

import com.tridium.nv.BNiagaraVirtualComponent;

import javax.baja.naming.UnresolvedException;
import javax.baja.nav.BINavNode;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A NiagaraVirtualGatewayComponent is container under which a NiagaraVirtual Gateway
 * places a mapped remote gateway.
 */
public class BNiagaraVirtualGatewayComponent
  extends BNiagaraVirtualComponent
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraVirtualGatewayComponent.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// NiagaraVirtualGateway
////////////////////////////////////////////////////////////////
  
  
  @Override
  public boolean hasNavChildren()
  {
    BNiagaraVirtualComponent root = getRootComponent();

    // With no root, the node still reports that it has children.
    return root != null ? root.hasNavChildren() : true;
  }
  
  @Override
  public BINavNode getNavChild(String navName)
  {
    BNiagaraVirtualComponent root = getRootComponent();

    if (root != null)
    {
      return root.getNavChild(navName);
    }
    return null;
  }

  @Override
  public BINavNode resolveNavChild(String navName)
  {
    BNiagaraVirtualComponent root = getRootComponent();

    if (root != null)
    {
      return root.resolveNavChild(navName);
    }
    else
    {
      // Unlike getNavChild, which answers null, resolving without a root fails with
      // UnresolvedException for the requested name.
      throw new UnresolvedException(navName);
    }
  }

  @Override
  public BINavNode[] getNavChildren()
  {
    // Only this method loads slots before looking up the root; the other nav methods read
    // "virtual" as it currently stands.
    loadSlots();
    BNiagaraVirtualComponent root = getRootComponent();

    if (root != null)
      return root.getNavChildren();
      
    return null;
  }
  
  protected final BNiagaraVirtualComponent getRootComponent()
  {
    // The cast fails with ClassCastException if the "virtual" slot holds some other type.
    return (BNiagaraVirtualComponent) this.get("virtual");
  }

}
