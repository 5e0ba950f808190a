/*
 * Rewrites ords found in migrated bog content so that they still resolve after the component tree
 * has been converted. The constructor indexes the base and all of its descendants by handle.
 * convertOrd splits an ord into its pipe-separated parts, passes each part to convertOrdString,
 * and rebuilds the ord only if some part changed. Handle and slot paths are walked through the
 * tree. Where a slot is missing, the converters registered for the owning type or module rewrite
 * the ord through fixOrd, and findObj applies the same walk to an absolute ord base that a
 * converter supplies.
 */
package com.tridium.migrator;

import com.tridium.bql.FunctionQuery;
import com.tridium.util.CompUtil;

import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.bql.BqlQuery;
import javax.baja.migration.BIBogElementConverter;
import javax.baja.migration.ConverterRegistry;
import javax.baja.migration.IOrdConverter;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Type;
import javax.baja.util.Version;

////////////////////////////////////////////////////////////////
// MigratorOrdConverter
////////////////////////////////////////////////////////////////

public class MigratorOrdConverter implements IOrdConverter, MigConst
{
  public MigratorOrdConverter(BComponent base)
  {
    this.base = base;
    map.put(base.getHandle(), base);

    // The map must hold every descendant, not just the base, so that any "h:" ord below the base
    // can be resolved by getByHandle.
    BComponent[] cA = (BComponent[]) CompUtil.getDescendants(base, BComponent.class);
    for (BComponent c: cA)
      map.put(c.getHandle(), c);
  }

  @Override
  public BComponent getBase()
  {
    return base;
  }

  @Override
  public BOrd convertOrd(BOrd ord, BComplex relBase, Property prop, Version sourceVersion, Logger log)
  {
    // Any converter for the relative base's type can veto conversion; one false from resolvableOrd
    // leaves the whole ord untouched.
    List<BIBogElementConverter> cnvList = getConverterList(relBase.getType());
    if (!cnvList.isEmpty())
      for (BIBogElementConverter cnv : cnvList)
        if (!cnv.resolvableOrd(relBase, prop))
          return ord;

    String   ordS  = ord.toString(null);
    // For example "local:|station:|slot:/a/b" yields three parts, and each one is converted on its
    // own.
    String[] ordSa = ordS.split("\\|");
    boolean  changed = false;

    for (int i=0; i<ordSa.length; ++i)
    {
      ordS = ordSa[i];

      // A part that names a remote host stops processing and returns the original ord whole; only
      // non-localhost targets are logged.
      if (ordS.startsWith("ip:") || ordS.startsWith("http:") || ordS.startsWith("https:"))
      {
        if (log != null && !ordS.contains("localhost"))
          if (log.isLoggable(Level.FINE))
            log.fine("Ord to remote host - "+ordS);
        return ord;
      }
      String newOrdS = convertOrdString(ordS, relBase, prop, sourceVersion, log);

      // A null from convertOrdString means a slot could not be found and no converter could fix
      // it, so the whole ord becomes BOrd.NULL.
      if (newOrdS == null) return BOrd.NULL;
      if (!newOrdS.equals(ordS))
      {
        changed = true;
        ordSa[i] = newOrdS;
      }
    }
    // When no part changed, the original instance is returned and no new ord is built.
    if (!changed) return ord;

    StringBuilder sb = new StringBuilder();
    for (int i=0; i<ordSa.length; ++i)
    {
      if (i > 0) sb.append("|");
      sb.append(ordSa[i]);
    }
    ordS = sb.toString();

    return BOrd.make(ordS);
  }

  private BComponent getByHandle(Object handle)
  {
    return map.get(handle);
  }

  /**
   * Returns the part unchanged, a rewritten string, or null when a slot path cannot be found and
   * no converter applies. Slot and handle paths are only checked against the tree; when every slot
   * resolves, the input is returned as given.
   */
  private String convertOrdString(String ordS, BComplex relBase,
                                       Property prop, Version sourceVersion,
                                       Logger log)
  {
    BComplex c = null;
    String[] slotA;
    if (ordS.startsWith("h:"))
    {
      // For "h:2a/x/y" the slash is at index 4, so the handle is "2a" and the slots are "x" and
      // "y". A part with no slash gives -1 and is returned as is.
      int ndx = ordS.indexOf("/");
      if (ndx < 2)   // error
        return ordS;

      slotA = ordS.substring(ndx+1).split("/");
      c = getByHandle(ordS.substring(2, ndx));
      if (c == null || slotA.length == 0)
        return ordS;
    }
    else if (ordS.startsWith("slot:/"))
    {
      // An absolute slot path is resolved from the converter's base component.
      slotA = ordS.substring(ordS.indexOf("slot:/")+6).split("/");
      c = base;
    }
    else if (ordS.startsWith("slot:"))
    {
      if (ordS.length() == 5) return ordS;
      slotA = ordS.substring(5).split("/");

      List<BIBogElementConverter> cnvList = getConverterList(relBase.getType());
      if (!cnvList.isEmpty())
      {
        // Converters are tried from last to first, and the first non-null ord base that findObj
        // resolves becomes the start of the relative path; otherwise the walk starts at relBase.
        ListIterator<BIBogElementConverter> it = cnvList.listIterator(cnvList.size());
        while (it.hasPrevious() && c == null)
        {
          BIBogElementConverter cnv = it.previous();
          BOrd absOrd = cnv.getOrdBase(relBase, prop);
          if (!absOrd.isNull())
            c = findObj(absOrd);
        }
      }
      if (c == null)
        c = relBase;
    }
    else if (ordS.startsWith("bql:"))
    {
      BqlQuery bql = BqlQuery.make(ordS.substring(4));

      // Only function queries have their type spec rewritten, using the last converter registered
      // for that spec.
      if ((Object)bql instanceof FunctionQuery)
      {
        String tspec = ((FunctionQuery)(Object)bql).spec.getTypeSpecString();
        List<BIBogElementConverter> cnvList = ConverterRegistry.lookupConverters(tspec);
        if (!cnvList.isEmpty() )
        {
          BIBogElementConverter cnv = cnvList.get(cnvList.size()-1);
          String newTypeSpec = cnv.newTypeSpec(tspec);
          if (!tspec.equals(newTypeSpec))
            ordS = ordS.replace(tspec, newTypeSpec);
        }
      }
      return ordS;
    }
    else if (ordS.startsWith("file:"))
    {
      int    major = sourceVersion.major();
      String newOrdS = ordS;

      // For a source at major version 3, a protected "file:^" ord becomes "file:^^"; for 4.x below
      // 4.10, for example 4.9 "file:$abc" becomes "file:^^abc".
      if (major == 3)
      {
        if (MigrationUtils.isProtected(ordS.substring(6), sourceVersion))
        {
          newOrdS = ordS.replaceFirst("file:\\^", "file:^^");
          if (!newOrdS.equals(ordS) && log != null)
            log.info("Convert ord in "+MigReportUtil.getReportName(relBase, prop)+
                     " sourceVersion: "+sourceVersion+" to "+ newOrdS);
        }
      }
      else if (major == 4 && sourceVersion.minor() < 10)  // before 4.10, "file:$" ords are rewritten to "file:^^"
        {
          newOrdS = ordS.replaceFirst("file:\\$", "file:^^");
          if (!newOrdS.equals(ordS) && log != null)
            log.info("Convert ord in "+MigReportUtil.getReportName(relBase, prop)+
                     " sourceVersion: "+sourceVersion+" to "+ newOrdS);
        }
      return newOrdS;
    }
    else
      return ordS;

    // A ".." entry climbs to the parent. If there is no parent, the part is left as is and a
    // warning is logged.
    for (String sltName : slotA)
    {
      if (sltName.equals(".."))
      {
        if (c.getParent() == null)
        {
          if (log != null) log.warning(ordS+" was not processed. Left as is");
          return ordS;
        }
        c = c.getParent();
        continue;
      }

      Slot s = c.getSlot(sltName);
      if (s == null)
      {
        // Each converter for the current type or module is applied in turn to the full part, and
        // each one receives the previous converter's output.
        BOrd newOrd = null;
        List<BIBogElementConverter> cnvList = getConverterList(c.getType());
        if (!cnvList.isEmpty())
        {
          newOrd = BOrd.make(ordS);
          for (BIBogElementConverter cnv : cnvList)
            newOrd = cnv.fixOrd(newOrd);
        }

        if (newOrd != null)
          return newOrd.toString(null);
        return null;
      }

      // The walk cannot descend through actions, topics or simple values, so the part is kept as
      // is.
      if (!s.isProperty())
        return ordS;

      BValue v = c.get(sltName);

      if (!v.isComplex())
        return ordS;

      c = v.asComplex();
    }
    return ordS;
  }

  /**
   * Walks an absolute "slot:/" ord from base and returns the deepest complex reached. It returns
   * null when the ord has no slot path. A missing slot restarts the search on the ord as fixed by
   * the converters.
   */
  private BComplex findObj(BOrd absOrd)
  {
    String ordS = absOrd.toString(null);
    if (!ordS.contains("slot:/")) return null;

    String[] slotA =
      ordS.substring(ordS.indexOf("slot:/") + 6).split("/");
    BComplex c = base;

    for (String sltName : slotA)
    {
      Slot s = c.getSlot(sltName);

      if (s == null)
      {
        List<BIBogElementConverter> cnvList = getConverterList(c.getType());
        BOrd newOrd = null;
        if (!cnvList.isEmpty())
        {
          newOrd = absOrd;
          for (BIBogElementConverter cnv : cnvList)
            newOrd = cnv.fixOrd(newOrd);
        }

        if (newOrd != null)
          return findObj(newOrd);
        return null;
      }

      if (!s.isProperty())
        break;

      BValue v = c.get(sltName);
      if (!v.isComplex())
        break;

      c = v.asComplex();
    }
    return c;
  }

  /**
   * Converters registered for the exact "module:TypeName" take precedence; the module name alone
   * is the fallback.
   */
  private List<BIBogElementConverter> getConverterList(Type t)
  {
    List<BIBogElementConverter> cnvList = ConverterRegistry.lookupConverters(t.getModule().getModuleName()+":"+t.getTypeName());
    if (cnvList.isEmpty())
      cnvList = ConverterRegistry.lookupConverters(t.getModule().getModuleName());
    return cnvList;
  }

  BComponent base;
  /**
   * Handle to component, filled once in the constructor.
   */
  HashMap<Object, BComponent> map = new HashMap<>();
}
