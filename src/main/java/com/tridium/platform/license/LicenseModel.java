package com.tridium.platform.license;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.baja.sys.Context;
import javax.baja.util.Version;
import javax.baja.xml.XElem;

/**
 * A view/model of a "model-license" XML element and
 * the licenses it contains.
 */
public class LicenseModel
{
  /**
   * Takes the elements from a model-license and returns
   * the corresponding models represented in the data.
   */
  public static List<LicenseModel> make(XElem[] licenseFileElems)
    throws Exception
  {
    if (licenseFileElems == null) return Collections.emptyList();
    List<LicenseModel> mutable = new ArrayList<>();
    for (XElem elem : licenseFileElems)
    {
      mutable.add(new LicenseModel(elem));
    }
    return Collections.unmodifiableList(mutable);
  }

  public LicenseModel(XElem licenseFileElem)
    throws Exception
  {
    this.licenseFileElem = licenseFileElem;
    List<LicenseInfo> mutable = new ArrayList<>();
    // Every license child is parsed now, so one bad license makes the constructor throw.
    Collections.addAll(
      mutable,
      LicenseInfo.make(
        this.licenseFileElem.elems("license")));
    licenseInfos = Collections.unmodifiableList(mutable);
  }

  ////////////////////////////////////////////////////////////////
  // Accessors
  ////////////////////////////////////////////////////////////////

  /**
   * The set of licenses aggregated by this model/bundle
   */
  public List<LicenseInfo> getLicenseInfos()
  {
    return licenseInfos;
  }

  /**
   * The set of &lt;license&gt; XElems contributed from this LicenseModel.
   */
  public XElem[] getLicenseElements()
  {
    return licenseFileElem.elems("license");
  }

  /**
   * The product number.
   *
   * <p>
   * When present, suitable for display.
   * <p>
   * Not guaranteed unique.
   */
  public Optional<String> getModelNumber()
  {
    return optionalAttrValue("modelName");
  }

  /**
   * An optional display name for the model.
   * By default, the model number is displayed.
   */
  public Optional<String> getModelDisplayName()
  {
    return optionalAttrValue("modelDisplayName");
  }

  /**
   * The brand id.
   *
   * <p>
   * When present, suitable for display.
   * <p>
   * Not guaranteed unique.
   */
  public Optional<String> getBrandId()
  {
    return optionalAttrValue("brand");
  }

  /**
   * An optional display name for the brand.
   * By default, the brand id is displayed.
   */
  public Optional<String> getBrandDisplayName()
  {
    return optionalAttrValue("brandDisplayName");
  }

  /**
   * Version of the bundle, taken from the tridium license if present,
   * otherwise from the "version" attribute.
   */
  public Optional<Version> getVersion()
  {
    for (LicenseInfo info : getLicenseInfos())
    {
      // A tridium license's version takes precedence over the version attribute, matched without
      // regard to case.
      if (info.vendorLicense.getVendor().equalsIgnoreCase("tridium"))
      {
        return Optional.of(info.vendorLicense.getVersion());
      }
    }

    Optional<String> stringVersion = optionalAttrValue("version");
    return
      stringVersion.isPresent()
        ? Optional.of(new Version(stringVersion.get()))
        : Optional.empty();
  }

////////////////////////////////////////////////////////////////
// Convenience methods for possibly unknown values
////////////////////////////////////////////////////////////////

  public boolean hasDescription()
  {
    return
      getModelDisplayName().isPresent()
        ||
      getModelNumber().isPresent()
        ||
      getBrandId().isPresent()
        ||
      getBrandDisplayName().isPresent()
        ||
      getVersion().isPresent();
  }

////////////////////////////////////////////////////////////////
// Attribute access
////////////////////////////////////////////////////////////////

  private Optional<String> optionalAttrValue(String attrName)
  {
    String result = licenseFileElem.get(attrName, null);
    // Line breaks are stripped so that values with line breaks print on one line.
    return result == null
        ? Optional.empty()
        : Optional.of(result.replaceAll("\n", "").replaceAll("\r", ""));
  }

////////////////////////////////////////////////////////////////
// Strings
////////////////////////////////////////////////////////////////
  
  public String toString(Context cx)
  {
    StringBuilder result = new StringBuilder();
    if (getModelDisplayName().isPresent())
    {
      // The display name wins over the model number, and parentheses are used for the brand part
      // only when one of these came first.
      result.append(getModelDisplayName().get());
    }
    else
    if (getModelNumber().isPresent())
    {
      result.append(getModelNumber().get());
    }
    boolean useParen = result.length() > 0;

    if (getBrandDisplayName().isPresent())
    {
      if (useParen)
      {
        result.append(" (");
      }
      result.append(getBrandDisplayName().get());
      if (getVersion().isPresent())
      {
        result.append(" ").append(getVersion().get());
      }
      if (useParen)
      {
        result.append(")");
      }
    }
    else
    if (getBrandId().isPresent())
    {
      if (useParen)
      {
        result.append(" (");
      }
      result.append(getBrandId().get());
      if (getVersion().isPresent())
      {
        result.append(" ").append(getVersion().get());
      }
      if (useParen)
      {
        result.append(")");
      }
    }
    else
    if (getVersion().isPresent())
    {
      if (useParen)
      {
        result.append(" (");
      }
      // The version always gets a leading space, so without a model name the result starts with a
      // space.
      result.append(" ").append(getVersion().get());
      if (useParen)
      {
        result.append(")");
      }
    }
    else
    if (result.length() == 0)
    {
      return "LicenseModel";
    }
    return result.toString();
  }

  @Override
  public String toString()
  {
    return toString(null);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private final XElem licenseFileElem;
  private final List<LicenseInfo> licenseInfos;

}
