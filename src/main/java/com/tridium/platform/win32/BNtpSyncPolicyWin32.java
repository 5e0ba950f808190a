package com.tridium.platform.win32;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNtpSyncPolicyWin32 specifies how system services determine system time
 */
public final class BNtpSyncPolicyWin32 extends BFrozenEnum
{
  /** Do not use NTP. */    
  public static final int NONE = 0;

  /** Use NTP sync only. Windows sync facility will not be used */  
  public static final int NTP = 1;
  
  /** Use Windows based time sync only. NTP will not be used.  */  
  public static final int DOMAIN = 2;  
  
  /**
   * Use both Windows based time sync and NTP.
   */
  public static final int BOTH = 3;
    
  /** none */
  public static final BNtpSyncPolicyWin32 none = new BNtpSyncPolicyWin32(NONE);
  /** ntp */
  public static final BNtpSyncPolicyWin32 ntp = new BNtpSyncPolicyWin32(NTP);
  /** domain */
  public static final BNtpSyncPolicyWin32 domain = new BNtpSyncPolicyWin32(DOMAIN);
  /** both*/
  public static final BNtpSyncPolicyWin32 both = new BNtpSyncPolicyWin32(BOTH);

//-------------------------------------------------------------------------
// Type
//-------------------------------------------------------------------------
  
  public Type getType() { return TYPE; }
  
  /** Type for BNtpSyncPolicyWin32. */
  public static final Type TYPE = Sys.loadType(BNtpSyncPolicyWin32.class);
  
//-------------------------------------------------------------------------
// Factories
//-------------------------------------------------------------------------
  
  public static BNtpSyncPolicyWin32 make(int ordinal) { return (BNtpSyncPolicyWin32) none.getRange().get(ordinal, false); }
  
  /**
   * Ordinals follow the constants above, so make(2) gives domain; DEFAULT is none, while the
   * syncPolicy property defaults to ntp.
   */
  public static BNtpSyncPolicyWin32 make(String tag)  { return (BNtpSyncPolicyWin32) none.getRange().get(tag); }
  
//-------------------------------------------------------------------------
// Construction
//-------------------------------------------------------------------------
  
  private BNtpSyncPolicyWin32(int ordinal)    { super(ordinal); }
  
  /** default mode */
  public static final BNtpSyncPolicyWin32 DEFAULT = none;
}
