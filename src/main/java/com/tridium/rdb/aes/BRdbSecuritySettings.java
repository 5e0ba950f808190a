package com.tridium.rdb.aes;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.AccessController;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.security.BPassword;
import javax.baja.security.BPasswordAuthenticator;
import javax.baja.sys.Action;
import javax.baja.sys.ActionInvokeException;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.user.BPasswordStrength;
import javax.baja.user.BUser;
import javax.baja.util.BNotification;
import javax.baja.util.Lexicon;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * <code>BRdbSecuritySettings</code> holds the passkey for generating the secret key and provides the action
 * <code>enterPassKey</code> for setting the passkey.
 */
public class BRdbSecuritySettings
    extends BComponent
{
/*-
 class BRdbSecuritySettings
 {

    properties
    {
      passkey : BPassword
        -- Secret passkey used by AES encoder/decoder to encrypt data
        default = BPassword.make("")
      saltString : BString
        default = BString.DEFAULT
    }

    actions
    {
      enterPassKey(changePassKey : BPassKey)
      -- Enter pass key for AES encoder/decoder to encrypt data
    }

    topics
    {
      changeOfPassKey(newPassKey : BPassword)
    }

 }
 -*/
  
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  
  //region Property "passkey"
  
  /**
   * Slot for the {@code passkey} property.
   * Secret passkey used by AES encoder/decoder to encrypt data
   * @see com.tridium.rdb.aes.BRdbSecuritySettings#getPasskey
   * @see com.tridium.rdb.aes.BRdbSecuritySettings#setPasskey
   */
  public static final Property passkey = newProperty(1, BPassword.make(""), null);
  
  /**
   * Get the {@code passkey} property.
   * Secret passkey used by AES encoder/decoder to encrypt data
   * @see com.tridium.rdb.aes.BRdbSecuritySettings#passkey
   */
  public BPassword getPasskey() { return (BPassword)get(passkey); }
  
  /**
   * Set the {@code passkey} property.
   * Secret passkey used by AES encoder/decoder to encrypt data
   * @see com.tridium.rdb.aes.BRdbSecuritySettings#passkey
   */
  public void setPasskey(BPassword v) { set(passkey, v, null); }
  
  //endregion Property "passkey"
  
  //region Property "saltString"
  
  /**
   * Slot for the {@code saltString} property.
   * @see com.tridium.rdb.aes.BRdbSecuritySettings#getSaltString
   * @see com.tridium.rdb.aes.BRdbSecuritySettings#setSaltString
   */
  public static final Property saltString = newProperty(5, BString.DEFAULT, null);
  
  /**
   * Get the {@code saltString} property.
   * @see com.tridium.rdb.aes.BRdbSecuritySettings#saltString
   */
  public String getSaltString() { return getString(saltString); }
  
  /**
   * Set the {@code saltString} property.
   * @see com.tridium.rdb.aes.BRdbSecuritySettings#saltString
   */
  public void setSaltString(String v) { setString(saltString, v, null); }
  
  //endregion Property "saltString"
  
  //region Action "enterPassKey"
  
  /**
   * Slot for the {@code enterPassKey} action.
   * Enter pass key for AES encoder/decoder to encrypt data
   * @see com.tridium.rdb.aes.BRdbSecuritySettings#enterPassKey(BPassKey changePassKey)
   */
  public static final Action enterPassKey = newAction(0, new BPassKey(), null);
  
  /**
   * Invoke the {@code enterPassKey} action.
   * Enter pass key for AES encoder/decoder to encrypt data
   * @see com.tridium.rdb.aes.BRdbSecuritySettings#enterPassKey
   */
  public void enterPassKey(BPassKey changePassKey) { invoke(enterPassKey, changePassKey, null); }
  
  //endregion Action "enterPassKey"
  
  //region Topic "changeOfPassKey"
  
  /**
   * Slot for the {@code changeOfPassKey} topic.
   * @see com.tridium.rdb.aes.BRdbSecuritySettings#fireChangeOfPassKey
   */
  public static final Topic changeOfPassKey = newTopic(0, null);
  
  /**
   * Fire an event for the {@code changeOfPassKey} topic.
   * @see com.tridium.rdb.aes.BRdbSecuritySettings#changeOfPassKey
   */
  public void fireChangeOfPassKey(BPassword event) { fire(changeOfPassKey, event, null); }
  
  //endregion Topic "changeOfPassKey"
  
  //region Type
  
  @Override
  public Type getType() { return TYPE; }
  /** Instance of {@link com.tridium.rdb.aes.BRdbSecuritySettings}. */
  public static final Type TYPE = Sys.loadType(BRdbSecuritySettings.class);
  
  //endregion Type
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public static final BIcon ICON = BIcon.std("keys.png");

  @Override
  public BIcon getIcon() { return ICON; }

  public static final Logger LOG = Logger.getLogger("rdb");
  public static final Lexicon lex = Lexicon.make("rdb");
  public static final BPasswordStrength RDB_PASSWORD_STRENGTH = BPasswordStrength.DEFAULT;
  private AesSysKeyEncoder encoder;
  private SecretKey secretKey;
  /**
   * PBKDF2 parameters. Changing the iteration count, key size or salt changes the derived key, and
   * data encrypted before the change will not decrypt.
   */
  private int symmetricKeyIterationCount = 65536;
  /**
   * Derived key length in bits, which gives an AES-256 key.
   */
  private int keySize = 256;
  private static final String UTF_8 = "UTF-8";
  private static final String SECRET_KEY_FACTORY_ALGORITHM = "PBKDF2WithHmacSHA256";
  /**
   * Used only by getHmacSha1Encoder. The same passkey and salt give a different key under this
   * algorithm than under the SHA-256 one.
   */
  private static final String SECRET_KEY_FACTORY_ALGORITHM_HMACSHA_1 = "PBKDF2WithHmacSHA1";

  /**
   * Set a new secret key and update the aes sysKey encoder.
   * @param userKey1 - Password type.
   */
  public void changeSecretKey(BPassword userKey1) throws Exception
  {
    // doPrivileged makes the permission check on reading the plain value use this class's rights
    // rather than its callers'.
    String userKey = AccessController.doPrivileged((PrivilegedAction<String>) userKey1::getValue);
    // The key comes from the given passkey and the stored salt, but the passkey property is not
    // updated. The encoder must already exist through getEncoder, otherwise this call throws a
    // NullPointerException.
    secretKey =
         SecretKeyFactory.getInstance(SECRET_KEY_FACTORY_ALGORITHM).
             generateSecret(new PBEKeySpec(userKey.toCharArray(),
                                           getSaltString().getBytes(UTF_8),
                                           symmetricKeyIterationCount,
                                           keySize));

    // Set the key in the algorithm spec.
    encoder.setSecretKey(secretKey);
  }

  /**
   * For getting the aes sysKey encoder.
   */
  public AesSysKeyEncoder getEncoder()
  {
    // Salt, passkey, key and encoder are built in that order, because the key needs both salt and
    // passkey.
    try
    {
      // If the salt is not set, generate the salt.
      if(BString.DEFAULT.getString().equals(getSaltString()))
      {
        // Generated once and persisted; replacing the salt later changes every derived key.
        setSaltString(generateSalt());
      }

      // The key is derived only once per instance. Later changes to the passkey property do not
      // reach it except through changeSecretKey.
      if (secretKey == null)
      {
        // Same check as stationStarted, so a passkey exists even when this runs before the station
        // starts.
        if((getPasskey().isDefault() ||
            AccessController.doPrivileged((PrivilegedAction<String>) getPasskey()::getValue).length() == 0))
        {
          // A passkey needs to be set and this is used as the default key to encrypt the plain password to store it
          // in the database. We generate a 60 bit long passkey.
          setPasskey(BPassword.make(new BigInteger(60, new SecureRandom()).toString(32)));
        }

        // Derived from the persisted passkey, with the same parameters as changeSecretKey.
        secretKey =
            SecretKeyFactory.getInstance(SECRET_KEY_FACTORY_ALGORITHM).
                generateSecret(new PBEKeySpec(AccessController.
                                                  doPrivileged((PrivilegedAction<String>) getPasskey()::getValue).
                                                  toCharArray(),
                                              getSaltString().getBytes(UTF_8),
                                              symmetricKeyIterationCount,
                                              keySize));
      }

      // Initialize the encoder.
      if (encoder == null)
      {
        // Created only once. Later key changes go through setSecretKey, so callers holding this
        // encoder see them.
        encoder = new AesSysKeyEncoder(secretKey);
      }
    }
    catch (Exception e)
    {
      // Failures are only logged. The result is null if no encoder was ever built, or the earlier
      // encoder otherwise.
      LOG.log(Level.SEVERE, lex.getText("rdb.rdbSecuritySettings.encoderException.message"), e);
    }

    return encoder;
  }

  /**
   * Generate random salt.
   *
   * @return - Salt.
   */
  private String generateSalt() throws Exception
  {
    SecureRandom random = new SecureRandom();
    // 20 random bytes become a String in the platform default charset. Key derivation uses that
    // String's UTF-8 bytes, not these raw bytes.
    byte bytes[] = new byte[20];
    random.nextBytes(bytes);
    return new String(bytes);
  }

  /*
   * Makes sure a passkey is set once the station has started.
   */
  @Override
  public void stationStarted() throws Exception
  {
    // BigInteger(60, ...) is uniform in 0..2^60-1. In base 32 this gives at most 12 digits (60 /
    // 5), and fewer when the high bits are zero.
    if((getPasskey().isDefault() ||
        AccessController.doPrivileged((PrivilegedAction<String>) getPasskey()::getValue).length() == 0))
    {
      // A passkey needs to be set and this is used as the default key to encrypt the plain password to store it
      // in the database. We generate a 60 bit long passkey.
      setPasskey(BPassword.make(new BigInteger(60, new SecureRandom()).toString(32)));
    }
  }

  /**
   * Invoked when event change of pass key happens.
   *
   * @param changePassKey - BPassKey containing the new passkey.
   */
  public void doEnterPassKey(BPassKey changePassKey, Context cx) throws Exception
  {
    // Compare the confirm password and new passkey
    // If not the same, then exception.
    String msg = null;

    // All four plain values are read under doPrivileged, like the other passkey reads.
    String passKey = AccessController.doPrivileged((PrivilegedAction<String>) getPasskey()::getValue);
    String userPassword =
         AccessController.doPrivileged((PrivilegedAction<String>) changePassKey.getUserPassword()::getValue);
    String newPassKey =
         AccessController.doPrivileged((PrivilegedAction<String>) changePassKey.getNewPassKey()::getValue);
    String confirmPassKey =
         AccessController.doPrivileged((PrivilegedAction<String>) changePassKey.getConfirmPassKey()::getValue);

    // Fetch the current user.
    BUser user = cx.getUser();
    // Assumes the acting user has a password authenticator; any other kind fails this cast.
    BPasswordAuthenticator auth = (BPasswordAuthenticator) user.getAuthenticator();
    BPassword password = auth.getPassword();

    // Authenticate user password.
    if (!password.validate(userPassword))
    {
      // The checks run in order and only the first failure is reported, so a wrong user password
      // hides every passkey problem.
      msg = lex.getText("rdb.rdbSecuritySettings.incorrectPassword.message");
    }
    // Validate the new pass key is not same as the old passkey.
    else if (newPassKey.equals(passKey))
    {
      // Compares against the stored passkey, not the derived key.
      msg = lex.getText("rdb.rdbSecuritySettings.samePassKey.message");
    }
    // Validate the passkey is not blank!
    else if (newPassKey.equals(""))
    {
      msg = lex.getText("rdb.rdbSecuritySettings.blankPassKey.message");
    }
    // Validate both passwords are the same.
    else if (!newPassKey.equals(confirmPassKey))
    {
      msg = lex.getText("rdb.rdbSecuritySettings.noMatchPassKey.message");
    }
    // Check for password strength.
    else
    {
      try
      {
        // Weak passkeys are signalled by an exception, and its message becomes the action error.
        RDB_PASSWORD_STRENGTH.isPasswordValid(newPassKey);
      }
      catch (Exception ex)
      {
        msg = ex.getMessage();
      }
    }

    if (msg != null)
    {
      // Every validation failure ends the action here, before any event fires.
      throw new ActionInvokeException(msg, new IllegalArgumentException());
    }

    // No issues? Fire the change event and raise a notification to restart the station.
    fireChangeOfPassKey(BPassword.make(newPassKey));

    // This method neither stores the new passkey nor derives a new key; it only fires the event
    // and asks for a restart.
    BNotification notify = new BNotification();
    notify.add("title", BString.make(lex.getText("rdb.rdbSecuritySettings.restartStation.title")));
    notify.add("message", BString.make(lex.getText("rdb.rdbSecuritySettings.restartStation.message")));
    notify.raise(true);
  }

  public AesSysKeyEncoder getHmacSha1Encoder() throws NoSuchAlgorithmException,
                                                      UnsupportedEncodingException,
                                                      InvalidKeySpecException
  {
    // Same passkey, salt, iterations and size as the main key, but with HMAC-SHA1. A new encoder
    // is built on every call and changeSecretKey never affects it.
    SecretKey secretKey =
         SecretKeyFactory.getInstance(SECRET_KEY_FACTORY_ALGORITHM_HMACSHA_1).
             generateSecret(new PBEKeySpec(AccessController.
                                                doPrivileged((PrivilegedAction<String>) getPasskey()::getValue).
                                                toCharArray(),
                                           getSaltString().getBytes(UTF_8),
                                           symmetricKeyIterationCount,
                                           keySize));

    return new AesSysKeyEncoder(secretKey);
  }
}
