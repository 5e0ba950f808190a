// Stand-in for the framework's crypto API (javax.baja.security.crypto): which group of TLS cipher
// suites a server offers (the recommended ones, or all supported ones).
package javax.baja.security.crypto;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BTlsCipherSuiteGroup extends BFrozenEnum
{
  public static final int RECOMMENDED = 0;
  public static final int SUPPORTED = 1;

  public static final BTlsCipherSuiteGroup recommended = new BTlsCipherSuiteGroup(RECOMMENDED);
  public static final BTlsCipherSuiteGroup supported = new BTlsCipherSuiteGroup(SUPPORTED);

  public static BTlsCipherSuiteGroup make(int ordinal) { return (BTlsCipherSuiteGroup)recommended.getRange().get(ordinal, false); }
  public static BTlsCipherSuiteGroup make(String tag) { return (BTlsCipherSuiteGroup)recommended.getRange().get(tag); }

  private BTlsCipherSuiteGroup(int ordinal) { super(ordinal); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTlsCipherSuiteGroup.class);

  public static final BTlsCipherSuiteGroup DEFAULT = recommended;
}
