/*
 * Encrypts and decrypts USM message bodies with AES in CFB mode without padding, using a key
 * length of 16, 24 or 32 bytes fixed by the constructor. The 16-byte IV is the engine boot count
 * and the engine time, each written big-endian, followed by an 8-byte salt. On encryption the salt
 * comes from the shared Salt counter and is stored for getPrivacyParam. On decryption the salt is
 * taken from the supplied privacy parameter. If the cipher fails, a stack trace is printed and
 * null is returned.
 */
package com.tridium.nSnmp.version3.securityModel.usm.privacy;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class AESPrivacy implements UsmPrivacy
{                         
	private static final int ENCRYPT_PARAMS_LENGTH = 8;
	
    /**
     * Number of key bytes used, 16, 24 or 32. Longer supplied keys are cut to this many.
     */
    private int lengthOfKey;

    private Salt salt;
    
    /**
     * Salt bytes from the last encryptMsg call. Null until one has run and replaced by each later
     * call, so read it right after encrypting.
     */
    private byte[] privacyParameter;

    AESPrivacy( int aesKeyLength )
    {
        if ( ( aesKeyLength != 16 ) && ( aesKeyLength != 24 ) && ( aesKeyLength != 32 ) )
        {
            // The message reports bits, so a request of 20 bytes shows as 160.
            throw new IllegalArgumentException ( "Only 128, 192 and 256 bit AES is allowed Requested (" + 8 * aesKeyLength + ")" );
        }

        this.lengthOfKey = aesKeyLength;

        this.salt = Salt.getInstance();
    }

    public byte[] encryptMsg( byte[] unencryptedMsg, byte[] encryptionKey, int engineBootTime, int engineTime, byte[] privacyParam )
    {
    	byte[] initialVector = new byte[ 16 ];
    	
    	long my_salt = this.salt.getNext();
    	
    	if ( encryptionKey.length < lengthOfKey )
        {
            throw new IllegalArgumentException ( "invalid keylength" );
        }
    	
    	if ( ( privacyParam == null ) || ( privacyParam.length < ENCRYPT_PARAMS_LENGTH ) )
        {
            privacyParam = new byte[ ENCRYPT_PARAMS_LENGTH ];
        }
    	
    	
    	// Example: an engineBootTime of 0x00000102 fills bytes 0 to 3 with 00 00 01 02.
    	initialVector[ 0 ] = ( byte ) ( ( engineBootTime >> 24 ) & 0xFF);
    	
    	initialVector[ 1 ] = ( byte ) ( ( engineBootTime >> 16 ) & 0xFF);

    	initialVector[ 2 ] = ( byte ) ( ( engineBootTime >> 8 ) & 0xFF);

    	initialVector[ 3 ] = ( byte ) ( ( engineBootTime >> 0 ) & 0xFF);

    	initialVector[ 4 ] = ( byte ) ( ( engineTime >> 24 ) & 0xFF);

    	initialVector[ 5 ] = ( byte ) ( ( engineTime >> 16 ) & 0xFF);

    	initialVector[ 6 ] = ( byte ) ( ( engineTime >> 8 ) & 0xFF);

    	initialVector[ 7 ] = ( byte ) ( ( engineTime >> 0 ) & 0xFF);  
    	
    	
/* generate salt*/    	
    	
    	for ( int i = 56 , j = 8; i >= 0; i -= 8, j++ )
        {
    		// Shifts of 56, 48, ..., 0 write the salt's 8 bytes big-endian into IV positions 8 to
    		// 15.
    		initialVector[ j ] = ( byte ) ( (  my_salt >> i ) & 0xFF );
        }
    	
    	// The outgoing privacy parameter is exactly the 8 salt bytes, the second half of the IV.
    	privacyParam = new byte[ ENCRYPT_PARAMS_LENGTH ];
    	
    	for ( int i = 0; i < 8; i++ )
        {
    		privacyParam[ i ] = initialVector[ i + 8 ];        	
        }

    	// ----- do the encryption
    	
			byte[] encryptedData = null;
			
			try {			
			// CFB needs no padding, so the ciphertext has the plaintext's length, which matches
			// getEncryptedMsgLength.
			Cipher algorithm = Cipher.getInstance("AES/CFB/NoPadding");
			
			SecretKeySpec key = new SecretKeySpec( encryptionKey , 0, this.lengthOfKey, "AES" );
			
            IvParameterSpec ivSpec = new IvParameterSpec( initialVector );
            
            algorithm.init( Cipher.ENCRYPT_MODE, key, ivSpec );
                                       
            
			encryptedData = algorithm.doFinal(unencryptedMsg);
			
		} catch (Exception ex) {
			
			ex.printStackTrace();
		}

            this.privacyParameter = privacyParam;
            
        return encryptedData;
    }
   
    public byte[] decryptMsg( byte[] encryptedMsg, byte[] decryptionKey, int engineBootTime, int engineTime, byte[] privacyParam )
    {
        
    	byte[] initialVector = new byte[ 16 ];
    	
    	if ( decryptionKey.length < lengthOfKey )
        {
            throw new IllegalArgumentException ( "invalid keylength" );
        }
    	
    	
    	
    	// A missing or short parameter becomes eight zero bytes instead of raising an error.
    	if ( ( privacyParam == null ) || ( privacyParam.length < ENCRYPT_PARAMS_LENGTH ) )
        {
            privacyParam = new byte[ ENCRYPT_PARAMS_LENGTH ];
        }

    	initialVector[ 0 ] = ( byte ) ( ( engineBootTime >> 24 ) & 0xFF);
    	
    	initialVector[ 1 ] = ( byte ) ( ( engineBootTime >> 16 ) & 0xFF);

    	initialVector[ 2 ] = ( byte ) ( ( engineBootTime >> 8 ) & 0xFF);


    	initialVector[ 3 ] = ( byte ) ( ( engineBootTime >> 0 ) & 0xFF);

    	initialVector[ 4 ] = ( byte ) ( ( engineTime >> 24 ) & 0xFF);

    	initialVector[ 5 ] = ( byte ) ( ( engineTime >> 16 ) & 0xFF);

    	initialVector[ 6 ] = ( byte ) ( ( engineTime >> 8 ) & 0xFF);

    	initialVector[ 7 ] = ( byte ) ( ( engineTime >> 0 ) & 0xFF);  
    
    	// The IV's second half must be the salt the sender used. Otherwise CFB decryption returns
    	// wrong bytes without raising an error.
    	for ( int i = 0; i < 8; i++ )
        {
    		initialVector[ i + 8 ] = privacyParam[ i ]; 
        }
    	
            // ----- do the decryption
            byte[] decryptedData = null;

			try 
			{			
				Cipher alg = Cipher.getInstance("AES/CFB/NoPadding");				
				
				SecretKeySpec key = new SecretKeySpec( decryptionKey , 0, this.lengthOfKey, "AES" );
				
	            IvParameterSpec ivSpec = new IvParameterSpec( initialVector );
	            
	            alg.init( Cipher.DECRYPT_MODE, key, ivSpec );                                                
	            	            
	            decryptedData = alg.doFinal( encryptedMsg );
				
			} 
			
			catch (Exception ex) 
			{				
				ex.printStackTrace();				
			}       
            
            return decryptedData;
    }
    

    public int getEncryptedMsgLength(byte[] scopedPDU) 
    {
        return scopedPDU.length;
    }
    
    
    
    public int getKeyLength() 
    {
        return lengthOfKey;
    }

    public byte[] getPrivacyParam() 
    {
        return privacyParameter;
    }
}
