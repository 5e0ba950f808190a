package com.tridium.rdb.jdbc.trans;

import com.tridium.rdb.aes.AesSysKeyEncoder;
import com.tridium.rdb.exception.PasswordCipherException;
import com.tridium.rdb.jdbc.RdbmsDialect;
import com.tridium.rdb.jdbc.RdbmsPreparedStatement;
import com.tridium.rdb.jdbc.RdbmsResultSet;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.Types;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.security.BAbstractPasswordEncoder;
import javax.baja.security.BAes256PasswordEncoder;
import javax.baja.security.BAliasedAes256PasswordEncoder;
import javax.baja.security.BPassword;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BPasswordTranslator is a column translator specialized for translating a
 * BPassword value from the schema into the value stored in the database of type
 * sqlVarchar and back.
 *
 */
public class BPasswordTranslator
  extends BColumnTranslator
{
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BPasswordTranslator.class);

  public BPasswordTranslator(RdbmsDialect dialect, BValue defaultValue)
  {
    super(dialect, defaultValue);
  }

  /**
   * Returns BSqlType.sqlVarchar.
   */
  public BSqlType getSqlType()
  {
    return BSqlType.sqlVarchar;
  }

  /**
   * Method for setting the encrypted value in the database.
   * @throws com.tridium.rdb.exception.PasswordCipherException
   */
  public void setPreparedStatementValue(RdbmsPreparedStatement prep, int idx, BValue value, Context cx)
  {
    try
    {
      // A null or non-password value is treated like an empty password and ends up stored as SQL
      // NULL.
      BPassword password = (value != null && (value instanceof BPassword)) ? (BPassword)value : null;
      String cleartext = password != null
                         ? AccessController.doPrivileged((PrivilegedAction<String>)password::getValue)
                         : "";

      // An empty cleartext is written as SQL NULL rather than encrypted, so no ciphertext of an
      // empty string is ever stored.
      if ("".equals(cleartext))
      {
        prep.setNull(idx, Types.VARCHAR);
      }
      else
      {
        AesSysKeyEncoder sysEncoder = getDialect().getSysEncoder();

        // checks to leverage the BAliasedPassword if needed
        String eValue = sysEncoder.encrypt(cleartext);

        // The encoder is read from the password itself, so an aliased password keeps its alias
        // through the database round trip.
        BAbstractPasswordEncoder enc = password == null ? null : password.getPasswordEncoder();

        if (enc instanceof BAliasedAes256PasswordEncoder)
        {
          // add the alias to the encoded value
          eValue = ((BAliasedAes256PasswordEncoder)enc).getKeyAlias() + ':' + eValue;
        }

        prep.setString(idx, eValue);
      }
    }
    catch (Exception e)
    {
      LOG.log(Level.SEVERE, "Error in encoding the input string.", e);
      // Every failure, including a failed setNull or setString, is logged and rethrown as
      // PasswordCipherException with the write error code.
      throw new PasswordCipherException(
        getLexicon().getText("rdb.passwordCipherException.message"),
        e,
        getLexicon().getText("rdb.setEncryptedValue.passwordCipherException.errorCode"));
    }
  }

  /**
   * Method for converting the string, from the database, to a BPassword after decoding..
   * @throws com.tridium.rdb.exception.PasswordCipherException
   */
  public BValue getResultSetValue(RdbmsResultSet rs, int idx, Context cx)
  {
    try
    {
      String encryptedValue = rs.getString(idx);

      // A NULL written for an empty password comes back as an empty password.
      if (encryptedValue == null)
      {
        BAbstractPasswordEncoder emptyEncoder = new BAes256PasswordEncoder();
        emptyEncoder.encode("");
        return BPassword.make(emptyEncoder);
      }

      // A value with three ':'-separated parts carries a key alias prefix.
      String keyAlias = null;
      String[] parts = encryptedValue.split(":");

      // Only exactly three parts count as an alias prefix; the first part is taken as the alias
      // and only the first ':' is cut off, so "a:b:c" is decrypted as "b:c".
      if (parts.length == 3)
      {
        keyAlias = parts[0];

        // try the decode without the alias in it
        encryptedValue = encryptedValue.substring(encryptedValue.indexOf(':') + 1);
      }

      AesSysKeyEncoder sysEncoder = getDialect().getSysEncoder();

      String decodedValue = sysEncoder.decrypt(encryptedValue);

      BAbstractPasswordEncoder encoder;

      if (keyAlias != null)
      {
        // The encoder type mirrors what was stored: aliased when a prefix was present, plain
        // AES-256 otherwise.
        encoder = new BAliasedAes256PasswordEncoder(keyAlias);
      }
      else
      {
        encoder = new BAes256PasswordEncoder();
      }

      // The decrypted cleartext is re-encoded with the chosen encoder before wrapping it in a
      // BPassword.
      encoder.encode(decodedValue);

      return BPassword.make(encoder);
    }
    catch (Exception e)
    {
      LOG.log(Level.SEVERE, "Error in decoding the value, probably the key is bad.", e);
      // Decryption errors, such as a wrong system key, surface as PasswordCipherException with the
      // read error code.
      throw new PasswordCipherException(
        getLexicon().getText("rdb.passwordCipherException.message"),
        e,
        getLexicon().getText("rdb.readResult.passwordCipherException.errorCode"));
    }
  }

  private static final Logger LOG = Logger.getLogger("rdb");
}
