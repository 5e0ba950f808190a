/*
 * Keeps one lazily created, process-wide counter, seeded from random bytes, that hands out
 * successive salt values.
 */
package com.tridium.nSnmp.version3.securityModel.usm.privacy;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class Salt
{

    private long salt;

    private static Salt instance;

    private Salt()
    {
        byte[] random = new byte[ 8 ];

		try {
			SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");			
			sr.nextBytes(random);			
		} catch (NoSuchAlgorithmException e) {
			
			e.printStackTrace();
		}                

        // Seven random bytes, each shifted from -128..127 to 0..255, are packed in base 256, so
        // the seed lies between 0 and 2^56-1.
        for ( int i = 0; i < 7; i++ ) {
            this.salt = this.salt * 256 + random[ i ] + 128;
        }

    }

    public static synchronized Salt getInstance()
    {

        if ( instance == null )
        {
            instance = new Salt();
        }

        return instance;

    }

    synchronized public long getNext()
    {
        // Returns the current value and then increments it; synchronized, so two threads never
        // receive the same value.
        return this.salt++;
    }
}
