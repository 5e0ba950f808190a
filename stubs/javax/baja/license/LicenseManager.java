// Stand-in for the framework's licence manager (javax.baja.license): it holds no licence, so every
// feature it hands out refuses its check. Nothing passes it.
package javax.baja.license;

public final class LicenseManager
{
  public static final LicenseManager INSTANCE = new LicenseManager();

  /** The licensed feature; throws, as for every feature, since no licence is installed. */
  public Feature getFeature(String vendor, String name) throws FeatureNotLicensedException
  {
    new Feature(vendor, name).check();
    return null;
  }

  /** The features licensed: none. */
  public Feature[] getFeatures() { return new Feature[0]; }

  public Feature checkFeature(String vendor, String name) throws FeatureNotLicensedException
  {
    Feature f = getFeature(vendor, name);
    f.check();
    return f;
  }

  private LicenseManager() {}
}
