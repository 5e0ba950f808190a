package com.tridium.saml.attributes;

import com.tridium.saml.SAMLConfigurationException;
import com.tridium.saml.SAMLException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.TimeZone;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * Represents a user's expiration settings.  Stores a BSAMLUserPropertyInfo containing user
 * defined format and zone for the time and date in the listed associated attribute.
 */
@NiagaraType
@NiagaraProperty(
  name = "info",
  type = "BSAMLExpirationInfo",
  defaultValue = "new BSAMLExpirationInfo()"
)
public class BSAMLExpirationUserProperty
  extends BSAMLUserProperty
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "info"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>info</code> property.
   * @see #getInfo
   * @see #setInfo
   */
  public static final Property info = newProperty(0, new BSAMLExpirationInfo(), null);

  /**
   * Get the <code>info</code> property.
   * @see #info
   */
  public BSAMLExpirationInfo getInfo() { return (BSAMLExpirationInfo)get(info); }

  /**
   * Set the <code>info</code> property.
   * @see #info
   */
  public void setInfo(BSAMLExpirationInfo v) { set(info, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSAMLExpirationUserProperty.class);
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Lexicon key for an invalid date format.
   */
  private static final String INCORRECT_ATTR_FORMAT =
    "saml.exception.incorrectExpirationFormat";

  ////////////////////////////////////////////////////////////////
  // Overrides
  ////////////////////////////////////////////////////////////////

  @Override
  public Optional<BISAMLUserPropertyInfo> getAttributeInfo()
  {
    // Always present; callers may rely on this Optional never being empty.
    return Optional.of(getInfo());
  }

  @Override
  public void setAttributeInfo(BISAMLUserPropertyInfo info)
  {
    // Only format and zone are copied into the existing info struct. The info slot keeps its own
    // child instance.
    if(!(info instanceof BSAMLExpirationInfo))
    {
      throw new IllegalArgumentException(
        "Argument 'info' must be of type BSAMLExpirationInfo");
    }
    getInfo().setFormat(((BSAMLExpirationInfo) info).getFormat());
    getInfo().setZone(((BSAMLExpirationInfo) info).getZone());
  }

  /**
   * Pinned to expiration whatever the inherited userPropertyType slot holds.
   */
  @Override
  public BSAMLUserPropertyType getUserPropertyType()
  {
    return BSAMLUserPropertyType.expiration;
  }

  @Override
  public void setUserPropertyType(BSAMLUserPropertyType type)
  {
    // The type is always expiration, so this is a no-op.
  }

  @Override
  public BValue makeBValueFromAttribute(List<String> attributeValues) throws SAMLException
  {
    try
    {
      // A new formatter on each call, because SimpleDateFormat is not thread-safe and the zone is
      // set per call. An invalid pattern throws IllegalArgumentException here, which the
      // ParseException handler does not catch.
      SimpleDateFormat sdf = new SimpleDateFormat(getInfo().getFormat());
      sdf.setTimeZone(TimeZone.getTimeZone(getInfo().getZone().getId()));
      // Only the first value is parsed, and an empty list throws IndexOutOfBoundsException.
      // Parsing stops once a leading part of the text matches, so trailing text is ignored.
      Date date = sdf.parse(attributeValues.get(0));
      return BAbsTime.make(date.getTime());
    }
    catch (ParseException e)
    {
      // A value that does not fit the configured pattern surfaces as a configuration error
      // carrying the parse cause.
      throw new SAMLConfigurationException(
        Lexicon.make("saml").get(INCORRECT_ATTR_FORMAT), e);
    }
  }

}
