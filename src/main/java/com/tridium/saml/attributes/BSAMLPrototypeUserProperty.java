package com.tridium.saml.attributes;

import com.tridium.saml.SAMLConfigurationException;
import com.tridium.saml.SAMLException;
import com.tridium.saml.utils.SAMLUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;

import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.user.BUserPrototypes;
import javax.baja.user.BUserService;
import javax.baja.util.Lexicon;
import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Sets the prototype name of a User.
 */
@NiagaraType
@NiagaraProperty(
  name = "info",
  type = "saml:SAMLPrototypeInfo",
  defaultValue = "new BSAMLPrototypeInfo()"
)
public class BSAMLPrototypeUserProperty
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
  public static final Property info = newProperty(0, new BSAMLPrototypeInfo(), null);

  /**
   * Get the <code>info</code> property.
   * @see #info
   */
  public BSAMLPrototypeInfo getInfo() { return (BSAMLPrototypeInfo)get(info); }

  /**
   * Set the <code>info</code> property.
   * @see #info
   */
  public void setInfo(BSAMLPrototypeInfo v) { set(info, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSAMLPrototypeUserProperty.class);
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  public BSAMLUserPropertyType getUserPropertyType()
  {
    // Pinned to prototypeName whatever the inherited slot holds; the setter below is a no-op to
    // match.
    return BSAMLUserPropertyType.prototypeName;
  }

  @Override
  public void setUserPropertyType(BSAMLUserPropertyType type)
  {
    // Prototypes are restricted to just being the prototype name type, so leave this method NOP.
  }

  @Override
  public Optional<BISAMLUserPropertyInfo> getAttributeInfo()
  {
    return Optional.of(getInfo());
  }

  @Override
  public void setAttributeInfo(BISAMLUserPropertyInfo info)
  {
    if(!(info instanceof BSAMLPrototypeInfo))
    {
      throw new IllegalArgumentException(
        "Argument 'info' must be of type BSAMLPrototypeInfo");
    }
    
    // Only cnOnly is copied into the existing info struct, which stays the same instance.
    getInfo().setCnOnly(((BSAMLPrototypeInfo) info).getCnOnly());
  }

  @Override
  public BValue makeBValueFromAttribute(List<String> attributeValues) throws SAMLException
  {
    // Resolved on each call. Without a user service this fails with a configuration error rather
    // than falling back to the default prototype.
    BUserService userService = BUserService.getService();

    // prototypeName requires UserService
    if(userService == null)
    {
      throw new SAMLConfigurationException(
        Lexicon.make("saml").getText("saml.prototype.userServiceRequired"));
    }

    BUserPrototypes userPrototypes = userService.getUserPrototypes();

    // An empty value list matches nothing and ends at the alternate default prototype.
    BComponent[] prototypes = userPrototypes.getPrototypes();

    // If this is a CN Only property, reduce each value to its CNs.
    if(getInfo().getCnOnly())
    {
      // Make a new list with the values passed in.
      List<String> parsedAttributeValues = new ArrayList<>();
      // Example: "CN=Operators,OU=Groups" contributes "Operators", and "CN=a,CN=b" contributes
      // both "a" and "b". A value that is not a DN is kept as is.
      for( String attributeValue : attributeValues)
      {
        // Add all of the CNs in each attribute value.
        parsedAttributeValues.addAll(retrieveCNsFromValue(attributeValue));
      }

      // Swap the lists.
      attributeValues = parsedAttributeValues;
    }

    // Only log the candidate values when FINEST logging is enabled.
    if(SAMLUtils.log.isLoggable(Level.FINEST))
    {
      for(String prototypeValue : attributeValues)
      {
        SAMLUtils.log(Level.FINEST,
                      Lexicon.make("saml").getText("saml.prototype.foundPrototypeValue",
                                                   new Object[]{prototypeValue}));
      }
    }

    // Prototypes are tried in their stored order and the first usable match wins. The order of the
    // attribute values does not matter.
    for(BComponent prototype : prototypes)
    {
      // Slot names are escaped, so they are unescaped before comparing. The comparison is exact
      // and case-sensitive.
      String prototypeName = SlotPath.unescape(prototype.getName());

      // If you found a matching prototype, return its name.
      if(attributeValues.contains(prototypeName))
      {
        // Prototypes that are BUser instances are not used; they are only logged.
        if(!prototype.getType().is(BUser.TYPE))
        {
          return BString.make(prototypeName);
        }
        else
        {
          // A matching prototype that is a BUser is skipped, and the search goes on with later
          // prototypes.
          SAMLUtils.log(Level.FINE, Lexicon.make("saml").getText(
            "saml.prototype.needsUserPrototype", new Object[]{prototypeName}));
        }


      }
    }

    // No prototype found, return the default prototype name.
    return BString.make(userPrototypes.getAlternateDefaultPrototype());
  }

  /**
   * Retrieves all the CNs from a provided dn.  If it finds it isn't a valid DN, it defaults back
   * to using the passed in dnValue.
   * @param attributeValue The potential Distinguished Name
   * @return Either the CN or the passed in value.
   */
  private Set<String> retrieveCNsFromValue(String attributeValue)
  {
    try
    {
      // Any string the JNDI parser accepts counts as a DN. An empty string is a valid empty name
      // and yields no CNs at all.
      LdapName dn = new LdapName(attributeValue);
      Set<String> prototypeValues = new HashSet<>();

      for(Rdn rdn : dn.getRdns())
      {
        // The attribute type is compared case-insensitively, so both "cn" and "CN" match.
        if(rdn.getType().equalsIgnoreCase("CN"))
        {
          prototypeValues.add((String)rdn.getValue());
        }
      }

      return prototypeValues;
    }
    catch(InvalidNameException e)
    {
      // Not parseable as a DN, so the raw value itself is matched against prototype names.
      SAMLUtils.log(Level.FINE, Lexicon.make("saml").get("saml.prototype.notADN"));
      // If it isn't a DN, we can just check the attribute value it self.
      return Collections.singleton(attributeValue);
    }
  }
}
