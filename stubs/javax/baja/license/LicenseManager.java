// Stand-in for the framework's licence manager (javax.baja.license): it holds no licence, so every
// feature it hands out refuses its check. Nothing passes it.
package javax.baja.license;

public final class LicenseManager
{
  public static final LicenseManager INSTANCE = new LicenseManager();

  public Feature getFeature(String vendor, String name) throws FeatureNotLicensedException
  {
    return new Feature(vendor, name);
  }

  public Feature checkFeature(String vendor, String name) throws FeatureNotLicensedException
  {
    Feature f = getFeature(vendor, name);
    f.check();
    return f;
  }

  private LicenseManager() {}
}
