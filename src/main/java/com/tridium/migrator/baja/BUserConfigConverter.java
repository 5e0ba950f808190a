/*
 * Rewrites the XML of a user service before it is decoded. It looks at each child property whose
 * type ends in ":User" and that has a "password" slot but no "authenticator" slot. For each such
 * user, the password element is moved unchanged into a new "authenticator" element of type
 * b:PasswordAuthenticator. Users without a password, or already converted, are left alone, so a
 * second pass changes nothing.
 */
package com.tridium.migrator.baja;

import com.tridium.migrator.MigReportUtil;

import java.util.ArrayList;
import java.util.List;

import javax.baja.migration.BIBogElementConverter;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Version;
import javax.baja.xml.XElem;

/**
 * Converts the users of a user service: the password that an old user kept in its own "password"
 * slot moves into the user's password authenticator.
 */
@NiagaraType
public class BUserConfigConverter
  extends BObject
  implements BIBogElementConverter
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUserConfigConverter.class);

  private static final List<String> convertTypes = new ArrayList<>();
  static
  {
    convertTypes.add("baja:UserService");
  }

  @Override
  public List<String> getConvertTypes()
  {
    return convertTypes;
  }

  @Override
  public XElem convertXElem(XElem x, String typeSpecName, Version sourceVersion)
  {
    for (XElem user : x.elems("p"))
    {
      if (!user.get("t", "").endsWith(":User"))
        continue;

      XElem password = null;
      XElem authenticator = null;
      for (XElem p : user.elems("p"))
      {
        if ("password".equals(p.get("n", null))) password = p;
        if ("authenticator".equals(p.get("n", null))) authenticator = p;
      }
      // Skipping users that already have an authenticator keeps a second authenticator from being
      // added.
      if (password == null || authenticator != null)
        continue;

      user.removeContent(password);
      authenticator = new XElem("p");
      authenticator.setAttr("n", "authenticator");
      authenticator.setAttr("t", "b:PasswordAuthenticator");
      authenticator.addContent(password);
      user.addContent(authenticator);
      log.info("Moved the password of user " + MigReportUtil.getReportName(user) + " into its authenticator");
    }
    // The same element is returned, changed in place.
    return x;
  }
}
