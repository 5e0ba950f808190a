/*
 * Contract shared by the DES and AES ciphers: encrypt or decrypt using the engine timing and a
 * salt. After encrypting, getPrivacyParam returns the salt parameter to send.
 */
package com.tridium.nSnmp.version3.securityModel.usm.privacy;

public interface UsmPrivacy 
{
    
    public byte[] encryptMsg( byte[] unencryptedMsg, byte[] encryptionKey, int engineBootTime, int engineTime, byte[] privacyParam );
    
    public byte[] decryptMsg( byte[] encryptedMsg, byte[] decryptionKey, int engineBootTime, int engineTime, byte[] privacyParam );
    
    public int getEncryptedMsgLength( byte[] scopedPDU );
    
    public int getKeyLength();
    
    public byte[] getPrivacyParam();
    
}
