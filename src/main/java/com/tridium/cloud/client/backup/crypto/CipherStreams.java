package com.tridium.cloud.client.backup.crypto;

import com.tridium.json.JSONObject;
import com.tridium.json.JSONTokener;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.baja.nre.util.SecurityUtil;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static utility for creating encrypting output streams and decrypting input streams.
 * The following streams encrypt/decrypt data using a block cipher:
 * <ul>
 *   <li>makeOutputStream
 *       <ul>
 *         <li>Encrypts data using a passkey derived from a user passphrase</li>
 *         <li>A passkey may itself be encrypted using a public key and RSA cipher</li>
 *       </ul>
 *   </li>
 *   <li>makeInputStream
 *       <ul>
 *         <li>Decrypts data using a user passphrase, a Base64 encoded key, or a raw key</li>
 *       </ul>
 *   </li>
 * </ul>
 */
@SuppressWarnings( "unused" )
public final class CipherStreams
{

  //region Implementation details

  private CipherStreams()
  {
  }

  private final static SecureRandom random;

  static
  {
    SecureRandom tRandom;
    try
    {
      // A strong instance is preferred for salts and IVs; if the platform has none, a default
      // SecureRandom is used so class loading never fails.
      tRandom = SecureRandom.getInstanceStrong();
    }
    catch( NoSuchAlgorithmException e )
    {
      tRandom = new SecureRandom();
    }
    random = tRandom;
  }

  /**
   * The ciphered text must include this header so that we can verify the proper passphrase was used
   * to decrypt the data. Otherwise, the InputStream's buffer may contain garbage without throwing
   * a BadPaddingException.
   */
  private final static byte[] wellKnownHeader;

  static
  {
    final StringBuilder buf = new StringBuilder();
    buf.append( "Lorem ipsum dolor sit amet, consectetur adipiscing elit, sed do eiusmod tempor " );
    buf.append( "incididunt ut labore et dolore magna aliqua. Ut enim ad minim veniam, " );
    buf.append( "quis nostrud exercitation ullamco laboris nisi ut aliquip ex ea commodo " );
    buf.append( "consequat. Duis aute irure dolor in reprehenderit in voluptate velit " );
    buf.append( "esse cillum dolore eu fugiat nulla pariatur. Excepteur sint occaecat cupidatat " );
    buf.append( "non proident, sunt in culpa qui officia deserunt mollit anim id est laborum." );
    try
    {
      // The header bytes must match exactly on both sides, so the text and its UTF-8 encoding must
      // never change, or all existing streams fail verification.
      wellKnownHeader = buf.toString().getBytes( "UTF-8" );
    }
    catch( UnsupportedEncodingException e )
    {
      throw new RuntimeException( e );
    }
  }

  //endregion Implementation details

  //region Public api: creating decrypters

  /**
   * @return A static instance of the decrypter
   */
  public static Decrypter makeDecrypter()
  {
    // One shared Decrypter holds no state, so the lazily created holder instance can serve all
    // callers.
    return DecrypterHolder.INSTANCE;
  }

  /**
   * Creates InputStreams from encrypted sources. The header of the source indicates how
   * it was encrypted. The returned InputStream's read methods return the decrypted data.
   */
  public static final class Decrypter
  {
    private Decrypter() {}

    public InputStream makeInputStreamFromPassphrase( final InputStream in, final char[] passphrase )
      throws IOException, InvalidKeyException
    {
      // Null or empty passphrases are rejected here with InvalidKeyException before any stream
      // bytes are read.
      validatePassPhrase( passphrase );
      return makeInputStream( in, makePassphraseKeyBuilder( passphrase ) );
    }

    public InputStream makeInputStreamFromEncodedEncryptedKey( final InputStream in, final String key )
      throws IOException, InvalidKeyException
    {
      return makeInputStream( in, makeEncodedEncryptedKeyBuilder( key ) );
    }

    public InputStream makeInputStreamFromUnencodedEncryptedKey( final InputStream in, final byte[] key )
      throws IOException, InvalidKeyException
    {
      return makeInputStream( in, makeEncryptedKeyBuilder( key ) );
    }

    /**
     * Stream layout is a writeUTF JSON parameter header followed by ciphertext whose plaintext
     * begins with wellKnownHeader; on success the returned stream is positioned just after that
     * header.
     */
    public InputStream makeInputStream( final InputStream in, final KeyBuilder keyBuilder )
      throws IOException, InvalidKeyException
    {
      final DataInputStream dIn = new DataInputStream( in );
      try
      {
        // Strip off the header so it doesn't mess up reading the wellKnownHeader at the end
        final JSONObject params = readHeader( dIn );

        // Create the secret derived key using the inputs from the params
        final byte[] salt = Base64.getDecoder().decode( params.getString( SALT_KEY ) );
        // Key size, iteration count and algorithms come from the stream, so a stream written with
        // non-default parameters still decrypts.
        final int iterationCount = params.getInt( ITERATION_COUNT_KEY );
        final int keySize = params.getInt( KEY_SIZE_KEY );
        // Raw and Base64 key builders ignore these inputs and return their key as is, so the key
        // must already match keySize.
        byte[] encodedKey = keyBuilder.make( salt, iterationCount, keySize,
                                             params.getString( KEY_FACTORY_KEY ) );
        SecretKey key = new SecretKeySpec( encodedKey, params.getString( KEY_ALGORITHM_KEY ) );

        // Create Cipher object using same transform that was used during encryption
        final byte[] iv = Base64.getDecoder().decode( params.getString( INITIALIZATION_VECTOR_KEY ) );
        final Cipher cipher = Cipher.getInstance( params.getString( TRANSFORM_KEY ) );
        cipher.init( Cipher.DECRYPT_MODE, key, new IvParameterSpec( iv ) );

        // Check that the passphrase is correct by checking the well known header
        final CipherInputStream cin = new CipherInputStream( dIn, cipher );

        // read the first bytes within the decrypter stream that we passed in during construction
        final byte[] header = new byte[ wellKnownHeader.length ];
        // A first read of -1 means the stream ended before any plaintext, which is reported as an
        // IOException below.
        int bytesRead = cin.read( header );
        // a single read may return only part of the header
        while( bytesRead >= 0 && bytesRead < header.length )
        {
          int count = cin.read( header, bytesRead, header.length - bytesRead );
          if( count < 0 )
          {
            break;
          }
          bytesRead += count;
        }

        // A short header from an early end of stream is not caught here; it fails the comparison
        // below as a mismatch instead.
        if( bytesRead < 0 )
        {
          throw new IOException( "Could not read stream header" );
        }

        // These bytes must be the same as the wellKnownHeader
        if( !SecurityUtil.equals( header, wellKnownHeader ) )
        {
          // A wrong passphrase may still decrypt without a padding error, yielding garbage; this
          // comparison is what detects it.
          throw new InvalidKeyException( "Passphrase mismatch!" );
        }
        return cin;
      }
      catch( Exception e )
      {
        // On any failure the source stream is closed, so callers must not reuse it after an
        // exception.
        try
        {
          dIn.close();
        }
        catch( Exception e1 )
        {
          // ignore
        }

        // Only InvalidKeyException and IOException reach the caller; parse errors, missing JSON
        // keys and cipher lookup failures are wrapped in IOException.
        if( e instanceof InvalidKeyException )
          throw (InvalidKeyException) e;
        else
          throw ( e instanceof IOException )  ? (IOException) e : new IOException( e );
      }
    }

    public JSONObject readHeader( final DataInputStream in ) throws IOException
    {
      // Strip off the header so it doesn't mess up reading the wellKnownHeader at the end
      String paramStr = in.readUTF();

      if( paramStr.isEmpty() )
      {
        // Thrown as IllegalArgumentException, this is caught above and rethrown wrapped in
        // IOException.
        throw new IllegalArgumentException( "Encoded cipher header can't be empty" );
      }
      return new JSONObject( new JSONTokener( new StringReader( paramStr ) ) );
    }
  }

  private static final class DecrypterHolder
  {
    private final static Decrypter INSTANCE = new Decrypter();
  }

  private static KeyBuilder makeEncryptedKeyBuilder( final byte[] key )
  {
    // The key bytes are used directly as the secret key, with no derivation.
    return ( salt, iterationCount, keySize, keyFactory ) -> key;
  }

  public static KeyBuilder makePassphraseKeyBuilder( final char[] passphrase )
  {
    return ( salt, iterationCount, keySize, keyFactory ) ->
    {
      return createPasskey( passphrase, salt, iterationCount, keySize, keyFactory );
    };
  }

  public static KeyBuilder makeEncodedEncryptedKeyBuilder( final String key )
  {
    // Decoding runs on each make call; invalid Base64 throws IllegalArgumentException, which
    // makeInputStream wraps in IOException.
    return ( salt, iterationCount, keySize, keyFactory ) -> Base64.getDecoder().decode( key );
  }

  //endregion Public api: creating decrypters

  //region Public api: creating encrypters

  /**
   * Creates an encrypter with the default parameters that ciphers data written to the
   * OutputStream returned by makeOutputStream( out, makePasskey( passphrase ) )
   */
  public static Encrypter makeEncrypter()
  {
    // A null IV means a fresh random IV per output stream; a null salt means one random salt per
    // Encrypter, shared by every stream it creates.
    return new Encrypter(
      DEFAULT_TRANSFORM,
      DEFAULT_KEY_ALGORITHM,
      DEFAULT_KEY_SIZE,
      null,                  // iv
      null,                  // salt
      DEFAULT_ITERATION_COUNT,
      DEFAULT_KEY_FACTORY );
  }

  /**
   * Creates an encrypter using the given cipher parameters
   * @param transform the cipher transform to use when enciphering data
   * @param keyAlg the algorithm that derived key is intended for e.g. "AES"
   * @param keySize the size of the derived key in bits
   * @param iv the initialization vector (if null one random will be generated using SecureRandom)
   * @param salt the passphrase salt (if null a random 16-byte salt will be generated using SecureRandom)
   * @param iterationCount the number of times the key derivation hash algorithm will be executed
   * @param keyFactory the name of the algorithm used to generate the SecretKeySpec
   *
   * @return An encrypter whose parameters are written to the header of each ciphered output stream
   */
  public static Encrypter makeEncrypter(
    final String transform, final String keyAlg, final int keySize,
    final byte[] iv, final byte[] salt, final int iterationCount, final String keyFactory )
  {
    return new Encrypter( transform, keyAlg, keySize, iv, salt, iterationCount, keyFactory );
  }

  /**
   * Encrypter facilitates creating OutputStreams. An output stream is returned that
   * wraps a cipher using the cipher parameters provided by this encrypter.
   */
  public final static class Encrypter
  {
    private final String transform;
    private final String keyAlg;
    private final int keySize;
    private final byte[] iv;
    private final byte[] salt;
    private final int iterationCount;
    private final String keyFactory;

    private Encrypter(
      final String transform, final String keyAlg, final int keySize,
      final byte[] iv, final byte[] salt, final int iterationCount, final String keyFactory )
    {
      this.transform = transform;
      this.keyAlg = keyAlg;
      this.keySize = keySize;
      this.iv = iv;
      this.iterationCount = iterationCount;
      this.keyFactory = keyFactory;

      // The salt is fixed at construction so makePasskey and the header written by
      // makeOutputStream agree; a salt changed after the passkey was made would break decryption.
      if( salt == null )
      {
        this.salt = new byte[ DEFAULT_SALT_LENGTH ];
        random.nextBytes( this.salt );
      }
      else
      {
        this.salt = salt;
      }
    }

    /**
     * @return A passkey suitable for use with makeOutputStream
     * @param passphrase the passphrase used to encrypt deliverables
     */
    public byte[] makePasskey( final char[] passphrase )
      throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException
    {
      validatePassPhrase( passphrase );
      return createPasskey( passphrase, this.salt, this.iterationCount, this.keySize, this.keyFactory );
    }

    /**
     * Wraps the given OutputStream with a cipher using the cipher parameters as created
     * during construction. The passkey, generated from a user passphrase, must be used
     * to obtain an OutputStream that encrypts data.
     *
     * @param out an OutputStream to wrap
     * @param passKey A key derived from the passphrase used to encrypt deliverables
     *
     * @return A CipherOutputStream which will encrypt all data written on the given OutputStream
     */
    public OutputStream makeOutputStream( final OutputStream out, final byte[] passKey )
      throws IOException, InvalidKeyException
    {
      final DataOutputStream dOut = new DataOutputStream( out );
      try
      {
        SecretKey key = new SecretKeySpec( passKey, keyAlg );
        final Cipher cipher = Cipher.getInstance( transform );

        byte[] initVector = this.iv;
        if( initVector == null )
        {
          // The IV length follows the cipher block size, e.g. 16 bytes for AES.
          initVector = new byte[ cipher.getBlockSize() ];
          random.nextBytes( initVector );
        }

        // Serialize the cipher stream parameters
        JSONObject params = new JSONObject();
        // Every parameter the decrypter reads back is written here; adding or renaming a key needs
        // a matching change in makeInputStream.
        params.put( VERSION_KEY, DEFAULT_VERSION );
        params.put( TRANSFORM_KEY, transform );
        params.put( KEY_ALGORITHM_KEY, keyAlg );
        params.put( KEY_SIZE_KEY, keySize );
        params.put( ITERATION_COUNT_KEY, iterationCount );
        params.put( KEY_FACTORY_KEY, keyFactory );
        params.put( SALT_KEY, Base64.getEncoder().encodeToString( this.salt ) );
        params.put( INITIALIZATION_VECTOR_KEY, Base64.getEncoder().encodeToString( initVector ) );

        // write the serialized params to the output stream
        dOut.writeUTF( params.toString() );

        // The cipher is initialised only after the header is written; the header itself stays
        // plaintext so the decrypter can read the parameters.
        cipher.init( Cipher.ENCRYPT_MODE, key, new IvParameterSpec( initVector ), random );
        // The cipher stream wraps the raw out, not dOut; since dOut does not buffer, its header
        // bytes are already written before the ciphertext.
        final CipherOutputStream cout = new CipherOutputStream( out, cipher );

        // The decrypter verifies the correct passphrase was used by reading this first
        cout.write( wellKnownHeader );
        return cout;
      }
      catch( Exception e )
      {
        try
        {
          // Closing dOut also closes the caller's stream on failure.
          dOut.close();
        }
        catch( Exception e1 )
        {
          // ignore
        }
        if( e instanceof InvalidKeyException )
          throw (InvalidKeyException) e;
        else
          throw ( e instanceof IOException )  ? (IOException) e : new IOException( e );
      }
    }

    /**
     * The key factory shown is always the default, even if this Encrypter was built with another
     * one.
     */
    public String toString()
    {
      StringBuilder buf = new StringBuilder();
      buf.append( DEFAULT_VERSION );
      buf.append( '-' );
      buf.append( transform );
      buf.append( '-' );
      buf.append( DEFAULT_KEY_FACTORY );
      buf.append( '-' );
      buf.append( keyAlg );
      buf.append( '-' );
      buf.append( keySize );
      return buf.toString();
    }
  }

  public static byte[] createPasskey( final char[] passphrase, final byte[] salt,
    final int iterationCount, final int keySize, String keyFactory )
    throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException
  {
    validatePassPhrase( passphrase );
    // keySize is in bits, e.g. 256 gives a 32-byte key; iterationCount and salt must match the
    // values used at encryption.
    final PBEKeySpec keySpec = new PBEKeySpec( passphrase, salt, iterationCount, keySize );
    final SecretKeyFactory keyFac = SecretKeyFactory.getInstance( keyFactory );
    return keyFac.generateSecret( keySpec ).getEncoded();
  }

  /**
   * Uses the given public key and encryption algorithm to cipher the specified passKey
   * @param bPublicKey a byte[] of the encoded public key e.g. publicKey.getEncoded()
   * @param publicKeyAlg the algorithm of the encoded public key
   * @param passKey the passKey to cipher
   *
   * See {@link java.security.spec.X509EncodedKeySpec}
   *
   * @return the ciphered passkey
   */
  public static byte[] encryptPasskeyUsingPublicKey(
    final byte [] bPublicKey, final String publicKeyAlg, final byte[] passKey )
    throws Exception
  {
    final String kekAlg = CipherUtils.validateKekAlgorithm( publicKeyAlg );
    final Cipher cipher = Cipher.getInstance( kekAlg );
    final X509EncodedKeySpec keySpec = new X509EncodedKeySpec( bPublicKey );
    // The KeyFactory name is the part before the first slash, e.g.
    // "RSA/ECB/OAEPWithSHA-256AndMGF1Padding" becomes "RSA".
    final String kfAlg = kekAlg.split( "/" )[ 0 ];
    final KeyFactory keyFactory = KeyFactory.getInstance( kfAlg );
    final PublicKey publicKey = keyFactory.generatePublic( keySpec );
    cipher.init( Cipher.ENCRYPT_MODE, publicKey );
    // RSA can only encrypt a small payload, so this is for short passkeys, not bulk data.
    return cipher.doFinal( passKey );
  }

  /**
   * Default cipher transform used if the caller doesn't specify one
   */
  public final static String DEFAULT_TRANSFORM = "AES/CBC/PKCS5Padding";

  /**
   * Default key algorithm
   */
  public final static String DEFAULT_KEY_ALGORITHM = "AES";

  /**
   * Default key size in bits
   */
  public final static int DEFAULT_KEY_SIZE = 256;

  /**
   * Default key factory
   */
  public final static String DEFAULT_KEY_FACTORY = "PBKDF2WithHmacSHA256";

  /**
   * Each cipher stream will write a header which includes cipher parameters. This
   * version indicates the version format of the header params.
   */
  public final static String DEFAULT_VERSION = "1";

  /**
   * Number of times the HMacSHA256 cryptographic function is run
   * Note: strength of generated keys is more resilient to brute force attacks
   * with a greater iteration count but at the cost of slower performance.
   */
  public final static int DEFAULT_ITERATION_COUNT = 4096;

  /**
   * Salt length in bytes, used only when no salt is given.
   */
  public final static int DEFAULT_SALT_LENGTH = 16;

  public final static String VERSION_KEY = "version";

  /**
   * (String)
   */
  public final static String TRANSFORM_KEY = "transform";

  /**
   * (String)
   */
  public final static String KEY_ALGORITHM_KEY = "keyAlgorithm";

  /**
   * (int)
   */
  public final static String KEY_SIZE_KEY = "keySize";

  /**
   * (String)
   */
  public final static String INITIALIZATION_VECTOR_KEY = "initializationVector";

  /**
   * (String) Base64 encoded salt used with the passkey
   */
  public final static String SALT_KEY = "salt";

  /**
   * The number of times the hashing algorithm setup with the key derivation
   * (aka password hashing) is run against the secret
   */
  public final static String ITERATION_COUNT_KEY = "iterationCount";

  /**
   * The algorithm used to generate the key derivation
   */
  public final static String KEY_FACTORY_KEY = "keyFactory";

  private static void validatePassPhrase( final char[] passphrase ) throws InvalidKeyException
  {
    // Both null and zero-length passphrases are rejected before key derivation.
    if( passphrase == null || passphrase.length == 0 )
    {
      throw new InvalidKeyException( "Passphrase can't be null or empty" );
    }
  }

  /**
   * Builds the raw secret key bytes from the header parameters; implementations may ignore any of
   * them.
   */
  public interface KeyBuilder
  {
    public byte[] make( final byte[] salt, final int iterationCount, final int keySize, String keyFactory )
      throws NoSuchAlgorithmException,
      InvalidKeySpecException,
      InvalidKeyException;
  }
}
