package com.tridium.platform;

import java.util.ArrayList;
import java.util.List;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.security.TlsCipherSuiteGroup;
import javax.baja.security.crypto.BSslTlsEnum;
import javax.baja.security.crypto.BTlsCipherSuiteGroup;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;

/**
 * Platform ssl settings.
 *
 */
@NiagaraType
@NiagaraProperties
({
  // Every property below uses the same flags, so a new property added here should use them too
  // unless it is meant to behave differently.
  @NiagaraProperty(name="sslLicensed",               type="boolean",        defaultValue="false", flags=3),
  @NiagaraProperty(name="sslEnabled",                type="boolean",        defaultValue="false", flags=3),
  @NiagaraProperty(name="sslOnly",                   type="boolean",        defaultValue="false", flags=3),
  @NiagaraProperty(name="sslEnabledStateReadonly",   type="boolean",        defaultValue="false", flags=3),
  @NiagaraProperty(name="sslPort",                   type="int",            defaultValue="BPlatformSSLSettings.DEFAULT_SSL_PORT", flags=3),
  @NiagaraProperty(name="keyAlias",                  type="String",         defaultValue="tridium", flags=3),
  @NiagaraProperty(name="sslAlgType",                type="BSslTlsEnum",
     defaultValue="BSslTlsEnum.make(BSslTlsEnum.TLSV_1)", flags=3),
    @NiagaraProperty(name = "tlsCipherSuiteGroup", type = "BTlsCipherSuiteGroup",
            defaultValue = "BTlsCipherSuiteGroup.recommended", flags = 3),
    @NiagaraProperty(name="fipsMode",                  type="boolean",        defaultValue="false", flags=3),
    @NiagaraProperty(name="useExtendedMasterSecret", type="String",
            defaultValue="\"true\"", flags=3),
})

public class BPlatformSSLSettings extends BComponent
{
  public static final int DEFAULT_SSL_PORT = 5011;

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "sslLicensed"

  /**
   * Slot for the {@code sslLicensed} property.
   * @see #getSslLicensed
   * @see #setSslLicensed
   */
  public static final Property sslLicensed = newProperty(3, false, null);

  /**
   * Get the {@code sslLicensed} property.
   * @see #sslLicensed
   */
  public boolean getSslLicensed() { return getBoolean(sslLicensed); }

  /**
   * Set the {@code sslLicensed} property.
   * @see #sslLicensed
   */
  public void setSslLicensed(boolean v) { setBoolean(sslLicensed, v, null); }

  //endregion Property "sslLicensed"

  //region Property "sslEnabled"

  /**
   * Slot for the {@code sslEnabled} property.
   * @see #getSslEnabled
   * @see #setSslEnabled
   */
  public static final Property sslEnabled = newProperty(3, false, null);

  /**
   * Get the {@code sslEnabled} property.
   * @see #sslEnabled
   */
  public boolean getSslEnabled() { return getBoolean(sslEnabled); }

  /**
   * Set the {@code sslEnabled} property.
   * @see #sslEnabled
   */
  public void setSslEnabled(boolean v) { setBoolean(sslEnabled, v, null); }

  //endregion Property "sslEnabled"

  //region Property "sslOnly"

  /**
   * Slot for the {@code sslOnly} property.
   * @see #getSslOnly
   * @see #setSslOnly
   */
  public static final Property sslOnly = newProperty(3, false, null);

  /**
   * Get the {@code sslOnly} property.
   * @see #sslOnly
   */
  public boolean getSslOnly() { return getBoolean(sslOnly); }

  /**
   * Set the {@code sslOnly} property.
   * @see #sslOnly
   */
  public void setSslOnly(boolean v) { setBoolean(sslOnly, v, null); }

  //endregion Property "sslOnly"

  //region Property "sslEnabledStateReadonly"

  /**
   * Slot for the {@code sslEnabledStateReadonly} property.
   * This property indicates that the sslEnabled state is readonly
   * due to platform configuration.
   * @see #getSslEnabledStateReadonly
   * @see #setSslEnabledStateReadonly
   */
  public static final Property sslEnabledStateReadonly = newProperty(3, false, null);

  /**
   * Get the {@code sslEnabledStateReadonly} property.
   * This property indicates that the sslEnabled state is readonly
   * due to platform configuration.
   * @see #sslEnabledStateReadonly
   */
  public boolean getSslEnabledStateReadonly() { return getBoolean(sslEnabledStateReadonly); }

  /**
   * Set the {@code sslEnabledStateReadonly} property.
   * This property indicates that the sslEnabled state is readonly
   * due to platform configuration.
   * @see #sslEnabledStateReadonly
   */
  public void setSslEnabledStateReadonly(boolean v) { setBoolean(sslEnabledStateReadonly, v, null); }

  //endregion Property "sslEnabledStateReadonly"

  //region Property "sslPort"

  /**
   * Slot for the {@code sslPort} property.
   * @see #getSslPort
   * @see #setSslPort
   */
  public static final Property sslPort = newProperty(3, DEFAULT_SSL_PORT, null);

  /**
   * Get the {@code sslPort} property.
   * @see #sslPort
   */
  public int getSslPort() { return getInt(sslPort); }

  /**
   * Set the {@code sslPort} property.
   * @see #sslPort
   */
  public void setSslPort(int v) { setInt(sslPort, v, null); }

  //endregion Property "sslPort"

  //region Property "keyAlias"

  /**
   * Slot for the {@code keyAlias} property.
   * @see #getKeyAlias
   * @see #setKeyAlias
   */
  public static final Property keyAlias = newProperty(3, "tridium", null);

  /**
   * Get the {@code keyAlias} property.
   * @see #keyAlias
   */
  public String getKeyAlias() { return getString(keyAlias); }

  /**
   * Set the {@code keyAlias} property.
   * @see #keyAlias
   */
  public void setKeyAlias(String v) { setString(keyAlias, v, null); }

  //endregion Property "keyAlias"

  //region Property "sslAlgType"

  /**
   * Slot for the {@code sslAlgType} property.
   * @see #getSslAlgType
   * @see #setSslAlgType
   */
  public static final Property sslAlgType = newProperty(3, BSslTlsEnum.make(BSslTlsEnum.TLSV_1), null);

  /**
   * Get the {@code sslAlgType} property.
   * @see #sslAlgType
   */
  public BSslTlsEnum getSslAlgType() { return (BSslTlsEnum)get(sslAlgType); }

  /**
   * Set the {@code sslAlgType} property.
   * @see #sslAlgType
   */
  public void setSslAlgType(BSslTlsEnum v) { set(sslAlgType, v, null); }

  //endregion Property "sslAlgType"

    //region Property "tlsCipherSuiteGroup"

    /**
     * Slot for the {@code tlsCipherSuiteGroup} property.
     * @see #getTlsCipherSuiteGroup
     * @see #setTlsCipherSuiteGroup
     */
    public static final Property tlsCipherSuiteGroup = newProperty(3, BTlsCipherSuiteGroup.recommended, null);

    /**
     * Get the {@code tlsCipherSuiteGroup} property.
     * @see #tlsCipherSuiteGroup
     */
    public BTlsCipherSuiteGroup getTlsCipherSuiteGroup() { return (BTlsCipherSuiteGroup)get(tlsCipherSuiteGroup); }

    /**
     * Set the {@code tlsCipherSuiteGroup} property.
     * @see #tlsCipherSuiteGroup
     */
    public void setTlsCipherSuiteGroup(BTlsCipherSuiteGroup v) { set(tlsCipherSuiteGroup, v, null); }

    //endregion Property "tlsCipherSuiteGroup"

    //region Property "fipsMode"

    /**
     * Slot for the {@code fipsMode} property.
     * @see #getFipsMode
     * @see #setFipsMode
     */
    public static final Property fipsMode = newProperty(3, false, null);

    /**
     * Get the {@code fipsMode} property.
     * @see #fipsMode
     */
    public boolean getFipsMode() { return getBoolean(fipsMode); }

    /**
     * Set the {@code fipsMode} property.
     * @see #fipsMode
     */
    public void setFipsMode(boolean v) { setBoolean(fipsMode, v, null); }

    //endregion Property "fipsMode"

    //region Property "useExtendedMasterSecret"

    /**
     * Slot for the {@code useExtendedMasterSecret} property.
     * @see #getUseExtendedMasterSecret
     * @see #setUseExtendedMasterSecret
     */
    public static final Property useExtendedMasterSecret = newProperty(3, "true", null);

    /**
     * Get the {@code useExtendedMasterSecret} property.
     * @see #useExtendedMasterSecret
     */
    public String getUseExtendedMasterSecret() { return getString(useExtendedMasterSecret); }

    /**
     * Set the {@code useExtendedMasterSecret} property.
     * @see #useExtendedMasterSecret
     */
    public void setUseExtendedMasterSecret(String v) { setString(useExtendedMasterSecret, v, null); }

    //endregion Property "useExtendedMasterSecret"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  /**
   * Type constructor for BPlatformSSLSettings.
   */
  public static final Type TYPE = Sys.loadType(BPlatformSSLSettings.class);

  //endregion Type

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Default.
   */
  public BPlatformSSLSettings() {}

  /**
   * Copy.
   */
  public BPlatformSSLSettings(BPlatformSSLSettings oldObj)
  {
    // Copies each property one by one. A property added to the class must also be added here, or
    // copies keep its default. The alias list is not copied, so a copy starts with null aliases.
    this.setSslLicensed(oldObj.getSslLicensed());
    this.setSslEnabled(oldObj.getSslEnabled());
    this.setSslOnly(oldObj.getSslOnly());
    this.setSslEnabledStateReadonly(oldObj.getSslEnabledStateReadonly());
    this.setSslPort(oldObj.getSslPort());
    this.setKeyAlias(oldObj.getKeyAlias());
    this.setSslAlgType(oldObj.getSslAlgType());
    this.setFipsMode(oldObj.getFipsMode());
    this.setTlsCipherSuiteGroup(oldObj.getTlsCipherSuiteGroup());
    this.setUseExtendedMasterSecret(oldObj.getUseExtendedMasterSecret());
  }

  // Missing attributes get the defaults given here, not the property defaults. sslLicensed becomes
  // true, sslEnabled, sslOnly, sslEnabledStateReadonly and fipsMode become false, and
  // useExtendedMasterSecret becomes "unsupported" rather than "true".
  public void updateFromXml(XElem sslSupported)
  {
    setSslLicensed(getB(sslSupported, "sslLicensed", "true"));
    setSslEnabled(getB(sslSupported, "sslEnabled"));
    setSslOnly(getB(sslSupported, "sslOnly"));
    setSslEnabledStateReadonly(getB(sslSupported, "sslEnabledStateReadonly", "false"));
    setSslPort(sslSupported.geti("sslPort"));
    setKeyAlias(sslSupported.get("keyAlias"));
    setFipsMode(getB(sslSupported, "fipsMode", "false"));
    setUseExtendedMasterSecret(sslSupported.get("tlsUseExtendedMasterSecret", "unsupported"));

    // A missing attribute yields the recommended group by name. A name that
    // BTlsCipherSuiteGroup.make rejects also falls back to recommended, so bad XML never fails the
    // whole update.
    String group = sslSupported.get("tlsCipherSuiteGroup", TlsCipherSuiteGroup.recommended.name());
    try
    {
      setTlsCipherSuiteGroup(BTlsCipherSuiteGroup.make(group));
    }
    catch (Exception e)
    {
      setTlsCipherSuiteGroup(BTlsCipherSuiteGroup.recommended);
    }

    // treat ssl as tls
    String type = sslSupported.get("sslAlgType");
    // Lowercasing lets "SSLv3" or "SSLv3AndTLSv1" match the checks below. A missing attribute
    // leaves type null and takes the first branch.
    if (type != null) type = type.toLowerCase();
    if (!"sslv3".equals(type) && !"sslv3andtlsv1".equals(type))
    {
      setSslAlgType(BSslTlsEnum.make(type));
    }
    else
    {
      // Both SSLv3 forms are stored as "tlsv1", so an SSLv3 value from the XML never reaches
      // sslAlgType.
      setSslAlgType(BSslTlsEnum.make("tlsv1"));
    }
  }

  // Null until loadAliases or setAliases has run.
  public List<String> getAliases() {
    return aliases;
  }

  // Stores the given list reference as is. Later changes to that list show through getAliases.
  public void setAliases(List<String> aliases) {
    this.aliases = aliases;
  }

  // Absent attributes read as false.
  private boolean getB(XElem elem, String property)
  {
    return getB(elem, property, "false");
  }

  // Boolean.valueOf gives true only for "true" in any letter case. Any other text, such as "yes"
  // or "1", gives false.
  private boolean getB(XElem elem, String property, String defaultValue)
  {
    return Boolean.valueOf(elem.get(property, defaultValue));
  }

  // Not a component property, so it is left out of the copy constructor and platform.bog encoding.
  private List<String> aliases = null;

  // Replaces the whole list with one entry per "key" child, in document order. With no key
  // children it sets an empty list, not null.
  public void loadAliases(XElem aliasesElem) {
    XElem[] keys = aliasesElem.elems("key");
    List<String> aliases = new ArrayList<String>(keys.length);
    for (XElem key : keys)
      aliases.add(key.get("alias"));
    setAliases(aliases);
  }

}
