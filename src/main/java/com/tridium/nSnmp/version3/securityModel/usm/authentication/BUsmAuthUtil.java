/*
 * Computes and checks truncated HMAC-style message authentication codes, and derives keys from
 * passwords for SNMPv3 user-based security. authenticateOutgoingMsg builds the keyed digest, and
 * authenticateIncomingMsg recomputes it and compares it with a received one. Both look up a
 * MessageDigest by protocol name through getDigestObject. passwordTokey hashes a megabyte of
 * repeated password and binds the result to an engine ID. Its four-argument form stretches that
 * key to 24 or 32 bytes for the larger AES privacy protocols.
 */
package com.tridium.nSnmp.version3.securityModel.usm.authentication;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class BUsmAuthUtil
{
	public static final int BLOCK_LENGTH = 64;

	/**
	 * Number of leading digest bytes kept as the MAC; the rest of the digest is dropped.
	 */
	public static final int MD_LENGTH = 12;

	/**
	 * The repeated password is hashed over 1,048,576 bytes, which is 16384 blocks of BLOCK_LENGTH.
	 */
	private static long OneMegaByteDataLength = 1048576L;

	public static MessageDigest getDigestObject ( String protocolName )
	{
		MessageDigest md = null;
		try
		{
			md = MessageDigest.getInstance( protocolName );
		}
		catch ( NoSuchAlgorithmException e )
		{
			// An unknown algorithm name becomes an unchecked InternalError, so callers need no
			// catch.
			throw new InternalError ( protocolName + " is not supported" );
		}

		return md;
	}

	public static byte[] authenticateOutgoingMsg( String authProtocol, byte[] authKey, byte[] message )
	{
		byte[] ipad, opad;
		byte[] macDigest = new byte[ MD_LENGTH ];
		int i;
		int keyLength = authKey.length;

		MessageDigest md = getDigestObject ( authProtocol );
		checkAuthKey( authKey );

		// A key longer than one block is first hashed down to a single digest, which then fits in
		// the pads.
		if (  keyLength > BLOCK_LENGTH )
		{
			md.update( authKey );

			authKey = md.digest();
		}

		ipad = new byte[ BLOCK_LENGTH ];
		opad = new byte[ BLOCK_LENGTH ];

		// Key bytes are XORed into the inner and outer pads; positions past the key's end get the
		// bare constants, as if XORed with zero.
		for ( i = 0; i < BLOCK_LENGTH; i++ )
		{
			if ( i < authKey.length )
			{
				ipad[ i ] = ( byte ) ( authKey[ i ] ^ 0x36 );
				opad[ i ] = ( byte ) ( authKey[ i ] ^ 0x5c );
			}
			else
			{
				ipad[ i ] = ( byte ) ( 0x36 );
				opad[ i ] = ( byte ) ( 0x5c );
			}
		}

		md.update( ipad );

		md.update( message );

		byte[] innerDigest = md.digest();
		
		md.reset();

		md.update( opad );

		md.update( innerDigest );

		byte[] finalDigest = md.digest();

		// Example: a 20-byte SHA digest keeps bytes 0 to 11 as the MAC.
		for ( i = 0; i < MD_LENGTH; i++ )
		{
			macDigest[ i ] = finalDigest[ i ];
		}

		return macDigest;
	}

	private static void checkAuthKey( byte[] authKey )
	{
		if ( authKey.length < 8 )
		{
			throw new RuntimeException ( "AuthKey Length should must be of 16 octets" );
		}
	}

	public static boolean authenticateIncomingMsg( String authProtocol, byte[] authKey, byte[] message, byte[] originaldigest )
	{
		
		boolean isAuthentic = false;

		byte[] newDigest = authenticateOutgoingMsg( authProtocol, authKey, message );

		// the received digest must have the full MAC length to be compared
		if ( newDigest != null && originaldigest != null && originaldigest.length == newDigest.length )
		{
			isAuthentic = MessageDigest.isEqual( newDigest, originaldigest );
		}

		return isAuthentic;
	}

	
	/**
	 * AES128 and DES use the base key unchanged, and any unrecognised privacy name also falls
	 * through to it. For AES192 and AES256, bytes from a hash of the base key are appended.
	 * Example with MD5 and AES192: 16 key bytes plus the first 8 hash bytes give 24.
	 */
	public static byte[] passwordTokey(String authProtocol, byte[] password, byte[] engineId, String privacyProtocol)
	{
		byte []key_16 = passwordTokey(authProtocol, password, engineId);
		
		if(privacyProtocol.equalsIgnoreCase("AES128"))
		{			
			return key_16; 
		}
		
		if(privacyProtocol.equalsIgnoreCase("DES"))
		{			
			return key_16;			
		}
		
		if(privacyProtocol.equalsIgnoreCase("AES192"))
		{	
			byte []key_24 = new byte[24];
			byte []tempKey = null;
			tempKey = generateHashKey(authProtocol, key_16);
			
			try
			{
				if(authProtocol.equalsIgnoreCase("MD5"))
				{
					System.arraycopy(key_16, 0, key_24, 0, 16);
					System.arraycopy(tempKey, 0, key_24, 16, 8);
				}
				
				if(authProtocol.equalsIgnoreCase("SHA"))
				{
					// The SHA base key is 20 bytes long, so only 4 hash bytes are needed to reach
					// 24, and 12 to reach 32.
					System.arraycopy(key_16, 0, key_24, 0, 20);
					System.arraycopy(tempKey, 0, key_24, 20, 4);
				}
				
				
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}			
			
			return key_24;			
		}
		
		
		if(privacyProtocol.equalsIgnoreCase("AES256"))
		{	
			byte []key_32 = new byte[32];
			byte []tempKey = null;			
			tempKey = generateHashKey(authProtocol, key_16);
			
			try
			{
				if(authProtocol.equalsIgnoreCase("MD5"))
				{
					System.arraycopy(key_16, 0, key_32, 0, 16);
					System.arraycopy(tempKey, 0, key_32, 16, 16);
				}
				
				if(authProtocol.equalsIgnoreCase("SHA"))
				{
					System.arraycopy(key_16, 0, key_32, 0, 20);
					System.arraycopy(tempKey, 0, key_32, 20, 12);
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			
			return key_32;
		}
		
		return key_16;
	}
	
	private static byte[] generateHashKey(String authProtocol, byte[] keyOfLength_16)
	{		
		MessageDigest md = getDigestObject ( authProtocol );		
		return md.digest(keyOfLength_16);
	}
	
	public static byte[] passwordTokey (String authProtocol, byte[] password, byte[] engineId )
	{
		MessageDigest md = getDigestObject ( authProtocol );

		byte[] buff = new byte[ BLOCK_LENGTH ];

		int pwd_index = 0;

		// Password bytes are taken through a running index, so each block continues where the last
		// one stopped. An empty password makes the modulo throw ArithmeticException.
		for ( int count = 0; count < OneMegaByteDataLength; count += BLOCK_LENGTH )
		{
			for ( int i = 0; i < BLOCK_LENGTH; i++ )
			{
				buff[ i ] = password[ pwd_index++ % password.length ];
			}

			md.update( buff );

		}

		byte[] digest = md.digest();
	
		md.reset();
	
		// Hashing digest, engine ID, then digest again ties the key to that engine, so one
		// password yields a different key for each engine ID.
		md.update(digest) ;
		
		md.update(engineId);
		
		md.update(digest);

		digest = md.digest();

		return digest;
	}

}
