package javax.baja.platform;

import javax.baja.platform.security.PlatformSecurityConfigManager;

/**
 * DaemonSecurityManager manages the security configuration (platform
 * account, system passphrase) of a platform through its daemon.
 */
public interface DaemonSecurityManager
  extends PlatformSecurityConfigManager
{
}
