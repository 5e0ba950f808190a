package com.tridium.platform.hx.util;

import com.tridium.nre.util.IPAddressUtil;

import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableRuntimeException;

/**
 * HostNameValidator is a SimpleValidator that can be used
 * to check that the user has entered a valid host name.
 */
public class HostNameValidator implements SimpleValidator
{
  public void checkValid(String facetName, BSimple simple, Context cx)
    throws Exception
  {
    // The value must first pass the not-null string check; any failure there propagates before the
    // host name test runs.
    NotNullStringValidator.INSTANCE.checkValid(facetName, simple, cx);

    String hostname = simple.toString();
    // An empty string is accepted as valid, so only non-empty text is checked against the host
    // name rules.
    if (hostname.length() != 0 && !IPAddressUtil.isHostname(hostname))
      throw new LocalizableRuntimeException("platform", "validator.error.badHostName", new String[] { facetName });
  }

  public static HostNameValidator INSTANCE = new HostNameValidator();
}
