package com.tridium.migrator.baja;

import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.migrator.BBogMigrator;
import com.tridium.migrator.MigReportUtil;
import com.tridium.migrator.Migrate;
import com.tridium.migrator.MigrationUtils;
import com.tridium.nre.security.EncryptionKeySource;
import com.tridium.security.AxPasswordUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;

import javax.baja.io.ValueDocDecoder;
import javax.baja.migration.BIBogElementConverter;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.TextUtil;
import javax.baja.security.BPassword;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.security.PasswordEncodingContext;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;
import javax.baja.util.Version;
import javax.baja.xml.XElem;

/**
 * This converter is responsible for converting
 * passwords that are serialized by client typespecs.
 *
 */
@NiagaraType
@SuppressWarnings("unused")
public class BClientPasswordConverter extends BComponent implements BIBogElementConverter
{
   @Override
   public Type getType()
   {
      return TYPE;
   }
   public static final Type TYPE = Sys.loadType(BClientPasswordConverter.class);

   // register all types that use client passwords in this list
   private static final List<String> convertTypes = new ArrayList<>();
   static
   {
      // Entries must match the cases in convertXElem; a type listed here with no matching case
      // passes through unchanged.
      convertTypes.add("baja:Password");
      convertTypes.add("baja:PasswordHistory");
      convertTypes.add("baja:UsernameAndPassword");
      convertTypes.add("email:EmailAccount");
      convertTypes.add("fox:FoxClientConnection");
      convertTypes.add("naxisVideo:AxisUserNameAndPassword");
      convertTypes.add("naxisVideo:AxisVideoCamera");
      convertTypes.add("nmilestone:MilestoneImageServerUserNameAndPassword");
      convertTypes.add("obixDriver:ObixClient");
      convertTypes.add("opc:OpcDASecurity");
      convertTypes.add("rdb:RdbmsHistoryExport");
      convertTypes.add("rdb:RdbSecuritySettings");
      convertTypes.add("rdb:Rdbms");
   }

   @Override
   public List<String> getConvertTypes()
   {
      return convertTypes;
   }

   /**
    * Slot names, default values and types used by the conversion
    */
   private static final String OLD_USERNAME_PROP = "username";
   private static final String OLD_PASSWORD_PROP = "password";
   private static final String DEFAULT_AX_PASSKEY = "niagara";
   private static final String TYPE_BPASSWORD = "b:Password";

   /**
    * Passed to no call in this class.
    */
   private static final PasswordEncodingContext NO_PASSWORD_TRANSCODING =
      new PasswordEncodingContext(null, EncryptionKeySource.none, EncryptionKeySource.none, Optional.empty(), Optional.empty());

   private static final Lexicon lex = Lexicon.make("migrator");

   @Override
   public XElem convertXElem(XElem x, String typeSpecName, Version sourceVersion) throws Exception
   {
      // Expects a "module:type" string; with no colon, index 1 throws.
      String[] moduleAndType = typeSpecName.split(":");
      String moduleName = moduleAndType[0];
      String typeName = moduleAndType[1];

      switch (moduleName)
      {
         case "baja":
            switch (typeName)
            {
               case "Password":
                  // A Password that fails to decode is left as it was; a converter message is also
                  // recorded, unlike the other failure paths.
                  try
                  {
                     convertPasswordProp(x);
                     MigrationUtils.logInfo("clientPasswordConverter.convertedPassword", MigReportUtil.getReportName(x));
                  }
                  catch (Exception e)
                  {
                     MigrationUtils.logWarning("clientPasswordConverter.couldNotDecryptPassword", typeSpecName, MigReportUtil.getReportName(x), e);
                     BBogMigrator.addConverterMessage(lex.getText("clientPasswordConverter.passwordDecryptionFailed"));
                  }
                  break;
               case "PasswordHistory":
                  try
                  {
                     convertPasswordHistoryProp(x);
                     MigrationUtils.logInfo("clientPasswordConverter.convertedPasswordHistory", MigReportUtil.getReportName(x));
                  }
                  catch (Exception e)
                  {
                     MigrationUtils.logWarning("clientPasswordConverter.couldNotDecryptPasswordHistory", typeSpecName, MigReportUtil.getReportName(x), e);
                  }
                  break;
               case "UsernameAndPassword":
                  findAndConvert(x, OLD_PASSWORD_PROP, typeSpecName);
                  break;
            }
            break;
         case "email":
            // The registered type is email:EmailAccount, so these names only match if the migrator
            // passes subtype names here.
            if (typeName.equals("IncomingAccount") || typeName.equals("OutgoingAccount"))
               findAndConvert(x, OLD_PASSWORD_PROP, typeSpecName);
            break;
         case "fox":
            if (typeName.equals("FoxClientConnection"))
            {
               // The username slot must be typed before decoding, or the bog would not be valid
               // for the credentials move in convertComplex.
               addUsernameType(x, typeSpecName);
               findAndConvert(x, OLD_PASSWORD_PROP, typeSpecName);
            }
            break;
         case "naxisVideo":
            if (typeName.equals("AxisUserNameAndPassword"))
            {
               findAndConvert(x, OLD_PASSWORD_PROP, typeSpecName);
            }
            else if (typeName.equals("AxisVideoCamera"))
            {
               findAndConvert(x, "rtspPassword", typeSpecName);
            }
            break;
         case "nmilestone":
            if (typeName.equals("MilestoneImageServerUserNameAndPassword"))
               findAndConvert(x, OLD_PASSWORD_PROP, typeSpecName);
            break;
         case "obixDriver":
            if (typeName.equals("ObixClient") || typeName.equals("R2ObixClient"))
               findAndConvert(x, "authPass", typeSpecName);
            break;
         case "opc":
            if (typeName.equals("OpcDASecurity"))
               findAndConvert(x, "loginPassword", typeSpecName);
            break;
         case "rdb":
            if (typeName.equals("RdbmsHistoryExport"))
               findAndConvert(x, OLD_PASSWORD_PROP, typeSpecName);
            if (typeName.equals("RdbSecuritySettings"))
               findAndConvertOrAddDefault(x, "passkey", BPassword.make(DEFAULT_AX_PASSKEY).encodeToString(null), typeSpecName);
            break;
         case "rdbHsqlDb":
            if (typeName.equals("HsqlDatabase"))
               findAndConvert(x, OLD_PASSWORD_PROP, typeSpecName);
            break;
         case "rdbMySQL":
            if (typeName.equals("MySQLDatabase"))
               findAndConvert(x, OLD_PASSWORD_PROP, typeSpecName);
            break;
         case "rdbOracle":
            if (typeName.equals("OracleDatabase"))
               findAndConvert(x, OLD_PASSWORD_PROP, typeSpecName);
            break;
         case "rdbSqlServer":
            if (typeName.equals("SqlServerDatabase"))
               findAndConvert(x, OLD_PASSWORD_PROP, typeSpecName);
            break;
      }
      return x;
   }

   /**
    * Looks for the named slot and converts it.
    * If the slot was not found, no action is taken.
    * If the named slot could not be converted, log a warning and leave the slot value unchanged.
    */
   public static void findAndConvert(XElem x, String pwdPropName, String typeSpecName) throws Exception
   {
      try
      {
         // Every matching slot is converted; the first failure stops the loop, so later matches
         // stay in the old format.
         for (XElem p : x.elems("p"))
         {
            String n = p.get("n", "");
            if (n.equals(pwdPropName))
            {
               convertPasswordProp(p);
               MigrationUtils.logInfo("clientPasswordConverter.convertedPasswordProp", n, MigReportUtil.getReportName(x), typeSpecName);
            }
         }
      }
      catch (Exception e)
      {
         MigrationUtils.logWarning("clientPasswordConverter.couldNotDecryptPasswordProp",
            pwdPropName, typeSpecName, MigReportUtil.getReportName(x), e);
      }
   }

   /**
    * Attempts to find a slot with the given name and convert its value.
    * If the slot is not found, we add a new slot with the given name
    * and value. If the slot is found but cannot be converted, we
    * log a warning and do not add the slot with our default value.
    */
   public static void findAndConvertOrAddDefault(XElem x, String pwdPropName, String pwdPropValue, String typeSpecName) throws Exception
   {
      try
      {
         boolean propFound = false;
         for (XElem p : x.elems("p"))
         {
            String n = p.get("n", "");
            if (n.equals(pwdPropName))
            {
               convertPasswordProp(p);
               propFound = true;
               MigrationUtils.logInfo("clientPasswordConverter.convertedPasswordProp", n, MigReportUtil.getReportName(x), typeSpecName);
            }
         }

         // The default is added only when no slot matched; a thrown conversion skips this via the
         // catch.
         if (!propFound)
         {
            XElem elem = new XElem("p");
            elem.setAttr("n", pwdPropName);
            elem.setAttr("t", TYPE_BPASSWORD);
            elem.setAttr("v", pwdPropValue);
            x.addContent(elem);
         }
      }
      catch (Exception e)
      {
         MigrationUtils.logWarning("clientPasswordConverter.couldNotDecryptPasswordProp",
            pwdPropName, typeSpecName, MigReportUtil.getReportName(x), e);
      }
   }

   /**
    * Converts the value of a slot from the AX Password format
    * into the N4 Password format
    *
    * @param x XElem to parse
    * @throws Exception if the slot cannot be converted
    */
   private static void convertPasswordProp(XElem x) throws Exception
   {
      if (log.isLoggable(Level.FINEST))
         log.finest("Decoding password...");

      // old bpassword
      BPassword toEncode = AxPasswordUtil.decodeAxPassword(x.get("v", ""), Migrate.getPasswordDecryptFunction());
      // Encoded with a null context; the same call builds the default passkey above.
      x.setAttr("v", toEncode.encodeToString(null));
   }

   /**
    * Converts the value of a slot from the AX encoding of
    * a list of password entries (Password method) into the N4 Password encoding.
    *
    * @param x XElem to parse
    * @throws Exception if the slot cannot be converted
    */
   private static void convertPasswordHistoryProp(XElem x) throws Exception
   {
      if (log.isLoggable(Level.FINEST))
         log.finest("Decoding password history...");

      List<String> encodedPasswords = new ArrayList<>();
      // The value is Base64 of UTF-8 text holding entries joined by '|'; each entry is decoded
      // alone and the list is rebuilt the same way, keeping order.
      for (String axEncodedPassword : TextUtil.split(new String(Base64.getDecoder().decode(x.get("v", "")), StandardCharsets.UTF_8), '|'))
      {
         // Any bad entry throws and leaves the whole history unchanged.
         encodedPasswords.add(AxPasswordUtil.decodeAxPassword(axEncodedPassword, Migrate.getPasswordDecryptFunction()).encodeToString(null));
      }
      x.setAttr("v", Base64.getEncoder().encodeToString(String.join("|", encodedPasswords).getBytes(StandardCharsets.UTF_8)));
   }

   /**
    * If the typespec being converted is a FoxClientConnection,
    * then we add the t="b:String" attribute to a username slot that has no type, to produce a valid bog.
    *
    * @param x The XElem of the bog item being converted (passed to convertXElem by the migrator).
    * @param typeSpecName The typespec of the bog item being converted.
    */
   private static void addUsernameType(XElem x, String typeSpecName)
   {
      for (XElem p : x.elems("p"))
      {
         String n = p.get("n", "");
         if (n.equals("username"))
         {
            String t = p.get("t", "");
            // Only an untyped username is given a type; an existing type is kept.
            if (t.equals(""))
            {
               p.setAttr("t", "b:String");
               MigrationUtils.logInfo("clientPasswordConverter.addedTypeToProp", n, MigReportUtil.getReportName(x), typeSpecName);
            }
         }
      }
   }


   ////////////////////////////////////////////////////////////////////
   // BIBogElementConverter implementation
   ////////////////////////////////////////////////////////////////////

   @Override
   public void convertComplex(BComponent root, ValueDocDecoder.ITypeResolver resolver, BComplex toConvert, Version sourceVersion) throws Exception
   {
      if (toConvert instanceof BFoxClientConnection)
      {
         BFoxClientConnection conn = (BFoxClientConnection)toConvert;
         // The casts assume the old slots hold a BString and a BPassword; other value types throw
         // ClassCastException.
         BString username = (BString)conn.get(OLD_USERNAME_PROP);
         BPassword password = (BPassword)conn.get(OLD_PASSWORD_PROP);
         if (username != null)
         {
            conn.remove(OLD_USERNAME_PROP);
            log.info(String.format("BFoxClientConnection: removing %s from component %s [%s]. Moving to new credentials property.",
                    OLD_USERNAME_PROP, conn, conn.getType()));
         }
         if (password != null)
         {
            conn.remove(OLD_PASSWORD_PROP);
            log.info(String.format("BFoxClientConnection: removing %s from component %s [%s]. Moving to new credentials property.",
                    OLD_PASSWORD_PROP, conn, conn.getType()));
         }
         // A missing username becomes "" and a missing password BPassword.DEFAULT, so credentials
         // are always set even when both slots were absent.
         String userStr = username != null ? username.getString() : "";
         password = password != null ? password : BPassword.DEFAULT;
         conn.setCredentials( new BUsernameAndPassword(userStr, password));
      }
   }
}
