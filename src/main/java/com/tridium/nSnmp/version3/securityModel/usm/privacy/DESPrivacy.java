/*
 * Encrypts and decrypts USM message bodies with DES in CBC mode. It takes a key of at least 16
 * bytes: the first 8 are the DES key and the next 8 are a pre-IV. The 8-byte privacy parameter is
 * the engine boot count followed by the low 4 bytes of the shared Salt counter, and XORing it with
 * the pre-IV gives the IV. Encryption zero-pads the message to a multiple of 8 and records the
 * parameter for getPrivacyParam. Decryption needs the received parameter.
 */
package com.tridium.nSnmp.version3.securityModel.usm.privacy;

import com.tridium.nSnmp.snmptypes.SnmpOID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DESPrivacy implements UsmPrivacy
{

    public static final SnmpOID OID = new SnmpOID ( "1.3.6.1.6.3.10.1.2.2" );
    
    private static final int DECRYPT_PARAMS_LENGTH = 8;
    
    private byte[] privacyParameter;

    /**
     * Counter obtained from Salt.getInstance(), the same instance the AES classes use.
     */
    protected Salt salt;

    public DESPrivacy()
    {     
        this.salt = Salt.getInstance();
    }

    @Override
    public byte[] encryptMsg( byte[] unencryptedMsg, byte[] encryptionKey, int engineBootTime, int engineTime, byte[] privacyParam )
    {

    	 if ( encryptionKey.length < 16 )
         {
             throw new IllegalArgumentException ( "encryptionKey has illegal length " );
         }
    	 
    	 
    	 // Unlike in AESPrivacy, a caller's array of at least 8 bytes is written in place and then
    	 // stored.
    	 if ( ( privacyParam == null ) || ( privacyParam.length < DECRYPT_PARAMS_LENGTH ) )
         {
             privacyParam = new byte[ DECRYPT_PARAMS_LENGTH ];
         }
    	 
    	// ----- do the encryption
    	 
    	 // generate salt
    	    	 
    	long my_salt = this.salt.getNext();            
                        
            privacyParam[ 0 ] = ( byte ) ( ( engineBootTime >> 24 ) & 0xFF);
        	
            privacyParam[ 1 ] = ( byte ) ( ( engineBootTime >> 16 ) & 0xFF);

            privacyParam[ 2 ] = ( byte ) ( ( engineBootTime >> 8 ) & 0xFF);

            privacyParam[ 3 ] = ( byte ) ( ( engineBootTime >> 0 ) & 0xFF);            

            // Only the low 32 bits of the salt counter are placed in the parameter.
            privacyParam[ 4 ] = ( byte ) ( (  my_salt >> 24 ) & 0xFF );

            privacyParam[ 5 ] = ( byte ) ( (  my_salt >> 16 ) & 0xFF );

            privacyParam[ 6 ] = ( byte ) ( (  my_salt >> 8 ) & 0xFF );

            privacyParam[ 7 ] = ( byte ) (  my_salt & 0xFF );        

            byte[] iv = new byte[ DECRYPT_PARAMS_LENGTH ];

        	
        	for(int i=0;i<DECRYPT_PARAMS_LENGTH;i++)
        	{
        		// Key bytes 8 to 15 act as the pre-IV. XORing them with the parameter makes the IV
        		// change with each salt value.
        		iv[i] = (byte)(encryptionKey[DESPrivacy.DECRYPT_PARAMS_LENGTH+i] ^ privacyParam[i]); 
        	
        	}
        	
        	byte[] encryptedData = null;
        			
			try 
			{			
				Cipher algorithm = Cipher.getInstance("DES/CBC/NoPadding");
				
				// Only the first 8 key bytes form the DES key. The constant reused here is the DES
				// block size.
				SecretKeySpec key = new SecretKeySpec( encryptionKey , 0, DESPrivacy.DECRYPT_PARAMS_LENGTH, "DES" );
				
		        IvParameterSpec ivSpec = new IvParameterSpec( iv );
		            
		        algorithm.init( Cipher.ENCRYPT_MODE, key, ivSpec );
		        
		        if (unencryptedMsg.length % 8 == 0) 
		        {
		        	
				encryptedData = algorithm.doFinal(unencryptedMsg);
				
		        } 
		        else 
		        {
		        	
					// Example: a 13-byte message gets a 16-byte buffer. update encrypts the first
					// 8 bytes, then doFinal adds 3 zero bytes from tmp to complete the second
					// block.
					encryptedData = new byte[8 * (unencryptedMsg.length/8 + 1)];
					
					byte[] tmp = new byte[8];
					
					int encryptedLength = algorithm.update( unencryptedMsg,0, unencryptedMsg.length,encryptedData);
					
					encryptedLength += algorithm.doFinal (tmp,0,8 - (unencryptedMsg.length % 8),encryptedData,encryptedLength);
				}

		        
			} 
			catch (Exception ex) 
			{				
				ex.printStackTrace();				
			}
        			        
            this.privacyParameter = privacyParam;                         
            
            return encryptedData;
        }

    @Override
    public byte[] decryptMsg( byte[] cryptedMsg, byte[] decryptionKey, int engineBootTime, int engineTime, byte[] privacyParam )
    {
       
    	 if ( decryptionKey.length < 16 )
         {
             throw new IllegalArgumentException ( "encryptionKey has illegal length " );
         }
    	 
    	 if ( ( privacyParam == null ) || ( privacyParam.length < DECRYPT_PARAMS_LENGTH ) )
         {
             // Without the sender's parameter no IV can be built, so null is returned before the
             // key is used.
             return null;
         }
    	
    	byte[] iv = new byte[ DECRYPT_PARAMS_LENGTH ];
    	
    	
    	for(int i=0;i<DECRYPT_PARAMS_LENGTH;i++)
    	{
    		iv[i] = (byte)(decryptionKey[DESPrivacy.DECRYPT_PARAMS_LENGTH+i] ^ privacyParam[i]); 
    	}
    	
    	byte[] decryptedData = null;
    	
    	try 
		{		
    			    					
			Cipher alg = Cipher.getInstance("DES/CBC/NoPadding");			
			
			SecretKeySpec key = new SecretKeySpec( decryptionKey , 0, DESPrivacy.DECRYPT_PARAMS_LENGTH, "DES" );
			
            IvParameterSpec ivSpec = new IvParameterSpec( iv );
            
            alg.init( Cipher.DECRYPT_MODE , key, ivSpec );
            
            // With NoPadding the input must be a multiple of 8 bytes. Any zero padding the sender
            // added remains in the result.
            decryptedData = alg.doFinal(cryptedMsg);
			
		} 
		
		catch (Exception ex) 
		{				
			ex.printStackTrace();				
		}
		
		
        return decryptedData;            
    							
    }

    public int getEncryptedMsgLength(byte [] scopedPDU)
    {
        return scopedPDU.length;
    }

    public int getKeyLength() 
    {
        return 16;
    }
    
    public byte[] getPrivacyParam() 
    {
        return privacyParameter;
    }
    
}
