// Stand-in for a licensed feature (javax.baja.license): the stand-in licence manager licenses none.
package javax.baja.license;

public final class Feature
{
  Feature(String vendor, String name) { this.vendor = vendor; this.name = name; }

  public String getVendorName() { return vendor; }
  public String getFeatureName() { return name; }
  public boolean isExpired() { return true; }
  public String get(String attribute) { return null; }
  /** The names of the feature's attributes: the stand-in licenses none, so none. */
  public String[] list() { return new String[0]; }
  public String get(String attribute, String def) { return def; }

  public boolean getb(String attribute, boolean def) { String s = get(attribute, null); return s == null ? def : Boolean.parseBoolean(s); }

  public void check() throws FeatureNotLicensedException
  {
    throw new FeatureNotLicensedException(vendor + ":" + name + " is not licensed");
  }

  private final String vendor;
  private final String name;
}
