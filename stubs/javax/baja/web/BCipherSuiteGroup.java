// Stand-in for the station's web framework (javax.baja.web): the web service's choice of TLS cipher
// suite group, as a simple.
package javax.baja.web;

import javax.baja.nre.security.TlsCipherSuiteGroup;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BCipherSuiteGroup
  extends BSimple
{
  public static final BCipherSuiteGroup DEFAULT = new BCipherSuiteGroup(TlsCipherSuiteGroup.recommended);

  public static BCipherSuiteGroup make(TlsCipherSuiteGroup g) { return new BCipherSuiteGroup(g); }

  private BCipherSuiteGroup(TlsCipherSuiteGroup group) { this.group = group; }

  public TlsCipherSuiteGroup getCipherSuiteGroup() { return group; }

  public String encodeToString() { return group.name(); }
  public BObject decodeFromString(String s) { return make(TlsCipherSuiteGroup.valueOf(s)); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCipherSuiteGroup.class);

  private final TlsCipherSuiteGroup group;
}
