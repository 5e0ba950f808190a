// Stand-in for the licence errors (javax.baja.license): a feature that the licence does not hold.
package javax.baja.license;

public class FeatureNotLicensedException extends LicenseException
{
  public FeatureNotLicensedException(String msg) { super(msg); }
}
