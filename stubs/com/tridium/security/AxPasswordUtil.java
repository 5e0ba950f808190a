// Stand-in for the security module's helper for passwords of the older release
// (com.tridium.security): an old password value is "[aes]<hex IV>:<hex cipher text>" (AES/CBC under
// the old station's key, decrypted by the given function) or its clear text; and whether a tree holds
// passwords kept by given encoders.
package com.tridium.security;

import java.nio.charset.StandardCharsets;

import javax.baja.nre.util.ByteArrayUtil;
import javax.baja.security.BAbstractPasswordEncoder;
import javax.baja.security.BAes256PasswordEncoder;
import javax.baja.security.BAliasedAes256PasswordEncoder;
import javax.baja.security.BPassword;
import javax.baja.sys.BComplex;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;

import com.tridium.nre.security.AESDecryptFunction;
import com.tridium.nre.security.SecretBytes;

public final class AxPasswordUtil
{
  private AxPasswordUtil() {}

  public static final String AES_PREFIX = "[aes]";

  /** The password of an old encoded value. */
  public static BPassword decodeAxPassword(String encoded, AESDecryptFunction decrypt) throws Exception
  {
    if (!encoded.startsWith(AES_PREFIX)) return BPassword.make(encoded);
    if (decrypt == null) throw new IllegalStateException("no key to decrypt the password with");
    String[] ivCipher = encoded.substring(AES_PREFIX.length()).split(":");
    if (ivCipher.length != 2) throw new IllegalArgumentException("not an encrypted password: " + encoded);
    try (SecretBytes clear = decrypt.decrypt(ByteArrayUtil.hexStringToBytes(ivCipher[1]),
                                             ByteArrayUtil.hexStringToBytes(ivCipher[0]), "AES/CBC/PKCS5Padding"))
    {
      return BPassword.make(new String(clear.get(), StandardCharsets.UTF_8));
    }
  }

  /** Whether a password (not empty) in the tree is kept by an encoder of one of the encoding types. */
  public static boolean usesPasswordEncodings(BComplex c, String[] encodingTypes)
  {
    for (Property p : c.getPropertiesArray())
    {
      BValue v = c.get(p);
      if (v instanceof BPassword && !((BPassword)v).isDefault())
      {
        String t = encodingType(((BPassword)v).getPasswordEncoder());
        for (String e : encodingTypes) if (e.equals(t)) return true;
      }
      else if (v instanceof BComplex && usesPasswordEncodings((BComplex)v, encodingTypes)) return true;
    }
    return false;
  }

  private static String encodingType(BAbstractPasswordEncoder e)
  {
    if (e instanceof BAliasedAes256PasswordEncoder) return BAliasedAes256PasswordEncoder.ENCODING_TYPE;
    if (e instanceof BAes256PasswordEncoder) return BAes256PasswordEncoder.ENCODING_TYPE;
    return null;
  }
}
