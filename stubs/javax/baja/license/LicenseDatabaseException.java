// Stand-in for the framework's licence errors (javax.baja.license.LicenseDatabaseException): the
// licence database could not be read.
package javax.baja.license;

public class LicenseDatabaseException extends LicenseException
{
  public LicenseDatabaseException(String msg) { super(msg); }
}
