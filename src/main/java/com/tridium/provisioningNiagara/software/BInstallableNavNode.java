package com.tridium.provisioningNiagara.software;

import com.tridium.install.installable.BInstallableSpec;

import javax.baja.naming.BHost;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.nav.BINavNode;
import javax.baja.space.BISpaceNode;
import javax.baja.space.BSpace;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A wrapper component for BInstallableSpec objects, allowing them to be
 * used as nav tree nodes in a station database tree.
 *
 */
public class BInstallableNavNode extends BObject
  implements BISpaceNode
{
///////////////////////////////////////////////////////////
// Properties
///////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BInstallableNavNode.class);

///////////////////////////////////////////////////////////
// Constructors
///////////////////////////////////////////////////////////

  public BInstallableNavNode(BInstallableSpec spec)
  {
    // Every nav and space answer is derived from this spec and its parent component, so the node
    // holds no state of its own.
    this.spec = spec;
  }

///////////////////////////////////////////////////////////
// Public Methods
///////////////////////////////////////////////////////////

  /**
   * Get the installable spec.
   */
  public BInstallableSpec getInstallableSpec()
  {
    return spec;
  }

///////////////////////////////////////////////////////////
// Nav Methods
///////////////////////////////////////////////////////////

  /**
   * Return spec.getName().
   */
  public String getNavName()
  {
    // The nav name is the spec name, and it is also the last path element of every ord built
    // below.
    return spec.getName();
  }

  /**
   * Return spec.getVersion().
   */
  public String getNavDisplayName(Context cx)
  {
    // Nodes are displayed by version because siblings under one summary differ only by version.
    return spec.getVersion().toString(cx);
  }

  /**
   * Return null.  A concrete BInstallableSpec shouldn't need a
   * description.  The nav file label should have enough info.
   */
  public String getNavDescription(Context cx)
  {
    return null;
  }

  /**
   * Return the parent component of the spec.
   */
  public BINavNode getNavParent()
  {
    return spec.getParentComponent();
  }

  /**
   * These nodes are leaf nodes.
   */
  public boolean hasNavChildren()
  {
    return false;
  }

  /**
   * This always returns null.
   */
  public BINavNode getNavChild(String navName)
  {
    return null;
  }

  /**
   * Resolving any child fails, which matches a leaf with no children.
   */
  public BINavNode resolveNavChild(String navName)
  {
    throw new UnresolvedException();
  }

  /**
   * This always returns a 0-length array.
   */
  public BINavNode[] getNavChildren()
  {
    return new BINavNode[0];
  }

  public BOrd getNavOrd()
  {
    // The node's ord is the parent's ord plus "/" and the spec name. For example, a parent ord
    // "a/b" and a spec named "x" give "a/b/x".
    return BOrd.make(spec.getParentComponent().getNavOrd() + "/" + spec.getName());
  }

  public BIcon getNavIcon()
  {
    // The icon comes from the installable's type and not from the spec instance.
    return spec.getInstallableType().getTypeInfo().getIcon(null);
  }

///////////////////////////////////////////////////////////
// BISpaceNode Methods
///////////////////////////////////////////////////////////

  public BHost getHost()
  {
    // The host, session, space and mount state are all delegated to the spec's parent component.
    // This requires the spec to be parented.
    return spec.getParentComponent().getHost();
  }

  public BISession getSession()
  {
    return spec.getParentComponent().getSession();
  }

  public BSpace getSpace()
  {
    return spec.getParentComponent().getSpace();
  }

  public boolean isMounted()
  {
    return spec.getParentComponent().isMounted();
  }

  /**
   * The absolute, host, session and space ords all follow the same rule of parent ord plus "/"
   * plus spec name.
   */
  public BOrd getAbsoluteOrd()
  {
    return BOrd.make(spec.getParentComponent().getAbsoluteOrd() + "/" + spec.getName());
  }

  public BOrd getOrdInHost()
  {
    return BOrd.make(spec.getParentComponent().getOrdInHost() + "/" + spec.getName());
  }

  public BOrd getOrdInSession()
  {
    return BOrd.make(spec.getParentComponent().getOrdInSession() + "/" + spec.getName());
  }

  public BOrd getOrdInSpace()
  {
    return BOrd.make(spec.getParentComponent().getOrdInSpace() + "/" + spec.getName());
  }

  /**
   * These nodes cannot be moved, so a pending move is always false and setting it does nothing.
   */
  public boolean isPendingMove() { return false; }
  public void setPendingMove(boolean pendingMove) {}

///////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////

  /**
   * Our backing spec.
   */
  private BInstallableSpec spec;
}
