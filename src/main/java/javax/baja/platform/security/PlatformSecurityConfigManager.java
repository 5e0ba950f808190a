package javax.baja.platform.security;

/**
 * PlatformSecurityConfigManager provides access to data and
 * operations useful for managing a platform's security configuration.
 */
public interface PlatformSecurityConfigManager
{
  /**
   * Returns true if authentication configuration is readonly.
   */
  public boolean isAuthenticationReadonly();

  /**
   * Returns true if the current platform account is valid.
   */
  public boolean isPlatformAccountValid();

  /**
   * Replaces the platform account with the specified values.
   */
  public void replacePlatformAccount(BPlatformAccountChangeRequest request);


  /**
   * Returns true if system passphrase configuration is readonly.
   */
  public boolean isSystemPassphraseReadonly();

  /**
   * Replaces the system passphrase with the specified values.
   */
  public void setSystemPassphrase(BSystemPassphraseChangeRequest request);

  /**
   * Returns true if the currently configured system passphrase
   * is valid.
   */
  public boolean isSystemPassphraseValid();

}
