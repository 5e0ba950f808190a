// Stand-in for the framework's crypto core (com.tridium.crypto.core.cert): the validity and extensions a
// signed certificate gets.
package com.tridium.crypto.core.cert;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NSigningParameters
{
  private NSigningParameters(Date notBefore, Date notAfter)
  {
    this.notBefore = notBefore;
    this.notAfter = notAfter;
  }

  public static NSigningParameters make(Date notBefore, Date notAfter) { return new NSigningParameters(notBefore, notAfter); }

  public void addExtension(NX509Extension ext) { extensions.add(ext); }

  public Date getNotBefore() { return notBefore; }
  public Date getNotAfter() { return notAfter; }
  public List<NX509Extension> getExtensions() { return extensions; }

  private final Date notBefore;
  private final Date notAfter;
  private final List<NX509Extension> extensions = new ArrayList<>();
}
