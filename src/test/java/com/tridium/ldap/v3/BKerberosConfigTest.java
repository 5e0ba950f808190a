package com.tridium.ldap.v3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.baja.security.PermissionException;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.Test;

import com.tridium.authn.BAuthenticationService;
import com.tridium.ldap.BLdapConfig;

/**
 * Kerberos configuration behind the licence check (the bind itself needs the refused Kerberos
 * feature): at start the station's key tabs are encrypted with the key ring and decrypt again; the
 * krb5.conf file is written and read back only while the station has a Kerberos scheme to give the
 * rights.
 */
class BKerberosConfigTest
{
  @Test
  void encryptsKeytabsAndEditsKrb5Conf() throws Exception
  {
    File ldap = new File(Sys.getProtectedStationHome(), "ldap");
    ldap.mkdirs();
    File keytab = new File(ldap, "kerbtest.keytab");
    byte[] plain = "\u0005\u0002 station key tab".getBytes(StandardCharsets.ISO_8859_1);
    Files.write(keytab.toPath(), plain);
    BComponent services = Sys.getStation().getServices();
    BAuthenticationService authn = (BAuthenticationService)Sys.findService(BAuthenticationService.TYPE).orElse(null);
    BAuthenticationService added = null;
    if (authn == null) services.add("KerbAuthenticationService", authn = added = new BAuthenticationService());
    BKerberosAuthenticationScheme scheme = new BKerberosAuthenticationScheme();
    try
    {
      // a Kerberos configuration that starts encrypts the key tab in place; it decrypts to its bytes
      services.add("KerbConfig", new BKerberosConfig());
      assertFalse(Arrays.equals(plain, Files.readAllBytes(keytab.toPath())));
      BKerberosConfig.decryptFile(keytab);
      File decrypted = new File(keytab.getPath() + "_plain");
      assertArrayEquals(plain, Files.readAllBytes(decrypted.toPath()));
      decrypted.delete();

      // krb5.conf: refused while no Kerberos scheme gives the rights, then written and read back
      assertThrows(PermissionException.class, () -> BKerberosConfig.writeKrb5Conf("[libdefaults]\n", null));
      authn.getAuthenticationSchemes().add("KerbScheme", scheme);
      BKerberosConfig.writeKrb5Conf("[libdefaults]\n default_realm = EXAMPLE.COM\n", null);
      assertEquals("[libdefaults]\n default_realm = EXAMPLE.COM\n", BKerberosConfig.readKrb5Conf(null));
    }
    finally
    {
      services.remove("KerbConfig");
      if (scheme.getParent() != null) authn.getAuthenticationSchemes().remove(scheme);
      if (added != null) services.remove(added);
      keytab.delete();
      new File(ldap, "krb5.conf").delete();
    }
  }
}
