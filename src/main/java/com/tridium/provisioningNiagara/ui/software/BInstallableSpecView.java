/*
 * Shows the default editor for an installable, or for the installable a spec resolves to.
 * doLoadValue turns a spec into an installable through the provisioning extension's registry,
 * found relative to the spec's nearest session or space ancestor, and uses any other value
 * directly. When nothing resolves, the view shows an empty widget.
 */
package com.tridium.provisioningNiagara.ui.software;

import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.BInstallableSpec;
import com.tridium.install.installable.InstallableRegistry;
import com.tridium.provisioningNiagara.BProvisioningNiagaraNetworkExt;

import javax.baja.agent.AgentFilter;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.space.BISpaceNode;
import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BNullWidget;
import javax.baja.workbench.BWbEditor;
import javax.baja.workbench.view.BWbView;

/**
 * BInstallableSpecView shows the default editor of an installable or of
 * the installable an installable spec resolves to.
 */
public class BInstallableSpecView
  extends BWbView
{

///////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////

  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BInstallableSpecView.class);

///////////////////////////////////////////////////////////////////
// Methods
///////////////////////////////////////////////////////////////////

  /**
   * Load the value.
   */
  protected void doLoadValue(BObject value, Context cx) throws Exception
  {
    BInstallable installable;
    if (value instanceof BInstallableSpec)
    {
      BInstallableSpec spec = (BInstallableSpec)value;
      // The service ord is resolved against the spec's nearest session or space ancestor, not the
      // spec itself.
      BProvisioningNiagaraNetworkExt prov = (BProvisioningNiagaraNetworkExt)BOrd.make("service:provisioningNiagara:ProvisioningNiagaraNetworkExt").get(sessionBase(spec));
      InstallableRegistry registry = prov.getInstallableRegistry();
      // A spec that is not registered yields null, which leads to the empty content below.
      installable = registry.findInstallable(spec.asDependency(), null);
    }
    else
    {
      // Any value that is not a spec is cast directly, so the view must only be given installables
      // or specs.
      installable = (BInstallable)value;
    }

    if (installable == null)
    {
      setContent(new BNullWidget());
    }
    else
    {
      // The installable's default editor agent is created and loaded with the installable, then
      // becomes the view's content.
      BWbEditor editor = (BWbEditor)installable.getAgents().filter(AgentFilter.is(BWbEditor.TYPE)).getDefault().getInstance();
      editor.loadValue(installable, cx);
      setContent(editor);
    }
  }

  /**
   * Walk up the parents to the nearest session or space node.
   */
  protected BObject sessionBase(BComplex node)
  {
    for(;;)
    {
      // Reaching the top of the parent chain without finding a session or space node returns null.
      if (node == null)
        return null;

      if (node instanceof BISession || node instanceof BISpaceNode)
        return node;

      node = node.getParent();
    }
  }
}
