/*
 * These static checks cover key encryption parameters a user may supply. Each returns its input
 * unchanged or throws a LocalizableException looked up in the backup job module's lexicon.
 * CipherStreams calls the algorithm check before building an RSA cipher.
 */
package com.tridium.cloud.client.backup.crypto;

import com.tridium.cloud.client.backup.BCloudCreateBackupJob;

import java.util.Base64;
import java.util.Objects;

import javax.baja.sys.LocalizableException;

/**
 * Miscellaneous api for validating encryption params that end users can provide
 */
public final class CipherUtils
{
  /**
   * The private constructor prevents instances.
   */
  private CipherUtils()
  {
  }

  /**
   * Only RSA key encryption key algorithms are supported.
   */
  private final static String KEY_ALG_RSA_ECB_OAEP_SHA256_MGF1 = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
  /**
   * This prefix is matched case-insensitively, so "rsa/ECB/..." passes and "AES" fails.
   */
  private final static String KEY_ALG_RSA = "RSA";

  public static String validateKekAlgorithm( final String kekAlg ) throws Exception
  {
    // Any failure, including a null argument, becomes the same localized "invalidKekAlgorithm"
    // error.
    try
    {
      Objects.requireNonNull( kekAlg );
      if( !kekAlg.toUpperCase().startsWith( KEY_ALG_RSA ) )
      {
        throw new IllegalArgumentException( "Invalid key encryption algorithm: " + kekAlg );
      }
      return kekAlg;
    }
    catch( Exception e )
    {
      throw new LocalizableException( BCloudCreateBackupJob.TYPE.getModule().getModuleName(), "invalidKekAlgorithm" );
    }
  }

  /**
   * Returns the given key encryption key id unchanged.
   */
  public static String validateKekId( final String kekId ) throws Exception
  {
    // No checks are made, and null passes through.
    return kekId;
  }

  public static String validatePublicKey( final String kek ) throws Exception
  {
    try
    {
      // The decoded bytes are discarded. Only well-formed Base64 is required.
      Base64.getDecoder().decode( kek );
      return kek;
    }
    catch( IllegalArgumentException e )
    {
      // Only a Base64 decoding error is mapped to "invalidKek".
      throw new LocalizableException( BCloudCreateBackupJob.TYPE.getModule().getModuleName(), "invalidKek" );
    }
  }
}
