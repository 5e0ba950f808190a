package com.tridium.saml.idp;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;

/**
 * <p>Folder to contain BStationServiceProvider components.</p>
 *
 */
@NiagaraType
public class BStationServiceProviderFolder
  extends BFolder
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStationServiceProviderFolder.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/


  @Override
  public boolean isParentLegal(BComponent parent) {
    // must be in a circle of trust
    return parent.getType().is(BCircleOfTrust.TYPE);
  }

  /**
   * This uses exact type equality rather than is(), so subtypes of BStationServiceProvider are
   * rejected.
   */
  @Override
  public boolean isChildLegal(BComponent child) {
    // must be a station service provider
    return child.getType() == BStationServiceProvider.TYPE;
  }

  /**
   * Returns the first child, in child order, whose issuer URL equals the argument exactly and
   * case-sensitively. Returns null when none matches, including for a null argument.
   */
  BStationServiceProvider getStationServiceProviderByAddress(String issuerUrl) {
    for (BStationServiceProvider sp : this.getChildren(BStationServiceProvider.class)) {
      String url = sp.getIssuerUrl();
      if (url.equals(issuerUrl)) {
        return sp;
      }
    }

    return null;
  }
}
