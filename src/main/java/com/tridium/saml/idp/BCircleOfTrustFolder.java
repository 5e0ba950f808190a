package com.tridium.saml.idp;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;

/**
 * BCircleOfTrustFolder is a container for circles of trust
 *
 */
@NiagaraType
public final class BCircleOfTrustFolder
  extends BFolder
{

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  /**
   * Type handle used by BCircleOfTrust.isParentLegal.
   */
  public static final Type TYPE = Sys.loadType(BCircleOfTrustFolder.class);

  /**
   * Is the specified value a valid parent container for this component?
   */
  @Override
  public boolean isParentLegal(BComponent parent)
  {
    // The folder may only sit directly under the SAML IdP service.
    return parent.getType().is(BSAMLIdPService.TYPE);
  }  

  /*
   * BCircleOfTrust may be added as a child
   */
  @Override
  public boolean isChildLegal(BComponent child) {
  // Only circles of trust may be placed inside this folder.
  return child.getType().is(BCircleOfTrust.TYPE);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public BIcon getIcon()
  {
    return icon;
  }
   
  /**
   * Shared standard folder icon.
   */
  private static final BIcon icon = BIcon.std("folder.png");  

}
