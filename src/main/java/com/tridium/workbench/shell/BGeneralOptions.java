/*
 * Keeps Workbench's general user preferences as persisted properties: time format, unit
 * conversion, auto-logoff, insert prompt, anti-aliasing, font size, theme, credential caching,
 * locale and default SSL login. make() builds one shared instance on first use. It first reads
 * brand theme settings from the Niagara home's etc/brand.properties, then loads the stored
 * options, passes the font size to the theme utilities and settles the active theme. Each property
 * change calls apply(), which copies the time format, unit conversion and locale into process-wide
 * settings.
 */
package com.tridium.workbench.shell;

import com.tridium.nre.util.SystemPropertiesUtil;
import com.tridium.sys.Nre;
import com.tridium.ui.theme.custom.nss.NSSUtils;
import com.tridium.util.CustomThemeModuleManager;
import com.tridium.util.TimeFormat;

import java.io.File;
import java.io.FileInputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Locale;
import java.util.Properties;

import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.options.BUserOptions;
import javax.baja.units.BUnitConversion;

public class BGeneralOptions
  extends BUserOptions
{
  /**
  Time format pattern 
  */
  public static final Property timeFormat = newProperty(0, "", BFacets.make("fieldEditor", "workbench:TimeFormatFE"));
  
  public String getTimeFormat() { return getString(timeFormat); }
  public void   setTimeFormat(String v) { setString(timeFormat, v, null); }
  
  /**
  Display unit format.
  */
  public static final Property unitConversion = newProperty(0, BUnitConversion.none, null);
  
  public BUnitConversion getUnitConversion() { return (BUnitConversion)get(unitConversion); }
  public void   setUnitConversion(BUnitConversion v) { set(unitConversion, v, null); }
  
  /**
  If true, a workbench instance will be automatically logged off after
  a specified time of user-inactivity.
  */
  public static final Property autoLogoffEnabled = newProperty(0, false, null);
  
  public boolean getAutoLogoffEnabled() { return getBoolean(autoLogoffEnabled); }
  public void    setAutoLogoffEnabled(boolean v) { setBoolean(autoLogoffEnabled, v, null); }
  
  /**
  If autoLogoffEnabled is true, this property specifies the
  period of user-inactivity to wait before auto-logging-off 
  the user.
  */
  public static final Property autoLogoffPeriod = newProperty(0, BRelTime.make(15L*60L*1000L), null);
  
  public BRelTime getAutoLogoffPeriod() { return (BRelTime)get(autoLogoffPeriod); }
  public void     setAutoLogoffPeriod(BRelTime v) { set(autoLogoffPeriod, v, null); }
  
  /**
  Specifies if the prompt shows for the name whenever a component is inserted.
  */
  public static final Property promptForNameOnInsert = 
    newProperty(0, true, null);
  
  public boolean getPromptForNameOnInsert() { return getBoolean(promptForNameOnInsert); }
  public void    setPromptForNameOnInsert(boolean v) { setBoolean(promptForNameOnInsert, v, null); }
  
  /**
  Should Workbench render anti-aliased graphics?
  */
  public static final Property useAntiAlias = 
    newProperty(4, true, null);
  
  public boolean getUseAntiAlias() { return getBoolean(useAntiAlias); }
  public void    setUseAntiAlias(boolean v) { setBoolean(useAntiAlias, v, null); }
  
  /**
  Use large font.
  */
  public static final Property fontSize = 
    newProperty(0, BFontSize.normal, null);
  
  public BFontSize getFontSize() { return (BFontSize)get(fontSize); }
  public void      setFontSize(BFontSize v) { set(fontSize, v, null); }
  
  /**
   * Active theme used in Workbench
   */
  public static final Property activeTheme = 
    newProperty(0, BDynamicEnum.DEFAULT, null);
  
  public BDynamicEnum getActiveTheme() { return (BDynamicEnum)get(activeTheme); }
  public void      setActiveTheme(BDynamicEnum v) { set(activeTheme, v, null); }

/*
  Allow user credentials to be cached.
*/
  public static final Property allowUserCredentialCaching = newProperty(0, true, null);
  
  public boolean getAllowUserCredentialCaching() { return getBoolean(allowUserCredentialCaching); }
  public void    setAllowUserCredentialCaching(boolean v) { setBoolean(allowUserCredentialCaching, v, null); }
  
/*
Locale e.g. "en_US".
*/
  public static final Property locale = 
    newProperty(2, Locale.getDefault().toString(),
        BFacets.make(
          new String[] {"min", "fieldWidth"},
          new BInteger[] {BInteger.make(2), BInteger.make(8)}));
  
  public String getLocale() { return getString(locale); }
  public void   setLocale(String v) { setString(locale, v, null); }

/*

  Set the default connection type for Workbench Login:
   true for ssl connections
   false for plain http connections
   
*/
  public static final Property isDefaultConnectionTypeSsl = newProperty(4, true, null);
  
  public boolean getIsDefaultConnectionTypeSsl() { return getBoolean(isDefaultConnectionTypeSsl); }
  public void setIsDefaultConnectionTypeSsl(boolean v) { setBoolean(isDefaultConnectionTypeSsl, v, null); }

//////////////////////////////////////////////////////////////////
// BObject
//////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BGeneralOptions.class);
  
//////////////////////////////////////////////////////////////////
// Interesting
//////////////////////////////////////////////////////////////////
  
  public static BGeneralOptions make()
  {
    // Only the first call loads anything; later calls return the cached instance, so the brand
    // file and the stored options are read once.
    if (options == null)
    {
      // Must run before the theme logic below, because it fills brandThemeDefault and
      // brandThemeLocked.
      loadBrand();
      options = (BGeneralOptions)load(TYPE);

      // Apply the font size setting to the theme
      BFontSize fontSize = options.getFontSize();
      // Only BFontSize.large turns on the larger font; any other value turns it off.
      NSSUtils.setIncreaseFontSize(fontSize == BFontSize.large);

      BDynamicEnum activeTheme = options.getActiveTheme();
      String tag = activeTheme.getTag();
      Slot slot = options.getSlot("activeTheme");
      int flags = options.getFlags(slot);
      // When the brand locks the theme, the slot gets flag bit 4, the same flag useAntiAlias and
      // isDefaultConnectionTypeSsl are declared with. Any brand default then replaces the user's
      // stored choice.
      if (brandThemeLocked)
      {
        options.setFlags(slot, flags | 4);
        if (brandThemeDefault != null)
        {
          tag = brandThemeDefault;
        }
      }
      else
      {
        // When the theme is unlocked, bit 4 is cleared so an earlier lock does not persist. The
        // brand default is used only if no theme is chosen: a null tag, or tag "0" with a null
        // range.
        options.setFlags(slot, flags & ~4);
        boolean noneSelected = tag == null || (tag.equals("0") && activeTheme.getRange().isNull());
        if (brandThemeDefault != null && noneSelected)
        {
          tag = brandThemeDefault;
        }
      }
      // The chosen tag is turned into the theme module enum and saved back on the options.
      options.setActiveTheme(CustomThemeModuleManager.getModuleEnumForTag(tag));
    }
    return options;
  }
  
  public void changed(Property prop, Context cx)
  {
    // The superclass handling runs first. apply() then pushes every global setting again, not only
    // the one that changed.
    super.changed(prop, cx);
    apply();
  }
  
  public void initFromUserFacets(BFacets f)
  {
    // null and -1 mark a missing facet, so the current value is kept in that case.
    String timeFormat = f.gets("timeFormat", null);
    if (timeFormat != null)
      setTimeFormat(timeFormat);
    int unitConv = f.geti("unitConversion", -1);
    if (unitConv != -1)
      setUnitConversion(BUnitConversion.make(unitConv));
  }
  
  public void apply()
  {
    TimeFormat.setDefaultPattern(getTimeFormat());
    // The process-wide unit conversion is stored as the enum ordinal.
    Nre.unitConversion = getUnitConversion().getOrdinal();
    // niagara.lang is set only when the chosen locale differs, ignoring case, from the JVM default
    // locale string. The setting runs inside a privileged block.
    if (!getLocale().equalsIgnoreCase(Locale.getDefault().toString())) 
      AccessController.doPrivileged((PrivilegedAction<Boolean>)()->
      SystemPropertiesUtil.setSystemProperty("niagara.lang", getLocale()));
  }

  /**
  Read brand theme settings out of <niagara>/etc/brand.properties
  if the file is available.
  */
  private static void loadBrand()
  {
    // Resolves to <niagara home>/etc/brand.properties.
    final File f = new File(Sys.getNiagaraHome(), "etc" + File.separator + "brand.properties");
    AccessController.doPrivileged(new PrivilegedAction<Object>()
    {
      public Object run() {
        try
        {
          Properties props = new Properties();
          // try-with-resources closes the stream even when load fails.
          try (FileInputStream in = new FileInputStream(f))
          {
            props.load(in);
          }
          // If the file loads but has no theme key, the default tag is "Zebra". If the file is
          // missing or unreadable, the exception below leaves both statics unchanged: null and
          // false at first, so no brand default applies.
          BGeneralOptions.brandThemeDefault = props.getProperty("workbench.theme.default", "Zebra");
          // The theme counts as locked only for the exact string "true"; a missing key or any
          // other value leaves it unlocked.
          BGeneralOptions.brandThemeLocked = "true".equals(props.getProperty("workbench.theme.locked"));
        }
        catch (Exception e)
        {
          // ignored, the brand file is optional
        }
        return null;
      }
    });
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  private static BGeneralOptions options;  
  /**
   * The brand theme tag, or null when the brand file could not be read.
   */
  private static String brandThemeDefault;
  /**
   * True only when brand.properties locks the theme; read only on the first make().
   */
  private static boolean brandThemeLocked = false;
}
