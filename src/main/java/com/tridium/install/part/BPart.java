package com.tridium.install.part;

import com.tridium.install.BDependency;
import com.tridium.install.BVersion;
import com.tridium.install.PartSpec;
import com.tridium.install.installable.BInstallable;

import javax.baja.platform.install.BPlatformPartType;
import javax.baja.platform.install.PlatformPart;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BVector;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;
import javax.baja.util.PatternFilter;
import javax.baja.util.Version;
import javax.baja.xml.XElem;

/**
 * Represents a simple installable part.  The parts specific type is indicated
 * by the parts type.
 */
public abstract class BPart

extends BComponent
{

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "dependencies"

  /**
   * Slot for the {"@link "dependencies"} property.
   * Set of dependency objects required to be installed before this part
   * @see #getDependencies
   * @see #setDependencies
   */
  public static final Property dependencies = newProperty(1, new BVector(), null);

  /**
   * Get the {"@link "dependencies"} property.
   * Set of dependency objects required to be installed before this part
   * @see #dependencies
   */
  public BVector getDependencies() { return (BVector)get(dependencies); }

  /**
   * Set the {"@link "dependencies"} property.
   * Set of dependency objects required to be installed before this part
   * @see #dependencies
   */
  public void setDependencies(BVector v) { set(dependencies, v, null); }

  //endregion Property "dependencies"

  //region Property "partName"

  /**
   * Slot for the {"@link "partName"} property.
   * Name of part.
   * @see #getPartName
   * @see #setPartName
   */
  public static final Property partName = newProperty(1, "unknown", null);

  /**
   * Get the {"@link "partName"} property.
   * Name of part.
   * @see #partName
   */
  public String getPartName() { return (String)getString(partName); }

  /**
   * Set the {"@link "partName"} property.
   * Name of part.
   * @see #partName
   */
  public void setPartName(String v) { setString(partName, v, null); }

  //endregion Property "partName"

  //region Property "version"

  /**
   * Slot for the {"@link "version"} property.
   * Version of part.  Not used for arch and brand parts
   * @see #getVersion
   * @see #setVersion
   */
  public static final Property version = newProperty(1, BVersion.makeZero(), null);

  /**
   * Get the {"@link "version"} property.
   * Version of part.  Not used for arch and brand parts
   * @see #version
   */
  public BVersion getVersion() { return (BVersion)get(version); }

  /**
   * Set the {"@link "version"} property.
   * Version of part.  Not used for arch and brand parts
   * @see #version
   */
  public void setVersion(BVersion v) { set(version, v, null); }

  //endregion Property "version"

  //region Property "description"

  /**
   * Slot for the {"@link "description"} property.
   * A description
   * @see #getDescription
   * @see #setDescription
   */
  public static final Property description = newProperty(1, "", null);

  /**
   * Get the {"@link "description"} property.
   * A description
   * @see #description
   */
  public String getDescription() { return (String)getString(description); }

  /**
   * Set the {"@link "description"} property.
   * A description
   * @see #description
   */
  public void setDescription(String v) { setString(description, v, null); }

  //endregion Property "description"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPart.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * compare parts and see if equivalent
   * compare the part name, part type, and version.
   */
  public boolean equivalent(Object obj)
  {
    if (obj instanceof BPart)
    {
      BPart p = (BPart)obj;
      // Equivalence needs the same name, the same exact type and an equivalent version; the
      // dependencies and description are not compared.
      return this.getPartName().equals(p.getPartName()) &&
        this.getType().equals(p.getType()) &&
        this.getVersion().equivalent(p.getVersion());
    }
    else
      return false;
  }

  /**
   * Can a part satisfy dependency
   */
  public abstract boolean meets(BDependency depend);

  /**
   * Return the installable that this part was loaded from.  Find BInstallable
   * object by walking up the ancestor chain.
   */
  public BInstallable getInstallable()
  {
    // The found installable is cached, so a part moved later under another installable keeps
    // returning the first one found.
    if (this.installable == null)
    {
      BComplex parent = this.getParent();
      while(parent != null)
      {
        if (parent instanceof BInstallable)
        {
          this.installable = (BInstallable) parent;
          break;
        }
        parent = parent.getParent();
      }
    }
    return this.installable;
  }

  /**
   * Set the part's installable.
   */
  public void setInstallable(BInstallable value) { this.installable = value; }

  public boolean isInstallable()
  {
    return false;
  }

  public XElem getXml()
  {
    // Subclasses without their own XML form throw when this is called.
    throw new UnsupportedOperationException();
  }

  /**
   * Read the vendor version attribute, falling back to the version
   * attribute and then to "0".
   */
  public static String getVendorVersion(XElem elem)
  {
    // For example, version="4.1" with no vendorVersion gives "4.1", and with neither attribute it
    // gives "0".
    return elem.get("vendorVersion", elem.get("version", "0"));
  }

  /*
  *factory method
  */
  public final static BPart makePart(XElem elem, BInstallable installable)
  {
    BPart result = null;
    // Unknown element names return null, so callers must check the result.
    if (elem.name().equals("os"))
      result = BOsPart.make(elem, installable);
    else if (elem.name().equals("vm"))
      result = BVmPart.make(elem, installable);
    else if (elem.name().equals("arch"))
      result = BArchPart.make(elem, installable);
    else if (elem.name().equals("brand"))
      result = BBrandPart.make(elem, installable);
    else if (elem.name().equals("nre"))
      result = BNrePart.make(elem, installable);
    else if (elem.name().equals("part"))
      result = BGenericPart.make(elem, installable);
    else if (elem.name().equals("model"))
      result = BModelPart.make(elem, installable);
    else if (elem.name().equals("app"))
      result = BApplicationPart.make(elem, installable);
    return result;
  }

  /*
  *Get a part spec for this part.
  */
  public PartSpec getPartSpec()
  {
    if (this.spec == null)
      this.spec = new PartSpec(this.getPartName(), this.getType());
    return this.spec;
  }

  /**
   * Return PlatformPart interface instance backed by this object.
   */
  public PlatformPart asPlatformPart()
  {
    // Construct and return a PlatformPart instance backed by this object
    if (isNull())
      return null;
    else
      return new PlatformPart()
      {
        public String getPartName()
        {
          return BPart.this.getPartName();
        }

        public BPlatformPartType getPartType()
        {
          return BPart.getPlatformPartType(BPart.this.getType().getTypeSpec());
        }

        public Version getPartVersion()
        {
          return BPart.this.getVersion().getVendorVersion();
        }
      };
  }

  public static BPlatformPartType getPlatformPartType(BTypeSpec partType)
  {
    // Types are compared by type spec, so subclasses of these types fall through to other.
    if (partType.equals(BArchPart.TYPE.getTypeSpec()))
      return BPlatformPartType.arch;
    else if (partType.equals(BBrandPart.TYPE.getTypeSpec()))
      return BPlatformPartType.brand;
    else if (partType.equals(BModelPart.TYPE.getTypeSpec()))
      return BPlatformPartType.model;
    else if (partType.equals(BModulePart.TYPE.getTypeSpec()))
      return BPlatformPartType.module;
    else if (partType.equals(BNrePart.TYPE.getTypeSpec()))
      return BPlatformPartType.nre;
    else if (partType.equals(BOsPart.TYPE.getTypeSpec()))
      return BPlatformPartType.os;
    else if (partType.equals(BVmPart.TYPE.getTypeSpec()))
      return BPlatformPartType.vm;
    else
      return BPlatformPartType.other;
  }

  /**
   * Get the type name for the specified part type
   */
  public static String getPartTypeName(Type partType)
  {
    Lexicon lex = partType.getModule().getLexicon();
    // Falls back through the super types when this type has no lexicon entry, and uses
    // Unknown.typeName at the root.
    String result = getLexiconText(lex, partType.getTypeName() + ".typeName");

    if (result == null)
    {
      if (partType.getSuperType() == null)
        return TYPE.getModule().getLexicon().getText("Unknown.typeName");
      else
        return getPartTypeName(partType.getSuperType());
    }
    else
      return result;
  }


  /**
   * Get the icon for the specified part type, falling back to the super type.
   */
  public static BIcon getPartTypeIcon(Type partType)
  {
    Lexicon lex = partType.getModule().getLexicon();
    // For the icon, the fallback to Unknown.typeIcon happens only at the root type.
    String iconOrd = getLexiconText(lex, partType.getTypeName() + ".typeIcon");

    if (iconOrd == null)
    {
      if (partType.getSuperType() != null)
        return getPartTypeIcon(partType.getSuperType());
      else
        iconOrd = TYPE.getModule().getLexicon().getText("Unknown.typeIcon");
    }
    return BIcon.make(iconOrd);
  }
  
  /**
   * Get short type name for the specified part type
   */
  public static String getPartTypeShortName(Type partType)
  {
    Lexicon lex = partType.getModule().getLexicon();
    // Tries the short name first, then the full name, before moving on to the super type.
    String result = getLexiconText(lex, partType.getTypeName() + ".typeNameShort");

    if (result == null)
    {
      result = getLexiconText(lex, partType.getTypeName() + ".typeName");
      if (result == null)
      {
        if (partType.getSuperType() == null)
          return TYPE.getModule().getLexicon().getText("Unknown.typeName");
        else
          return getPartTypeShortName(partType.getSuperType());
      }
    }
    return result;
  }
  public BDependency[] getDependencyArray()
  {
    Property[] p = this.getDependencies().getPropertiesArray();
    BDependency[] result = new BDependency[p.length];
    // The array follows the order of the property slots, and every slot is cast to BDependency.
    for (int i = 0; i < p.length; i++)
      result[i] = (BDependency) this.getDependencies().get(p[i]);
    return result;
  }

  /**
   * return TRUE if this is a part and its name matches the name passed in.
   */
  public boolean matchesName(String nameMask)
  {
    return matchesName(this.getPartName(), nameMask);
  }

  /**
   * return TRUE if nameMask contains wild card characters
   * (*,?) or tokens (space, tab, comma, semicolon).
   */
  public static boolean isWildcardName(String nameMask)
  {
    // Any separator or wildcard character makes the mask count as a pattern; an empty mask does
    // not.
    for(int i=0; i<nameMask.length(); ++i)
      switch(nameMask.charAt(i))
      {
        case ' ':
        case '\t':
        case ',':
        case ';':
        case '?':
        case '*': return true;
        default:
      }
    return false;
  }

  /**
   * return TRUE if name matches nameMask.
   * nameMask can contain wild card characters
   * (*,?) and tokens (space, tab, comma, semicolon).
   */
  public static boolean matchesName(String name, String nameMask)
  {
    // A null mask matches nothing.
    if (nameMask == null)
      return false;
    
    // The mask may hold several patterns, and any single match is enough.
    PatternFilter[] patterns = PatternFilter.parseList(nameMask);
    for(int i = 0; i < patterns.length; i++)
    {
      if (patterns[i].accept(name))
        return true;
    }
    return false;
  }
  
  private static String getLexiconText(Lexicon lex, String key)
  {
    final String result = lex.getText(key);
    // Lexicon lookup gives back the key itself when no entry exists, so null is used to signal a
    // missing entry.
    if (result.equals(key))
      return null;
    return result;
  }

  private BInstallable installable = null;
  private PartSpec spec = null;
}
