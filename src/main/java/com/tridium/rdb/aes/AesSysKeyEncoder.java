package com.tridium.rdb.aes;

import com.tridium.rdb.exception.PasswordCipherException;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.util.ByteArrayUtil;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts text with AES using a secret key.
 */
public class AesSysKeyEncoder
{
  /**
   * Constructor for initializing the secret key.
   *
   * @param secretKey - Secret key spec is set from this.
   */
  public AesSysKeyEncoder(SecretKey secretKey)
  {
    try
    {
      // Set the key specification.
      this.secretKey = secretKey;
    }
    catch (Exception e)
    {
      LOG.log(Level.SEVERE, "Problem in initializing class.", e);
      throw new PasswordCipherException("Problem in initializing specification.");
    }
  }

  /**
   * Encrypts the text with the key spec using AES/CBC/PKCS5Padding.
   *
   * @param plainText - Text to be encrypted.
   * @return -Encrypted text.
   * @throws Exception -In case, something fails. Exception needs to be handled.
   */
  public synchronized String encrypt(String plainText) throws Exception
  {
    // A fresh Cipher is made on every call. ENCRYPT_MODE is started without an IV, so the provider
    // picks a random one and each result carries its own IV.
    Cipher encryptionCipher = Cipher.getInstance(CIPHER_ALGORITHM);
    encryptionCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secretKey.getEncoded(), "AES"));

    // Get the initialization vector.
    byte[] encryptionIvBytes = encryptionCipher.getParameters().getParameterSpec(IvParameterSpec.class).getIV();

    // Output is "ivHex:cipherHex"; decrypt depends on this layout. A 16-byte AES IV gives 32 hex
    // characters before the colon.
    return ByteArrayUtil.toHexString(encryptionIvBytes) +
        ":" +
        ByteArrayUtil.toHexString(encryptionCipher.doFinal(plainText.getBytes(UTF_8)));
  }

  /**
   * Decrypts the text with the key spec using AES/CBC/PKCS5Padding.
   *
   * @param encryptedText - Text to be decrypted.
   * @return -Decrypted text.
   * @throws Exception - In case, something fails. Exception needs to be handled.
   */
  public synchronized String decrypt(String encryptedText) throws Exception
  {
    String decodedValue = null;

    // We need the IV as well in order to decrypt the cipher text.
    try
    {
      String[] stringArray = encryptedText.split(":");

      // Anything but exactly one colon is rejected. The catch below wraps this exception like any
      // other.
      if (stringArray.length != 2)
      {
        throw new PasswordCipherException("User Pin cannot be decrypted.");
      }

      // Convert the hex string to binary bit and assign it.
      byte[] encryptedBytes = ByteArrayUtil.hexStringToBytes(stringArray[1]);

      SecretKeySpec secretKeySpec = new SecretKeySpec(secretKey.getEncoded(), "AES");

      String ivHexString = stringArray[0];

      byte[] ivBytes = ByteArrayUtil.hexStringToBytes(ivHexString);

      IvParameterSpec ivParameterSpec = new IvParameterSpec(ivBytes);

      Cipher decryptionCipher = Cipher.getInstance(CIPHER_ALGORITHM);

      decryptionCipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
      decodedValue = new String(decryptionCipher.doFinal(encryptedBytes), UTF_8);
    }
    catch (Exception e)
    {
      // Bad hex, a wrong key and bad padding all surface as the same PasswordCipherException. The
      // cause is only in the log.
      LOG.log(Level.SEVERE, "Problem in parsing, probably the text is bad.", e);
      throw new PasswordCipherException("Problem in initializing specification.");
    }

    return decodedValue;
  }

  /**
   * Later encrypt and decrypt calls use this key. Text encrypted under the previous key needs that
   * key to decrypt.
   */
  public synchronized void setSecretKey(SecretKey secretKey)
  {
    this.secretKey = secretKey;
  }

  private static final Logger LOG = Logger.getLogger("rdb");
  private SecretKey secretKey;
  private static final String UTF_8 = "UTF-8";
  private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";
};
