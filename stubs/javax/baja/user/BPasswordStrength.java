// Stand-in for the framework's users (javax.baja.user): the rules a new password must meet
// (minimum length and counts of upper case, lower case and digit characters).
package javax.baja.user;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BPasswordStrength extends BStruct
{
  public static final Property minimumLength = newProperty(0, 10, null);
  public static final Property minimumLowerCase = newProperty(0, 1, null);
  public static final Property minimumUpperCase = newProperty(0, 1, null);
  public static final Property minimumDigits = newProperty(0, 1, null);

  // the type before the instances below: FIPS_1's slot values are set as the class loads
  public static final Type TYPE = Sys.loadType(BPasswordStrength.class);

  public static final BPasswordStrength DEFAULT = new BPasswordStrength();

  /** The strength FIPS mode asks for: as the default, at least 14 characters long. */
  public static final BPasswordStrength FIPS_1 = new BPasswordStrength();
  static { FIPS_1.setInt(minimumLength, 14, null); }

  /** Whether the password is strong enough; else the broken rule is given to the consumer. */
  public boolean isPasswordValid(char[] password, java.util.function.Consumer<javax.baja.sys.Localizable> reason)
  {
    try { isPasswordValid(new String(password)); return true; }
    catch (Exception e) { String m = e.getMessage(); reason.accept(cx -> m); return false; }
  }

  /** Throws, with the rule that is broken, when the password is too weak. */
  public void isPasswordValid(String password) throws Exception
  {
    if (password.length() < getInt(minimumLength))
      throw new Exception("The password must have at least " + getInt(minimumLength) + " characters.");
    if (password.chars().filter(Character::isLowerCase).count() < getInt(minimumLowerCase))
      throw new Exception("The password must have at least " + getInt(minimumLowerCase) + " lower case characters.");
    if (password.chars().filter(Character::isUpperCase).count() < getInt(minimumUpperCase))
      throw new Exception("The password must have at least " + getInt(minimumUpperCase) + " upper case characters.");
    if (password.chars().filter(Character::isDigit).count() < getInt(minimumDigits))
      throw new Exception("The password must have at least " + getInt(minimumDigits) + " digits.");
  }

  public Type getType() { return TYPE; }
}
