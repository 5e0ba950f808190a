/*
 * Describes a requirement on another part as a struct holding the part's name, version, version
 * relation, part type spec and solver filter string. Dependencies are built from XML config
 * elements with make, from parts with forPart, or from registry info. They are written back by
 * getXml, by the binary encode/decode pair and by the ';'-separated string form. sync decides
 * whether two dependencies on the same part type keep one side, merge into a tighter one,
 * conflict, or stay separate, and merge and supersedes build on it. toString(Context) builds
 * localized text and can fold in an exclusion and a disabled-profile note taken from context
 * facets.
 */
package com.tridium.install;

import com.tridium.install.part.BApplicationPart;
import com.tridium.install.part.BArchPart;
import com.tridium.install.part.BBrandPart;
import com.tridium.install.part.BGenericPart;
import com.tridium.install.part.BModelPart;
import com.tridium.install.part.BModulePart;
import com.tridium.install.part.BNrePart;
import com.tridium.install.part.BOsPart;
import com.tridium.install.part.BPart;
import com.tridium.install.part.BVmPart;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Comparator;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.io.BIEncodable;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.TextUtil;
import javax.baja.platform.install.BPlatformPartType;
import javax.baja.platform.install.BVersionRelation;
import javax.baja.platform.install.PlatformDependency;
import javax.baja.platform.install.PlatformPart;
import javax.baja.registry.DependencyInfo;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BStruct;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;
import javax.baja.util.LexiconText;
import javax.baja.util.PatternFilter;
import javax.baja.util.Version;
import javax.baja.xml.XElem;

/**
 * A dependency on another part.
 */
public class BDependency extends BStruct implements BIEncodable
{
  /**
   * The name of the part depended on.
   */
  public static final Property partName = newProperty(1, "unknown", null);
  /**
   * Defaults to "unknown". equivalent compares it with String.equals, while sync also lets a
   * wildcard name on one side stand for the other side's name.
   */
  public String getPartName()          { return getString(partName); }
  public void   setPartName(String v) { setString(partName, v, null); }

  /**
   * The version of the part depended on.
   */
  public static final Property version = newProperty(1, BVersion.makeZero(), null);
  /**
   * Returns the struct's own BVersion instance, so callers such as the DependencyInfo constructor
   * change the stored version in place through it.
   */
  public BVersion getVersion()       { return (BVersion)get(version); }
  public void     setVersion(BVersion v) { set(version, v, null); }

  /**
   * The version relation of the part depended on.
   */
  public static final Property versionRelation = newProperty(1, BVersionRelation.minimum, null);
  /**
   * Defaults to minimum. sync branches on exact and minimum and handles any other relation as
   * maximum.
   */
  public BVersionRelation getVersionRelation()       { return (BVersionRelation)get(versionRelation); }
  public void             setVersionRelation(BVersionRelation v) { set(versionRelation, v, null); }

  /**
   * The type spec of the part depended on.
   */
  public static final Property partTypeSpec = newProperty(1, BTypeSpec.DEFAULT, null);
  /**
   * Selects the kind of part. getXml and make map it to and from the XML element name,
   * isPlatformDependency branches on it, and sync only merges two dependencies whose type specs
   * are equal.
   */
  public BTypeSpec getPartTypeSpec()       { return (BTypeSpec)get(partTypeSpec); }
  public void      setPartTypeSpec(BTypeSpec v) { set(partTypeSpec, v, null); }

  /**
   * Solver filter patterns, a ';' separated list of solver names; "*" matches all solvers.
   */
  public static final Property solverFiltersString = newProperty(1, "*", null);
  /**
   * getSolvers parses this raw string into PatternFilters on first use and keeps that parse.
   */
  public String getSolverFiltersString()       { return getString(solverFiltersString); }
  public void      setSolverFiltersString(String v) { setString(solverFiltersString, v, null); }

////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDependency.class);

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Constructor
   */
  public BDependency()
  {
  }

  /**
   * Constructor
   */
  public BDependency(String           pPartName,
                     BVersion         pVersion,
                     BTypeSpec        pPartTypeSpec)
  {
    // A dependency built this way uses the minimum relation and matches every solver ("*").
    this(pPartName, pVersion, BVersionRelation.minimum, pPartTypeSpec, "*");
  }

  /**
   * Constructor
   */
  public BDependency(String           pPartName,
                     BVersion         pVersion,
                     BVersionRelation pVersionRelation,
                     BTypeSpec        pPartTypeSpec)
  {
    // Same as above but with an explicit relation. Solvers still default to "*".
    this(pPartName, pVersion, pVersionRelation, pPartTypeSpec, "*");
  }

  /**
   * Constructor
   */
  public BDependency(String           pPartName,
                     BVersion         pVersion,
                     BVersionRelation pVersionRelation,
                     BTypeSpec        pPartTypeSpec,
                     String           pSolversString)
  {
    // Every constructor that takes arguments reaches this body, except the DependencyInfo one. The
    // stored version is the result of pVersion.newCopy(), not pVersion itself.
    setPartName(pPartName);
    setVersion((BVersion)pVersion.newCopy());
    setVersionRelation(pVersionRelation);
    setPartTypeSpec(pPartTypeSpec);
    setSolverFiltersString(pSolversString);
  }

  /**
   * Create from a DependencyInfo instance.
   */
  public BDependency(DependencyInfo pInfo)
  {
    // Registry info always describes a module, so the type spec is fixed to the module part.
    // Relation and solvers keep their property defaults, minimum and "*".
    setPartTypeSpec(BModulePart.TYPE.getTypeSpec());
    setPartName(pInfo.getModulePartName());
    // A null vendor leaves the default version's vendor untouched. The vendor version is set every
    // time, on the version instance the struct already holds.
    if(pInfo.getVendor() != null) getVersion().setVendor(pInfo.getVendor());
    getVersion().setVendorVersion(pInfo.getVendorVersion());
  }

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  public XElem getXml()
  {
    // Writes only non-default values. solvers is omitted when it is "*", and each version
    // attribute is omitted when it trims to empty.
    XElem result = new XElem();
    result.setAttr("name", getPartName());
    if(!getSolverFiltersString().equals("*")) result.setAttr("solvers", getSolverFiltersString());
    if(getVersion().getBajaVersionString().trim().length() > 0) result.setAttr("bajaVersion", getVersion().getBajaVersionString());
    if(getVersion().getVendorVersionString().trim().length() > 0)
    {
      result.setAttr("vendorVersion", getVersion().getVendorVersionString());
      // rel is written only together with vendorVersion and only when it is not minimum. A
      // relation on a dependency without a vendor version is therefore not kept, and make reads it
      // back as minimum.
      if(getVersionRelation() != BVersionRelation.minimum)
        result.setAttr("rel", getVersionRelation().getTag());
    }
    if(getVersion().getVendor().trim().length() > 0) result.setAttr("vendor", getVersion().getVendor());


         // The element name encodes the part type and matches the names make accepts. Any type
         // spec not listed here, including the generic part, is written as "part". make turns
         // "part" into a generic dependency as long as a name attribute is present.
         if(getPartTypeSpec().equals(BModulePart.TYPE.getTypeSpec()))        result.setName("dependency");
    else if(getPartTypeSpec().equals(BOsPart.TYPE.getTypeSpec()))            result.setName("os");
    else if(getPartTypeSpec().equals(BVmPart.TYPE.getTypeSpec()))            result.setName("vm");
    else if(getPartTypeSpec().equals(BArchPart.TYPE.getTypeSpec()))          result.setName("arch");
    else if(getPartTypeSpec().equals(BModelPart.TYPE.getTypeSpec()))         result.setName("model");
    else if(getPartTypeSpec().equals(BBrandPart.TYPE.getTypeSpec()))         result.setName("brand");
    else if(getPartTypeSpec().equals(BNrePart.TYPE.getTypeSpec()))           result.setName("nre");
    else if(getPartTypeSpec().equals(BApplicationPart.TYPE.getTypeSpec()))   result.setName("app");
    else                                                                     result.setName("part");
    return result;
  }

  /**
   * Create a module dependency with any version
   */
  public static BDependency forModule(String moduleName)
  {
    // Version zero, minimum relation, and every solver.
    return new BDependency(moduleName, BVersion.ZERO, BModulePart.TYPE.getTypeSpec());
  }

  /**
   * Create from a BPart instance.
   */
  public static BDependency forPart(BPart part)
  {
    // Uses the minimum relation, so the part's own version becomes a lower bound.
    return forPart(part, BVersionRelation.minimum);
  }

  /**
   * Create from a BPart instance.
   */
  public static BDependency forPart(BPart part, BVersionRelation relation)
  {
    // Name and version come from the part. The type spec comes from the part's runtime type, so a
    // subclass part yields its own type spec.
    return new BDependency(part.getPartName(),
                           part.getVersion(),
                           relation,
                           part.getType().getTypeSpec(), "*");
  }

  /**
   * Create from an xml config element.
   */
  public static BDependency make(XElem elem)
  {
         // The element name picks the part type. Most branches read name, vendor, vendorVersion or
         // version (see getVendorVersion) and rel, with rel defaulting to minimum. arch and model
         // always use a null vendor and empty solvers, brand ignores version and rel, and app
         // defaults solvers to "app" instead of "*". For example, <vm name="x" version="2"/> gives
         // vendor "", vendor version "2", minimum and solvers "*".
         if(elem.name().equals("dependency") || elem.name().equals("module"))        return new BDependency(elem.get("name"), new BVersion(elem.get("vendor", ""), getVendorVersion(elem)), BVersionRelation.make(elem.get("rel", "minimum")), BModulePart.TYPE.getTypeSpec(), elem.get("solvers", "*"));
    else if(elem.name().equals("os"))         return new BDependency(elem.get("name"), new BVersion(elem.get("vendor", ""), getVendorVersion(elem)), BVersionRelation.make(elem.get("rel", "minimum")), BOsPart.TYPE.getTypeSpec(),     elem.get("solvers", "*"));
    else if(elem.name().equals("vm"))         return new BDependency(elem.get("name"), new BVersion(elem.get("vendor", ""), getVendorVersion(elem)), BVersionRelation.make(elem.get("rel", "minimum")), BVmPart.TYPE.getTypeSpec(),     elem.get("solvers", "*"));
    else if(elem.name().equals("arch"))       return new BDependency(elem.get("name"), new BVersion(null,                   getVendorVersion(elem)), BVersionRelation.make(elem.get("rel", "minimum")), BArchPart.TYPE.getTypeSpec(),   "");
    else if(elem.name().equals("model"))      return new BDependency(elem.get("name"), new BVersion(null,                   getVendorVersion(elem)), BVersionRelation.make(elem.get("rel", "minimum")), BModelPart.TYPE.getTypeSpec(),  "");
    else if(elem.name().equals("brand"))      return new BDependency(elem.get("name"), BVersion.ZERO,                                                BVersionRelation.minimum,                   BBrandPart.TYPE.getTypeSpec(),  elem.get("solvers", ""));
    else if(elem.name().equals("nre"))        return new BDependency(elem.get("name"), new BVersion(elem.get("vendor", ""), getVendorVersion(elem)), BVersionRelation.make(elem.get("rel", "minimum")), BNrePart.TYPE.getTypeSpec(),     elem.get("solvers", "*"));
    else if(elem.name().equals("app"))        return new BDependency(elem.get("name"), new BVersion(elem.get("vendor", ""), getVendorVersion(elem)), BVersionRelation.make(elem.get("rel", "minimum")), BApplicationPart.TYPE.getTypeSpec(),     elem.get("solvers", "app"));

    if(elem.get("name", null) != null)  // the elem must be generic part type
      return new BDependency(elem.get("name"), new BVersion(null, getVendorVersion(elem)), BVersionRelation.make(elem.get("rel", "minimum")), BGenericPart.TYPE.getTypeSpec(), elem.get("solvers", ""));

    // An element with an unrecognized name and no name attribute yields null, so callers must
    // check the result.
    return null;
  }

  /**
   * Adapts this dependency to the platform API. The anonymous objects read through
   * BDependency.this on every call, so they reflect later edits rather than a snapshot.
   */
  public PlatformDependency asPlatformDependency()
  {
    return new PlatformDependency() {
      public PlatformPart getPartPrototype()
      {
        return new PlatformPart() {
          public String getPartName()
          {
            return BDependency.this.getPartName();
          }
          public BPlatformPartType getPartType()
          {
            // Maps the stored type spec to the platform part type through BPart.
            return BPart.getPlatformPartType(BDependency.this.getPartTypeSpec());
          }
          public Version getPartVersion()
          {
            // Only the vendor version is exposed. The vendor and the other version string are not
            // part of the prototype.
            return BDependency.this.getVersion().getVendorVersion();
          }
        };
      }
      public BVersionRelation getVersionRelation()
      {
        return BDependency.this.getVersionRelation();
      }
    };
  }

  private static String getVendorVersion(XElem elem)
  {
    // Prefers the vendorVersion attribute, then version, then the empty string, so elements that
    // carry only version still parse.
    return elem.get("vendorVersion", elem.get("version", ""));
  }

  /**
   * Get the part's type.
   */
  public Type getPartType()
  {
    // Resolved lazily on the first call and cached. changed() keeps the cache in step when
    // partTypeSpec is set.
    if(resolvedType == null)
      resolvedType = getPartTypeSpec().getResolvedType();
    return resolvedType;
  }

  /**
   * Get the part spec (name and type spec) of the part.
   */
  public PartSpec getPartSpec()
  {
    // Built once on the first call from the name and type spec at that moment, then reused.
    if(spec == null)
      spec = new PartSpec(getPartName(), getPartTypeSpec());
    return spec;
  }

  /**
   * If partTypeSpec changed then resolve and save the part type.
   */
  @Override
  public void changed(Property prop, Context context)
  {
    // Only resolvedType is refreshed here. The spec and solverFilters caches are left as they are.
    if (prop == partTypeSpec)
    {
      resolvedType = getPartTypeSpec().getResolvedType();
    }
  }

  /**
   * Is the dependency the same as the one passed in?
   */
  public boolean equivalent(Object obj)
  {
    // Compares resolved part types rather than type specs and uses BVersion.equivalent for
    // versions. Solver strings are compared literally, so "a;b" and "b;a" count as different.
    // Anything that is not a BDependency, including null, gives false.
    if (obj instanceof BDependency)
    {
      BDependency dep = (BDependency)obj;
      return (getPartName().equals(dep.getPartName())
           && getPartType().equals(dep.getPartType())
           && getVersionRelation().equals(dep.getVersionRelation())
           && getVersion().equivalent(dep.getVersion())
           && getSolverFiltersString().equals(dep.getSolverFiltersString()));
    }

    return false;
  }

  /**
   * Sync two dependencies.
   */
  public static DependencySync sync(BDependency dep1, BDependency dep2)
  {
    // Returns one of the four shared DependencySync constants, or a new DependencySync holding a
    // merged dependency. The same object or equivalent inputs return keep-first at once. Different
    // type specs are never merged and give no change.
    if (dep1 == dep2 || dep1.equivalent(dep2))
    {
      return DEP_SYNC_KEEP_FIRST;
    }

    if (!dep1.getPartTypeSpec().equals(dep2.getPartTypeSpec()))
    {
      return DEP_SYNC_NO_CHANGE;
    }

    String resultPartName;
    // Names combine when they are equal or when one side is a wildcard that matches the other. The
    // concrete name wins: a matching wildcard dep2 keeps dep1's name, and a matching wildcard dep1
    // takes dep2's. Any other pair of names leaves both dependencies alone.
    if (dep1.getPartName().equals(dep2.getPartName()) || (BPart.isWildcardName(dep2.getPartName()) && BPart.matchesName(dep1.getPartName(), dep2.getPartName())))
    {
      resultPartName = dep1.getPartName();
    }
    else if (BPart.isWildcardName(dep1.getPartName()) && BPart.matchesName(dep2.getPartName(), dep1.getPartName()))
    {
      resultPartName = dep2.getPartName();
    }
    else
    {
      return DEP_SYNC_NO_CHANGE;
    }

    // result code of BVersion.checkVersionRequirement()
    int check = dep1.getVersion().checkVersionRequirement(dep2.getVersion());
    // Code 8 from checkVersionRequirement is a conflict whatever the relations are. Every other
    // code goes through the relation table below, where each pair of relations accepts only
    // certain codes.
    if (check == 8)
    {
      return DEP_SYNC_CONFLICT;
    }

    BVersion resultVersion;
    BVersionRelation resultRelation;

    // The nested branches cover all nine pairs of relations. When one side is exact and the pair
    // is compatible, the result is always exact at the exact side's version: dep1's here, dep2's
    // when only dep2 is exact.
    if(dep1.getVersionRelation() == BVersionRelation.exact)
    {
      if(dep2.getVersionRelation() == BVersionRelation.exact)
      {
        if(check != 2 && check != 16) return DEP_SYNC_CONFLICT;
        resultVersion = dep1.getVersion();
        resultRelation = BVersionRelation.exact;
      }
      else if(dep2.getVersionRelation() == BVersionRelation.minimum)
      {
        if(check == 2 || check == 16 ||
           check == 1 || check == 32)
        {
          resultVersion = dep1.getVersion();
          resultRelation = BVersionRelation.exact;
        }
        else
        {
          return DEP_SYNC_CONFLICT;
        }
      }
      else  // dep2.getVersionRelation() == BVersionRelation.maximum
      {
        if(check == 4  ||
           check == 32 ||
           check == 2  ||
           check == 16)
        {
          resultVersion = dep1.getVersion();
          resultRelation = BVersionRelation.exact;
        }
        else
        {
          return DEP_SYNC_CONFLICT;
        }
      }
    }
    else if(dep1.getVersionRelation() == BVersionRelation.minimum)
    {
      if(dep2.getVersionRelation() == BVersionRelation.exact)
      {
        if(check == 2 || check == 16 ||
           check == 4 || check == 64)
        {
          resultVersion = dep2.getVersion();
          resultRelation = BVersionRelation.exact;
        }
        else
        {
          return DEP_SYNC_CONFLICT;
        }
      }
      else if(dep2.getVersionRelation() == BVersionRelation.minimum)
      {
        // Two minimums always merge to a minimum and never conflict here, because the only
        // unconditional conflict code was handled above. Codes 2, 16, 1 and 32 keep dep1's
        // version, and any other code keeps dep2's.
        resultRelation = BVersionRelation.minimum;
        if(check == 2 || check == 16 ||
           check == 1 || check == 32)
        {
          resultVersion = dep1.getVersion();
        }
        else
        {
          resultVersion = dep2.getVersion();
        }
      }
      else  // dep2.getVersionRelation() == BVersionRelation.maximum
      {
        // Minimum against maximum can collapse to exact at dep1's version or reduce to dep2's
        // maximum. Code 4 returns no change instead, because one dependency holds a single version
        // and relation and cannot carry both bounds.
        if(check == 2 || check == 16)
        {
          resultVersion = dep1.getVersion();
          resultRelation = BVersionRelation.exact;
        }
        else if(check == 64)
        {
          resultRelation = BVersionRelation.maximum;
          resultVersion = dep2.getVersion();
        }
        else if(check == 4)
        {
          return DEP_SYNC_NO_CHANGE;
        }
        else
        {
          return DEP_SYNC_CONFLICT;
        }
      }
    }
    else // dep1.getVersionRelation() == BVersionRelation.maximum
    {
      if(dep2.getVersionRelation() == BVersionRelation.exact)
      {
        if(check == 2 || check == 16 ||
           check == 1)
        {
          resultVersion = dep2.getVersion();
          resultRelation = BVersionRelation.exact;
        }
        else
        {
          return DEP_SYNC_CONFLICT;
        }
      }
      else if(dep2.getVersionRelation() == BVersionRelation.minimum)
      {
        // Mirror of the minimum-against-maximum case with the roles swapped. Code 32 keeps dep1's
        // maximum and code 1 leaves both entries as they are.
        if(check == 2 || check == 16)
        {
          resultVersion = dep1.getVersion();
          resultRelation = BVersionRelation.exact;
        }
        else if(check == 32)
        {
          resultRelation = BVersionRelation.maximum;
          resultVersion = dep1.getVersion();
        }
        else if(check == 1)
        {
          return DEP_SYNC_NO_CHANGE;
        }
        else
        {
          return DEP_SYNC_CONFLICT;
        }
      }
      else  // dep2.getVersionRelation() == BVersionRelation.maximum
      {
        // Two maximums, like two minimums, always yield a maximum. Codes 2, 16 and 4 keep dep1's
        // version, and any other code keeps dep2's.
        resultRelation = BVersionRelation.maximum;
        if(check == 2 || check == 16 ||
           check == 4)
        {
          resultVersion = dep1.getVersion();
        }
        else
        {
          resultVersion = dep2.getVersion();
        }
      }
    }

    // Solver lists combine as a union. Equal strings are kept as they are, and "*" on either side
    // absorbs the other. Otherwise patterns from both sides are collected in a TreeMap keyed by
    // pattern, so the result is sorted and has no duplicates.
    String resultSolvers;
    if (dep1.getSolverFiltersString().equals(dep2.getSolverFiltersString()))
    {
      resultSolvers = dep1.getSolverFiltersString();
    }
    else
    {
      if (dep1.getSolverFiltersString().equals(BDependency.ANY_SOLVER) ||
          dep2.getSolverFiltersString().equals(BDependency.ANY_SOLVER))
      {
        resultSolvers = BDependency.ANY_SOLVER;
      }
      else
      {
        TreeMap<String, PatternFilter> solverFilterByPattern = new TreeMap<>();
        for (PatternFilter solverPatternDep1 : dep1.getSolvers())
        {
          solverFilterByPattern.put(solverPatternDep1.getPattern(), solverPatternDep1);
        }
        for (PatternFilter solverPatternDep2 : dep2.getSolvers())
        {
          if (!solverFilterByPattern.containsKey(solverPatternDep2.getPattern()))
          {
            // A dep2 pattern is skipped when an existing filter already accepts it. If instead it
            // accepts an existing filter's pattern, that filter is dropped and the dep2 pattern is
            // added. With dep1 "a;c" and dep2 "b", and plain names that accept only themselves,
            // the result is "a;b;c".
            boolean mustAdd = true;
            for (PatternFilter filter : solverFilterByPattern.values())
            {
              if (filter.accept(solverPatternDep2.getPattern()))
              {
                mustAdd = false;
                break;
              }
              else if (solverPatternDep2.accept(filter.getPattern()))
              {
                // The loop must break right after the removal, because continuing over values() of
                // a TreeMap changed outside its iterator throws ConcurrentModificationException.
                // So at most one existing filter is dropped per dep2 pattern.
                solverFilterByPattern.remove(filter.getPattern());
                break;
              }
            }
            if (mustAdd)
            {
              solverFilterByPattern.put(solverPatternDep2.getPattern(), solverPatternDep2);
            }
          }
        }

        // Joins the sorted keys with ';', the separator solverFiltersString uses for its list.
        StringBuilder solverBuf = new StringBuilder();
        for (String s : solverFilterByPattern.keySet())
        {
          if (solverBuf.length() > 0)
          {
            solverBuf.append(';');
          }
          solverBuf.append(s);
        }
        resultSolvers = solverBuf.toString();
      }
    }

    // When the computed name, version, relation and solvers all match one input, the shared
    // constant is returned instead of a new object, so merge and supersedes can test the outcome
    // with ==. dep1 is checked first, so keep-first wins when both inputs match.
    if (dep1.getPartName().equals(resultPartName)
     && dep1.getVersion().equivalent(resultVersion)
     && dep1.getVersionRelation().equals(resultRelation)
     && dep1.getSolverFiltersString().equals(resultSolvers))
    {
      return DEP_SYNC_KEEP_FIRST;
    }
    else if (dep2.getPartName().equals(resultPartName)
     && dep2.getVersion().equivalent(resultVersion)
     && dep2.getVersionRelation().equals(resultRelation)
     && dep2.getSolverFiltersString().equals(resultSolvers))
    {
      return DEP_SYNC_KEEP_SECOND;
    }

    // The merged dependency takes dep1's type spec, which the earlier check proved equal to
    // dep2's.
    return new DependencySync(new BDependency(resultPartName, resultVersion, resultRelation, dep1.getPartTypeSpec(), resultSolvers));
  }

  /**
   * Does this dependency supersede the one passed in?
   */
  public boolean supersedes(BDependency dep)
  {
    // True when merging with dep would leave this dependency unchanged, which includes the case
    // where both are equivalent.
    return sync(this, dep) == DEP_SYNC_KEEP_FIRST;
  }

  /**
   * Is this dependency provided by the platform itself rather than by an installable part?
   */
  public boolean isPlatformDependency(BDaemonPlatform platform)
  {
    // Model and arch dependencies are always counted as platform-provided. OS dependencies are
    // platform-provided when the platform's OS part is not installable, and generic ones when the
    // matching part is not installable or cannot be found. All other types return false.
    if ((getPartTypeSpec().equals(BModelPart.TYPE.getTypeSpec()))
     || (getPartTypeSpec().equals(BArchPart.TYPE.getTypeSpec())))
    {
      return true;
    }
    else if (getPartTypeSpec().equals(BOsPart.TYPE.getTypeSpec()))
    {
      return !platform.getOsPart().isInstallable();
    }
    else if (getPartTypeSpec().equals(BGenericPart.TYPE.getTypeSpec()))
    {
      // A generic part that cannot be found on the platform is assumed to be platform-provided,
      // and this is logged only at FINE.
      BPart part = platform.getPart(this);
      if(part != null)
      {
        return !part.isInstallable();
      }
      else if (LOGGER.isLoggable(Level.FINE))
      {
        LOGGER.fine("Could not find generic part for dependency '"+toString()+"' on platform. Assuming platform dependency.");
      }
      return true;
    }

    return false;
  }

  /**
   * Picks a lexicon entry from the version string, the relation, and whether exclusion and
   * disabled-profile facets are present. An exclusion on the same part is folded into the bound
   * text, while an exclusion on another part is appended as its own text. Without facets, a
   * minimum dependency renders as MIN_VERSION_TEXT with its name and version.
   */
  @Override
  public String toString(Context cx)
  {
    BDependency exclusion = null;
    String disabledProfile = null;
    if(cx != null)
    {
      BString exclusionFacet = (BString)cx.getFacet(EXCLUSION_FACET);
      if(exclusionFacet != null)
      {
        try
        {
          // decodeFromString builds and returns a new BDependency, so the empty receiver only
          // serves to call it. An IOException leaves exclusion null and the text is built without
          // it.
          exclusion = (BDependency)new BDependency().decodeFromString(exclusionFacet.toString());
        }
        catch(IOException e) {} // do nothing
      }
      BString profileFacet = (BString)cx.getFacet(DISABLED_PROFILE_FACET);
      if(profileFacet != null)
      {
        disabledProfile = profileFacet.toString();
      }
      // The context passed on keeps only user and language. This stops the version and the
      // exclusion's own toString(cx) from seeing these facets; otherwise formatting the exclusion
      // would decode the same facet again and recurse without end.
      cx = new BasicContext(cx.getUser(), cx.getLanguage());
    }
    String versionString = getVersion().toString(cx);
    // An empty version string renders as the bare name unless an exclusion or a profile note
    // applies.
    if(versionString.trim().length() == 0)
    {
      if(exclusion != null)
      {
        if(!exclusion.getPartName().equals(getPartName()))
        {
          return ANY_VERSION_TEXT_WITH_EXCLUDE.getText(cx, new Object[] { getPartName(), exclusion.toString(cx) });
        }
        else if(exclusion.getVersionRelation() == BVersionRelation.minimum)
        {
          return MAX_VERSION_TEXT.getText(cx, new Object[] { getPartName(), exclusion.getVersion() });
        }
        else if(exclusion.getVersionRelation() == BVersionRelation.maximum)
        {
          return MIN_VERSION_EXCLUSIVE_TEXT.getText(cx, new Object[] { getPartName(), exclusion.getVersion() });
        }
        else if(exclusion.getVersionRelation() == BVersionRelation.exact)
        {
          return NOT_EQUAL_VERSION_TEXT.getText(cx, new Object[] { getPartName(), exclusion.getVersion() });
        }
      }
      if(disabledProfile != null)
      {
        return ANY_VERSION_TEXT_WITH_PROFILE.getText(cx, new Object[] { getPartName(), disabledProfile });
      }
      return getPartName();
    }
    else if(versionString.equals("0"))
    {
      // A version string of "0" counts as any version. A same-named exclusion becomes the whole
      // bound text. Otherwise the any-version text replaces the version and the relation branches
      // below build the rest.
      if(exclusion != null && exclusion.getPartName().equals(getPartName()))
      {
        if(exclusion.getVersionRelation() == BVersionRelation.minimum)
        {
          return MAX_VERSION_TEXT.getText(cx, new Object[] { getPartName(), exclusion.getVersion() });
        }
        else if(exclusion.getVersionRelation() == BVersionRelation.maximum)
        {
          return MIN_VERSION_EXCLUSIVE_TEXT.getText(cx, new Object[] { getPartName(), exclusion.getVersion() });
        }
        else if(exclusion.getVersionRelation() == BVersionRelation.exact)
        {
          return NOT_EQUAL_VERSION_TEXT.getText(cx, new Object[] { getPartName(), exclusion.getVersion() });
        }
      }
      if(disabledProfile != null)
      {
        return ANY_VERSION_TEXT_WITH_PROFILE.getText(cx, new Object[] { getPartName(), disabledProfile });
      }
      versionString =  ANY_VERSION_TEXT.getText(cx);
    }

    // For a minimum, a same-named exclusion turns the text into a range. An excluded minimum
    // becomes an exclusive upper bound. An excluded maximum at or above this version becomes an
    // exclusive lower bound: minimum 2 with excluded maximum 3 gives the min-exclusive text for 3.
    if(getVersionRelation() == BVersionRelation.minimum)
    {
      if(exclusion != null)
      {
        if(!exclusion.getPartName().equals(getPartName()))
        {
          return MIN_VERSION_TEXT_WITH_EXCLUDE.getText(cx, new Object[] { getPartName(), versionString, exclusion.toString(cx) });
        }
        else if(exclusion.getVersionRelation() == BVersionRelation.minimum)
        {
          return MIN_INCLUSIVE_MAX_EXCLUSIVE_TEXT.getText(cx, new Object[] { getPartName(), versionString, exclusion.getVersion() });
        }
        else if(exclusion.getVersionRelation() == BVersionRelation.maximum && getVersion().compareTo(exclusion.getVersion()) <= 0)
        {
          return MIN_VERSION_EXCLUSIVE_TEXT.getText(cx, new Object[] { getPartName(), exclusion.getVersion() });
        }
        else if(exclusion.getVersionRelation() == BVersionRelation.maximum)
        {
          return MIN_NE_TEXT.getText(cx, new Object[] { getPartName(), versionString, exclusion.getVersion() });
        }
      }
      if(disabledProfile != null)
      {
        return MIN_VERSION_TEXT_WITH_PROFILE.getText(cx, new Object[] { getPartName(), versionString, disabledProfile });
      }
      return MIN_VERSION_TEXT.getText(cx, new Object[] { getPartName(), versionString });
    }
    else if(getVersionRelation() == BVersionRelation.maximum)
    {
      // For a maximum, a same-named excluded minimum below this version shows the maximum text
      // with the exclusion's version instead. An excluded maximum yields the inclusive-maximum,
      // exclusive-minimum text.
      if(exclusion != null)
      {
        if(!exclusion.getPartName().equals(getPartName()))
        {
          return MAX_VERSION_TEXT_WITH_EXCLUDE.getText(cx, new Object[] { getPartName(), versionString, exclusion.toString(cx) });
        }
        else if(exclusion.getVersionRelation() == BVersionRelation.minimum && getVersion().compareTo(exclusion.getVersion()) > 0)
        {
          return MAX_VERSION_TEXT.getText(cx, new Object[] { getPartName(), exclusion.getVersion() });
        }
        else if(exclusion.getVersionRelation() == BVersionRelation.maximum)
        {
          return MAX_INCLUSIVE_MIN_EXCLUSIVE_TEXT.getText(cx, new Object[] { getPartName(), versionString, exclusion.getVersion() });
        }
      }
      if(disabledProfile != null)
      {
        return MAX_VERSION_TEXT_WITH_PROFILE.getText(cx, new Object[] { getPartName(), versionString, disabledProfile });
      }
      return MAX_VERSION_TEXT.getText(cx, new Object[] { getPartName(), versionString });
    }
    else
    {
      // An exact dependency ignores a same-named exclusion and shows the plain exact text.
      if(exclusion != null)
      {
        if(!exclusion.getPartName().equals(getPartName()))
        {
          return EXACT_VERSION_TEXT_WITH_EXCLUDE.getText(cx, new Object[] { getPartName(), versionString, exclusion.toString(cx) });
        }
        else
        {
          return EXACT_VERSION_TEXT.getText(cx, new Object[] { getPartName(), versionString });
        }
      }
      if(disabledProfile != null)
      {
        return EXACT_VERSION_TEXT_WITH_PROFILE.getText(cx, new Object[] { getPartName(), versionString, disabledProfile });
      }
      return EXACT_VERSION_TEXT.getText(cx, new Object[] { getPartName(), versionString });
    }
  }

  @Override
  public BIcon getIcon()
  {
    // The icon follows the resolved part type, so every dependency on the same kind of part gets
    // the same icon.
    return BPart.getPartTypeIcon(getPartType());
  }

////////////////////////////////////////////////////////////////
// Merge
////////////////////////////////////////////////////////////////

  /**
   * Merge an array of dependencies.
   */
  public static BDependency[] merge(BDependency[] toMerge)
  {
    // Wraps the input in an Array and sorts it by COMPARATOR, then syncs each entry against every
    // later one. With three entries where the first two give keep-first, index 1 is removed and j
    // stays at 1 to compare with the former third entry.
    Array<BDependency> result = new Array<>(toMerge);
    result = result.sort(COMPARATOR);
    // Bounds are re-read on every pass because removals shrink the array.
    for(int i = 0; i < result.size() - 1; i++)
    {
      BDependency d1 = result.get(i);
      for(int j = i + 1; j < result.size(); )
      {
        BDependency d2 = result.get(j);
        DependencySync syncResult = sync(d1, d2);
        if(syncResult == DEP_SYNC_KEEP_FIRST)
        {
          result.remove(j);
        }
        else if(syncResult == DEP_SYNC_KEEP_SECOND)
        {
          // Swapping moves dep2 into slot i before the old d1 is removed from j; d1 is then
          // refreshed, so later comparisons in this pass use the kept value.
          result.swap(i, j);
          result.remove(j);
          d1 = result.get(i);
        }
        else if(syncResult == DEP_SYNC_CONFLICT || syncResult == DEP_SYNC_NO_CHANGE)
        {
          // Conflicting pairs and pairs that cannot be merged both stay in the result, and merge
          // does not report conflicts.
          j++;
        }
        else  // merged dependency
        {
          // The merged dependency takes slot i, and d1 is refreshed to it for the rest of this
          // inner loop.
          result.set(i, syncResult.mergedResult);
          result.remove(j);
          d1 = result.get(i);
        }
      }
    }
    return result.trim();
  }

/**
   * Merge sync result.
   */
  public static class DependencySync
  {
    /**
     * Holds either a merged dependency or, for the four shared constants, only a description.
     */
    public DependencySync(BDependency mergedResult)  { this.mergedResult = mergedResult; this.descr = null; }
    public DependencySync(String                  descr)  { this.mergedResult = null; this.descr = descr; }
    /**
     * The constants have no merged result, so for them equality is identity. Two merged results
     * are equal when their dependencies are equivalent.
     */
    @Override public boolean equals(Object o) { return this == o || (mergedResult != null && (o instanceof DependencySync) && (((DependencySync)o).mergedResult != null && ((DependencySync)o).mergedResult.equivalent(mergedResult))); }
    /**
     * Hashes the same text toString shows.
     */
    @Override public int hashCode() { return toString().hashCode(); }
    @Override public String toString()  { return descr == null ? "merge into " + mergedResult.toString() : descr; }

    public  BDependency mergedResult;
    public  String      descr;
  }

  /**
   * Parsed once from solverFiltersString, and the same array is returned on later calls.
   */
  public PatternFilter[] getSolvers()
  {
    if (solverFilters == null)
    {
      solverFilters = PatternFilter.parseList(getSolverFiltersString());
    }
    return solverFilters;
  }

  /**
   * True if any one of the given solver names is accepted. An empty array gives false.
   */
  public boolean canSolveWith(String[] solvers)
  {
    for(String solver : solvers)
    {
      if(canSolveWith(solver))
        return true;
    }
    return false;
  }

  public boolean canSolveWith(String solver)
  {
    // A solver is accepted when any filter accepts it. Per the property's rule, "*" accepts every
    // solver.
    PatternFilter[] filters = getSolvers();
    for(PatternFilter filter : filters)
    {
      if(filter.accept(solver))
        return true;
    }
    return false;
  }

////////////////////////////////////////////////////////////////
// Encoding
////////////////////////////////////////////////////////////////

  public BObject decode(DataInput in)
    throws IOException
  {
    // Strings are read with DataInput.readUTF, so each is a length-prefixed modified UTF-8 value.
    setPartName(in.readUTF());
    // The field order here must match encode: name, version, relation, type spec, solvers. This
    // method fills in the receiver and returns it.
    setVersion((BVersion)BVersion.ZERO.decode(in));
    setVersionRelation((BVersionRelation)BVersionRelation.minimum.decode(in));
    setPartTypeSpec(BTypeSpec.make(in.readUTF()));
    setSolverFiltersString(in.readUTF());
    return this;
  }

  public void encode(DataOutput out)
    throws IOException
  {
    // writeUTF throws UTFDataFormatException when a string's encoded form exceeds 65535 bytes. The
    // write order must stay in step with decode.
    out.writeUTF(getPartName());
    getVersion().encode(out);
    getVersionRelation().encode(out);
    out.writeUTF(getPartTypeSpec().toString());
    out.writeUTF(getSolverFiltersString());
  }

  public BObject decodeFromString(String s)
    throws IOException
  {
    BDependency result = new BDependency();
    // Fields 0 to 5 are name, baja version string, vendor, vendor version, relation tag and type
    // spec. Everything from field 6 on is rejoined with ';' because the solver list uses the same
    // separator. Fields 6 and 7 of "a" and "b" give "a;b", exactly six fields give an empty solver
    // string rather than "*", and fewer than six throw ArrayIndexOutOfBoundsException.
    String[] values = TextUtil.split(s, ';');
    result.setPartName(values[0]);
    result.getVersion().setBajaVersionString(values[1]);
    result.getVersion().setVendor(values[2]);
    result.getVersion().setVendorVersionString(values[3]);
    result.setVersionRelation(BVersionRelation.make(values[4]));
    result.setPartTypeSpec(BTypeSpec.make(values[5]));
    StringBuilder filters = new StringBuilder();
    for(int i = 6; i < values.length; i++)
    {
      if(filters.length() > 0)
        filters.append(';');
      filters.append(values[i]);
    }
    result.setSolverFiltersString(filters.toString());
    // The parsed values go into a new object, and the receiver is left unchanged.
    return result;
  }

  public String encodeToString()
    throws IOException
  {
    // The solver string goes last so that its own ';' separators fall into the trailing fields
    // decodeFromString rejoins. The version section comes from BVersion.encodeToString.
    return getPartName() + ';' +
           getVersion().encodeToString() + ';' +
           getVersionRelation().getTag() + ';' +
           getPartTypeSpec().toString() + ';' +
           getSolverFiltersString();
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private Type            resolvedType = null;
  /**
   * Like resolvedType, these are lazy caches, filled by getPartSpec and getSolvers.
   */
  private PartSpec        spec         = null;
  private PatternFilter[] solverFilters = null;

  /**
   * Lexicon keys under this type. toString(Context) passes the part name plus version or exclusion
   * values as their arguments.
   */
  public static final LexiconText NAME_VERSION_TEXT                         = LexiconText.make(BDependency.TYPE, "Dependency.nameVersion");
  public static final LexiconText NAME_VERSION_TEXT_WITH_EXCLUDE            = LexiconText.make(BDependency.TYPE, "Dependency.nameVersion.exclude");
  public static final LexiconText NAME_VERSION_TEXT_WITH_PROFILE            = LexiconText.make(BDependency.TYPE, "Dependency.nameVersion.disabledProfile");
  public static final LexiconText ANY_VERSION_TEXT                          = LexiconText.make(BDependency.TYPE, "Dependency.anyVersion");
  public static final LexiconText ANY_VERSION_TEXT_WITH_EXCLUDE             = LexiconText.make(BDependency.TYPE, "Dependency.anyVersion.exclude");
  public static final LexiconText ANY_VERSION_TEXT_WITH_PROFILE             = LexiconText.make(BDependency.TYPE, "Dependency.anyVersion.disabledProfile");
  public static final LexiconText MIN_VERSION_TEXT                          = LexiconText.make(BDependency.TYPE, "Dependency.minVersion");
  public static final LexiconText MIN_VERSION_TEXT_WITH_EXCLUDE             = LexiconText.make(BDependency.TYPE, "Dependency.minVersion.exclude");
  public static final LexiconText MIN_VERSION_TEXT_WITH_PROFILE             = LexiconText.make(BDependency.TYPE, "Dependency.minVersion.disabledProfile");
  public static final LexiconText MIN_VERSION_EXCLUSIVE_TEXT                = LexiconText.make(BDependency.TYPE, "Dependency.minVersionExclusive");
  public static final LexiconText MIN_VERSION_EXCLUSIVE_TEXT_WITH_EXCLUDE   = LexiconText.make(BDependency.TYPE, "Dependency.minVersionExclusive.exclude");
  public static final LexiconText MIN_VERSION_EXCLUSIVE_TEXT_WITH_PROFILE   = LexiconText.make(BDependency.TYPE, "Dependency.minVersionExclusive.disabledProfile");
  public static final LexiconText MAX_VERSION_TEXT                          = LexiconText.make(BDependency.TYPE, "Dependency.maxVersion");
  public static final LexiconText MAX_VERSION_TEXT_WITH_EXCLUDE             = LexiconText.make(BDependency.TYPE, "Dependency.maxVersion.exclude");
  public static final LexiconText MAX_VERSION_TEXT_WITH_PROFILE             = LexiconText.make(BDependency.TYPE, "Dependency.maxVersion.disabledProfile");
  public static final LexiconText EXACT_VERSION_TEXT                        = LexiconText.make(BDependency.TYPE, "Dependency.exactVersion");
  public static final LexiconText EXACT_VERSION_TEXT_WITH_EXCLUDE           = LexiconText.make(BDependency.TYPE, "Dependency.exactVersion.exclude");
  public static final LexiconText EXACT_VERSION_TEXT_WITH_PROFILE           = LexiconText.make(BDependency.TYPE, "Dependency.exactVersion.disabledProfile");
  public static final LexiconText NOT_EQUAL_VERSION_TEXT                    = LexiconText.make(BDependency.TYPE, "Dependency.notEqualVersion");
  public static final LexiconText MIN_MAX_TEXT                              = LexiconText.make(BDependency.TYPE, "Dependency.minMax");
  public static final LexiconText MIN_NE_TEXT                               = LexiconText.make(BDependency.TYPE, "Dependency.minNe");
  public static final LexiconText MAX_INCLUSIVE_MIN_EXCLUSIVE_TEXT          = LexiconText.make(BDependency.TYPE, "Dependency.maxInclusiveMinExclusive");
  public static final LexiconText MIN_INCLUSIVE_MAX_EXCLUSIVE_TEXT          = LexiconText.make(BDependency.TYPE, "Dependency.minInclusiveMaxExclusive");
  /**
   * Shared sync outcomes. Callers compare against them with ==, which is also what
   * DependencySync.equals reduces to for these objects.
   */
  public static final DependencySync DEP_SYNC_KEEP_FIRST          = new DependencySync("keep first");
  public static final DependencySync DEP_SYNC_KEEP_SECOND         = new DependencySync("keep second");
  public static final DependencySync DEP_SYNC_NO_CHANGE           = new DependencySync("no change");
  public static final DependencySync DEP_SYNC_CONFLICT            = new DependencySync("conflict");
  /**
   * Solver names that solverFiltersString can list. ANY_SOLVER is the property default and matches
   * all solvers.
   */
  public static final String         DEFAULT_SOLVER               = "default";
  public static final String         NO_SOLVERS                   = "";
  public static final String         COMMISSIONING_SOLVER         = "commissioning";
  public static final String         APP_SOLVER                   = "app";
  public static final String         ANY_SOLVER                   = "*";
  /**
   * Context facet names read by toString(Context). The exclusion facet holds a string
   * decodeFromString can parse, and the other holds a profile name.
   */
  public static final String         EXCLUSION_FACET              = "exclusion";
  public static final String         DISABLED_PROFILE_FACET       = "disabledProfile";
  private static final Logger        LOGGER                       = Logger.getLogger("platform.install");

  /**
   * Orders by type spec string, then name, then version, then relation tag. Two module
   * dependencies named "a" and "b" sort "a" first, and equal names sort by version, so in merge
   * the lower-sorting entry becomes dep1 when two entries on the same part meet.
   */
  public static final Comparator<BDependency> COMPARATOR =
   (d1, d2) ->
  {
    int result = d1.getPartTypeSpec().toString().compareTo(d2.getPartTypeSpec().toString());
    if(result == 0)
    {
      result = d1.getPartName().compareTo(d2.getPartName());
      if(result == 0)
      {
        result = d1.getVersion().compareTo(d2.getVersion());
        if(result == 0)
        {
          result = d1.getVersionRelation().getTag().compareTo(d2.getVersionRelation().getTag());
        }
      }
    }
    return result;
  };

}
