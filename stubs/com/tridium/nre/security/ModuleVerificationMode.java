// Stand-in for the runtime's security API (com.tridium.nre.security): how strictly module signatures
// are checked, from no preference (looser than low) up to high.
package com.tridium.nre.security;

public enum ModuleVerificationMode
{
  noPreference, low, medium, high;

  /** The mode used when neither side prefers one. */
  public static final ModuleVerificationMode DEFAULT = low;

  /** The stricter of the two. */
  public static ModuleVerificationMode max(ModuleVerificationMode a, ModuleVerificationMode b)
  {
    return a.ordinal() >= b.ordinal() ? a : b;
  }

  /**
   * The mode for a platform of the core version with the preference: a core of version 4.6 or later
   * checks at least at the default; older ones take the preference as it is.
   */
  public static ModuleVerificationMode make(ModuleVerificationMode preferred, com.tridium.nre.util.Version coreVersion)
  {
    return coreVersion.compareTo(new com.tridium.nre.util.Version("4.6")) >= 0 ? max(preferred, DEFAULT) : preferred;
  }
}
