// Stand-in for the runtime's security API (com.tridium.nre.security): a function that decrypts AES
// cipher text (with its IV, under the transformation named) with a key it holds.
package com.tridium.nre.security;

@FunctionalInterface
public interface AESDecryptFunction
{
  SecretBytes decrypt(byte[] cipherSrc, byte[] ivSrc, String aesTransformation) throws Exception;
}
