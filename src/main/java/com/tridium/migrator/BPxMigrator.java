/*
 * Migrates a px file in two stages. migrate() parses the source XML, resolves each imported module
 * (renaming it through converters or dropping it when it cannot be loaded), and checks every root
 * property element and every widget element it reaches against the type registry and the px
 * converters, renaming or removing unknown ones. It then writes the pruned XML to a stub file and
 * decodes that stub into widgets for re-encoding to the target. updateOrds() later decodes the
 * target again, rewrites ords and format strings against the component that owns the matching
 * BPxView, and re-encodes it. decodeImport must run before any type check, because it fills
 * modules and moduleMap.
 */
package com.tridium.migrator;

import com.tridium.install.installable.DistributionManifest;
import com.tridium.util.CompUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.baja.agent.BPxView;
import javax.baja.converters.BObjectToString;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.file.types.text.BPxFile;
import javax.baja.migration.BFileMigrator;
import javax.baja.migration.BIPxElementConverter;
import javax.baja.migration.ConverterRegistry;
import javax.baja.migration.IOrdConverter;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.registry.TypeInfo;
import javax.baja.security.BPassword;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.ModuleException;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.TypeNotFoundException;
import javax.baja.ui.BValueBinding;
import javax.baja.ui.BWidget;
import javax.baja.ui.px.PxDecoder;
import javax.baja.ui.px.PxEncoder;
import javax.baja.util.BFormat;
import javax.baja.util.Lexicon;
import javax.baja.util.Version;
import javax.baja.xml.XElem;
import javax.baja.xml.XException;

/**
 * Registered Niagara type; one instance keeps per-file state (module list, type cache, removal
 * sets, ord base), so it serves a single source/target pair.
 */
@NiagaraType
public class BPxMigrator
  extends BFileMigrator
{
  public Type getType() { return TYPE; }
  public final static Type TYPE = Sys.loadType(BPxMigrator.class);

  @Override public String[] getMigrateTypes()
  {
    // Reports px as the only file type this migrator handles.
    return new String[] { "px" };
  }

  @Override public void initialize(File src, File tgt, Supplier<BPassword> passwordSupplier, DistributionManifest distManifest)
  {
    super.initialize(src, tgt, passwordSupplier, distManifest);
    // The source release's baja version is kept so that later ord conversion in updateOrds can
    // account for the version the file came from.
    sourceBajaVersion = MigrationUtils.getVersion(distManifest, "baja");

    // Build the decoder
    stubbed = new File(target.getParentFile(), "stub_" + src.getName());
    // A fallback only: migrate deletes the stub in its finally block unless the keepTemp option is
    // set.
    stubbed.deleteOnExit();
  }

  @Override public Optional<String> migrate() throws Exception
  {
    try
    {
      // An empty source has no XML root to parse, so the base class handling is used instead.
      if (source.length() == 0)
      {
        return super.migrate();
      }

      // Parsing and import resolution must come first, because stubPx reads modules and moduleMap
      // when it checks and rewrites types.
      XElem root = initializeDecoder();

      stubPx(root);

      // Reads back the stub that stubPx just wrote, so the order of these two calls matters.
      writePx();

      return Optional.empty();
    }
    catch (Exception e)
    {
      // Any failure becomes an error result naming the source instead of propagating; the finally
      // block still runs.
      return MigrationUtils.errorResult(log, MessageFormat.format(lex.getText("migrate.exceptionFor"), source), e);
    }
    finally
    {
      // The stub is removed unless keepTemp was requested; a failed delete is only logged at FINE
      // level.
      if (!args.hasOption("keepTemp") && !stubbed.delete() && log.isLoggable(Level.FINE))
        log.fine("Could not delete stub file " + stubbed);
    }
  }

  /**
   * Px files can hold ords, so this returns true; updateOrds does the conversion.
   */
  @Override public boolean mayContainOrds() { return true; }

  @Override
  public Optional<String> updateOrds(IOrdConverter converter, boolean setZipped)
  {
    try
    {
      // Nothing was written for an empty source, so there is nothing to convert.
      if (source.length() == 0)
        return Optional.empty();

      // Kept in fields because processOrd and processFormat read them while processComplex
      // recurses.
      ordConverter = converter;
      base = ordConverter.getBase();
      String pathName = target.getAbsolutePath().replace('\\', '/');
      int startIndex = pathName.lastIndexOf('/') + 1;
      // The view name is the file's base name, e.g. a target path ending "/views/Home.px" gives
      // "Home".
      String pxName = pathName.substring(startIndex, pathName.lastIndexOf(".px"));
      BPxView[] pxViews = (BPxView[])CompUtil.getDescendants(base, BPxView.class);
      if (pxViews.length == 0)
      // No px views were found. It can be assumed that the px widgets are in a static PX file, which is not
      // supported and require manual relinking.
        return Optional.empty();

      // Need to get parent of file to know what to use as the base when trying to resolve ords
      pxBase = null;
      // When several views share the name, the last one found supplies the base.
      for (BPxView v : pxViews)
      {
        if (v.getName().equals(pxName))
          pxBase = (BComplex)v.getParent();
      }
      // Without a view named after the file there is no base to resolve ords against, so the file
      // is left as it is.
      if (pxBase == null)
        return Optional.empty();
      // Decodes the already-migrated target, not the source, since migrate has written a decodable
      // widget tree there.
      FilePath fp = new FilePath('/' + pathName);
      BIFile f = BFileSystem.INSTANCE.findFile(fp);
      PxDecoder decoder = new PxDecoder(new BPxFile(f.getStore()));
      BWidget widget = (BWidget)decoder.decodeDocument();
      // Rewrites ords and formats in place on the decoded widget tree before it is written back.
      processComplex(widget);
      BPxView view = new BPxView();
      if (decoder.getMedia() != null)
      {
        view.setMedia(decoder.getMedia().getTypeSpec());
      }
      // Re-encoding overwrites the target while keeping the decoded px properties, layers and
      // media.
      PxEncoder pxEncoder = new PxEncoder(target);
      pxEncoder.encodeDocument(widget, decoder.getPxProperties(), decoder.getPxLayers(), view);
    }
    catch (Exception e)
    {
      return MigrationUtils.errorResult(log, "Error in updateOrds on " + target, e);
    }
    return Optional.empty();
  }

  @Override
  public void addCompletionMessage(List<String> messages)
  {
    // Both sets are TreeSets, so messages come out sorted with duplicates merged, one message per
    // removed module and then per removed type.
    messages.addAll(removedModules.stream()
                                         .map(s -> MessageFormat.format(lex.getText("pxMigrator.removedModule"), source.toPath().getFileName(), s))
                                         .collect(Collectors.toList()));
    messages.addAll(removedTypes.stream()
                                         .map(s -> MessageFormat.format(lex.getText("pxMigrator.removedType"), source.toPath().getFileName(), s))
                                         .collect(Collectors.toList()));
  }

  /**
   * Builds the modules array in import order, loading each module under its chosen name: an
   * existing moduleMap entry first, the plain name when no converter is registered, else the first
   * converter that supplies a different name. A module that fails to load is stripped from the
   * import element and recorded.
   */
  private void decodeImport(XElem root)  throws Exception
  {
    XElem elem = root.elem("import");
    if (elem == null) {
      // A px file without an import element is rejected, since types could not be qualified.
      throw err("Missing <import> element", root);
    }

    XElem[] moduleElems = elem.elems("module");
    ArrayList<String> moduleList = new ArrayList<String>();
    for (XElem moduleElem : moduleElems)
    {
      String moduleName = moduleElem.get("name");
      List<BIPxElementConverter> pxConverters = ConverterRegistry.lookupPxConverters(moduleName);
      try
      {
        String mappedModule = moduleMap.get(moduleName);
        if (mappedModule != null)
        {
          Sys.loadModule(mappedModule);
          moduleList.add(mappedModule);
        }
        else if (pxConverters.isEmpty())
        {
          Sys.loadModule(moduleName);
          moduleList.add(moduleName);
        }
        else
        {
          boolean found = false;
          for (BIPxElementConverter pxConverter : pxConverters)
          {
            // A converter's new name is recorded in moduleMap so stubPx can rewrite the import's
            // name attribute later.
            Optional<String> optModule = pxConverter.newModule(moduleName);
            if (optModule.isPresent())
            {
              mappedModule = optModule.get();
              // A name equal to the old one, ignoring case, is not treated as a rename, so the
              // next converter is tried and the original is loaded if none differs.
              if (!mappedModule.equalsIgnoreCase(moduleName))
              {
                Sys.loadModule(mappedModule);
                moduleList.add(mappedModule);
                moduleMap.put(moduleName, mappedModule);
                found = true;
                break;
              }
            }
          }
          if (!found)
          {
            Sys.loadModule(moduleName);
            moduleList.add(moduleName);
          }
        }
      }
      catch (ModuleException ignored)
      {
        // Can't find the imported module anymore. Remove it from the file.
        elem.removeContent(moduleElem);
        // Recorded for addCompletionMessage and logged at FINE.
        removedModules.add(moduleName);
        log.fine("Removed module from px import: " + moduleName);
      }
    }
    // Replaces any earlier array; checkModules iterates this list.
    modules = new String[moduleList.size()];
    moduleList.toArray(modules);
  }

  /**
   * Resolves a property element's type attribute and returns an empty Optional when it resolved,
   * or the unresolved name so the caller can drop the element. Converters may rename the attribute
   * in place.
   */
  private Optional<String> checkPropertyType(XElem x)
  {
    String typeName = x.get("type");
    TypeInfo type = types.get(typeName);
    if (type != null)
    {
      return Optional.empty();
    }

    // A qualified name such as "mod:Widget" is looked up directly and cached under the bare part
    // "Widget", so later unqualified uses hit the cache.
    if (typeName.contains(":"))
    {
      String[] moduleAndType = typeName.split(":");
      try
      {
        type = Sys.getRegistry().getType(typeName);
        types.put(moduleAndType[1], type);
        return Optional.empty();
      }
      catch (TypeNotFoundException typeNotFoundException)
      {
        for (BIPxElementConverter converter : ConverterRegistry.lookupPxConverters(typeName))
        {
          Optional<String> newTypeSpec = converter.newTypeSpec(typeName);
          if (newTypeSpec.isPresent())
          {
            type = Sys.getRegistry().getType(newTypeSpec.get());
            // The replacement name is derived from the bare type part and written back to the
            // element's type attribute, so the stub refers to the new type.
            String newTypeName = converter.newTypeName(moduleAndType[1]).get();
            types.put(newTypeName, type);
            x.setAttr("type", newTypeName);
            return Optional.empty();
          }
        }
      }
      catch (Exception e)
      {
        // continue on
      }
    }
    else
    {
      // Unqualified names are qualified with each imported module in turn; here an empty result
      // means a match was found.
      Optional<String> moduleCheck = checkModules(typeName);
      if (!moduleCheck.isPresent())
      {
        return moduleCheck;
      }
    }

    // At this point no matching type was found. Try and find a converter for this typeName
    for (BIPxElementConverter converter : ConverterRegistry.lookupPxConverters(typeName))
    {
      for (String convertTypeSpecs : converter.getConvertTypeSpecs())
      {
        // Suffix match, e.g. a convertible spec "mod:Widget" matches the bare name "Widget".
        if (convertTypeSpecs.endsWith(typeName))
        {
          Optional<String> optTypeSpec = converter.newTypeSpec(typeName);
          if (optTypeSpec.isPresent())
          {
            String newTypeSpec = optTypeSpec.get();
            type = Sys.getRegistry().getType(newTypeSpec);
            String newTypeName = converter.newTypeName(typeName).get();
            types.put(newTypeName, type);
            x.setAttr("type", newTypeName);
            return Optional.empty();
          }
        }
      }
    }
    // Unresolved: the caller removes the element and records this name.
    return Optional.of(typeName);
  }

  /**
   * Same resolution as checkPropertyType, but for a widget element whose tag name is the
   * unqualified type; a converter renames the tag itself.
   */
  private Optional<String> checkType(XElem x)
  {
    String typeName = x.name();
    TypeInfo type = types.get(typeName);
    if (type != null)
    {
      return Optional.empty();
    }
    Optional<String> moduleCheck = checkModules(typeName);
    if (!moduleCheck.isPresent())
    {
      return moduleCheck;
    }

    // At this point no matching type was found. Try and find a converter for this typeName
    for (BIPxElementConverter converter : ConverterRegistry.lookupPxConverters(typeName))
    {
      for (String convertTypeSpecs : converter.getConvertTypeSpecs())
      {
        if (convertTypeSpecs.endsWith(typeName))
        {
          Optional<String> optTypeSpec = converter.newTypeSpec(typeName);
          if (optTypeSpec.isPresent())
          {
            String newTypeSpec = optTypeSpec.get();
            type = Sys.getRegistry().getType(newTypeSpec);
            String newTypeName = converter.newTypeName(typeName).get();
            types.put(newTypeName, type);
            x.setName(newTypeName);
            return Optional.empty();
          }
        }
      }
    }
    return Optional.of(typeName);
  }

  /**
   * Tries each imported module as a qualifier in import order and caches the first type the
   * registry knows. On a miss, moduleMap is consulted first by the bare name, then by the
   * qualified name, and a hit is used as a full type spec. With no modules the name is returned as
   * unresolved.
   */
  private Optional<String> checkModules(String typeName)
  {
    for (String module : modules)
    {
      String moduleAndTypeName = module + ':' + typeName;
      try
      {
        TypeInfo type = Sys.getRegistry().getType(moduleAndTypeName);
        types.put(typeName, type);
        return Optional.empty();
      }
      catch (TypeNotFoundException typeNotFoundException)
      {
        String mappedTypeName = moduleMap.get(typeName);
        if (mappedTypeName == null)
        {
          mappedTypeName = moduleMap.get(moduleAndTypeName);
        }
        if (mappedTypeName != null)
        {
          TypeInfo type = Sys.getRegistry().getType(mappedTypeName);
          types.put(typeName, type);
          return Optional.empty();
        }
      }
      catch (Exception e)
      {
        // continue on
      }
    }
    return Optional.of(typeName);
  }

  private XElem initializeDecoder() throws Exception
  {
    // Turns an OS path into a FilePath with a leading slash, e.g. "C:\px\Home.px" becomes
    // "/C:/px/Home.px".
    String srcPathStr = source.getAbsolutePath().replace('\\', '/');
    FilePath srcPath = new FilePath('/' + srcPathStr);
    BIFile src= BFileSystem.INSTANCE.findFile(srcPath);
    PxDecoder decoder = new PxDecoder(new BPxFile(src.getStore()));
    // Only parses XML here; building widgets would fail on types that no longer exist, so decoding
    // waits until the stub is pruned.
    XElem root = decoder.parse();
    // Only a px root at version "1.0" is accepted; anything else aborts migration through
    // migrate's error result.
    if (!"px".equals(root.name())) {
      throw err("Root element must be \"px\"", root);
    }
    String ver = root.get("version");
    if(!"1.0".equals(ver)) {
      throw err("Only version 1.0 is supported", root);
    }

    // Fills modules and moduleMap before stubPx runs any type check.
    decodeImport(root);
    return root;
  }

  private void stubPx(XElem root) throws Exception
  {
    // perform module mapping, if necessary
    if (!moduleMap.isEmpty())
    {
      XElem moduleImport = root.elem("import");
      if (moduleImport != null)
      {
        // Import names are rewritten to the mapped module names so the stub loads the new modules.
        for (XElem singleImport : moduleImport.elems())
        {
          String moduleName = singleImport.get("name");
          String updatedName = moduleMap.get(moduleName);
          if (updatedName != null)
            singleImport.setAttr("name", updatedName);
        }
      }
    }

    // check the types of root's properties
    XElem properties = root.elem("properties");
    // The properties section is optional; each element whose type cannot be resolved is removed
    // and its type recorded.
    if (properties != null)
    {
      XElem[] propertyElements = properties.elems();
      for (XElem property : propertyElements)
      {
        Optional<String> missingType = checkPropertyType(property);
        if (missingType.isPresent())
        {
          // Falls back to the element name when no name attribute exists, for the log message
          // only.
          String name = property.get("name", property.name());
          log.info(MessageFormat.format(lex.getText("pxMigrator.removedWidget"), name, property.name()));

          properties.removeContent(property);
          removedTypes.add(missingType.get());
        }
      }
    }

    // check for existence of child widget
    XElem content = root.elem("content");
    // The content section must hold exactly one element, the root widget; otherwise migration
    // fails.
    if (content == null)
    {
      throw err(lex.getText("pxMigrator.missingContent"), root);
    }

    XElem[] subElems = content.elems();
    if (subElems.length != 1)
    {
      throw err(lex.getText("pxMigrator.notOneChild"), content);
    }

    XElem widgetElem = subElems[0];
    // check recursively for any missing widget types
    LinkedList<XElem> todo = new LinkedList<XElem>();
    todo.add(widgetElem);
    while(!todo.isEmpty())
    {
      XElem elem = todo.removeFirst();
      XElem[] kids = elem.elems();
      for (XElem kid : kids) {
        // Renamed before the type check, so the lookup sees the new name.
        if ("LinkSheet".equals(kid.name()))
        {
          kid.setName("RelationSheet");
        }

        Optional<String> missingType = checkType(kid);
        if (missingType.isPresent())
        {
          String name = kid.get("name", kid.name());
          log.info(MessageFormat.format(lex.getText("pxMigrator.removedWidget"), name, kid.name()));
          elem.removeContent(kid);
          removedTypes.add(missingType.get());
          // we do not want to decode children
          // of the missing widget because they
          // may contain widgets with Type
          // specs that do not exist
        }
        else {
          todo.add(kid);
        }
      }
    }

    // write stubbed file
    root.write(stubbed);
  }

  /**
   * Decodes the pruned stub into real widgets, which works now that unknown types are gone, then
   * encodes them into the target.
   */
  private void writePx() throws Exception
  {
    String stubPathStr = stubbed.getAbsolutePath().replace('\\', '/');
    FilePath stubPath = new FilePath('/' + stubPathStr);
    BIFile stub= BFileSystem.INSTANCE.findFile(stubPath);

    PxDecoder decoder = new PxDecoder(new BPxFile(stub.getStore()));
    BWidget rootWidget = (BWidget) decoder.decodeDocument();
    BPxView view = new BPxView();
    if (decoder.getMedia() != null)
    {
      // Media type read from the stub is carried to the view so the encoded file keeps it.
      view.setMedia(decoder.getMedia().getTypeSpec());
    }

    PxEncoder pxEncoder = new PxEncoder(target);
    // This keeps the px properties and layers read from the stub.
    pxEncoder.encodeDocument(rootWidget, decoder.getPxProperties(), decoder.getPxLayers(), view);
  }

  XException err(String msg, XElem elem, Throwable cause)
  {
    return new XException(msg, elem, cause);
  }

  private XException err(String msg, XElem elem)
  {
    return new XException(msg, elem);
  }

  void warning(String msg, XElem elem)
  {
    String line = "";
    if (elem != null) line = " [line " + elem.line() + ']';
    log.warning("WARNING: " + msg + line);
  }

  /**
   * Depth-first walk over a component's properties. Ords and formats are converted in place and
   * not descended into, and other complex values are recursed.
   */
  private void processComplex(BComplex parent)
  {
    SlotCursor<Property> sc = parent.getProperties();
    while (sc.next())
    {
      BValue v = sc.get();
      if (v instanceof BOrd)
      {
        processOrd((BOrd)v, parent, sc.property());
        continue;
      }
      else if (v instanceof BFormat)
      {
        processFormat((BFormat)v, parent, sc.property());
        continue;
      }
      if (v.isComplex())
      {
        processComplex((BComplex)v);
      }
    }
  }

  private void processOrd(BOrd ord, BComplex parent, Property p)
  {
    // Null ords are left untouched and not reported.
    if (ord.isNull()) return;

    // Converted relative to pxBase, the owner of the matching view.
    BOrd newOrd = ordConverter.convertOrd(ord, pxBase, p, sourceBajaVersion, log);

    // If its the same ord then nothing further to do
    if (newOrd == ord) return;

    String name = MigReportUtil.getReportName(parent, p);
    // A null result keeps the original ord and only logs that manual work may be needed.
    if (newOrd.isNull())
    {
      log.info("Unable to resolve ord: " + ord + " in " + name + "; manual update may be required");
    }
    else
    {
      log.info("Modified ord at " + name + "\n\tfrom:" + ord + "\n\tto:" + newOrd);
      // Set the ord to the converted value
      parent.set(p, newOrd, null);
    }
  }

  /**
   * Two passes over a format string. First, type specs in decodeFromString text are replaced
   * through converters. Second, reflect calls that no longer evaluate are rebuilt as ords,
   * converted, and their last path segment substituted. The property is written once if either
   * pass changed something.
   */
  private void processFormat(BFormat fmt, BComplex parent, Property p)
  {
    String fs = fmt.getFormat();
    boolean changed = false;

    // first check for "decodeFromString(xxx:xxx:xxx)" plaintext in format string (may be inside reflect call <..> )
    int ndx = fs.indexOf(DFS);
    if (ndx >= 0)
    {
      ndx += DFS.length();
      // get the typeSpec text (module:type, up to the following ':')
      String tspec = fs.substring(ndx, fs.indexOf(':', fs.indexOf(':', ndx)+1));
      List<BIPxElementConverter> cnvList = ConverterRegistry.lookupPxConverters(tspec);
      if (!cnvList.isEmpty())
      {
        for (BIPxElementConverter cnv : cnvList)
        {
          // Every converter for the spec is applied in turn, so a later converter sees the format
          // already rewritten by an earlier one.
          String newTspec = cnv.newTypeSpec(tspec).get();
          if (!newTspec.equals(tspec))
          {
            // Get the modified format
            String newFs = fs.replace(tspec, newTspec);
            // The first and last characters are stripped for the log only; the stored format keeps
            // them.
            log.info("Modified format\n\tfrom:" + fs.substring(1, fs.length()-1) + "\n\tto:" + newFs.substring(1, newFs.length()-1));
            changed = true;
            fs = newFs;
            fmt = BFormat.make(fs);
          }
        }
      }
    }

    // next, if there is a reflect call embedded, update it with the new ord if possible
    Object[] objs;
    String name = MigReportUtil.getReportName(parent, p);
    try
    {
      objs = fmt.parse();
    }
    catch (Throwable e)
    {
      // An unparseable format is reported and the property is left as it is.
      log.info("Could not resolve format: " + fmt + " in " + name + "; manual update may be required");
      return;
    }

    for (Object o : objs)
    {
      if (o instanceof BFormat.ReflectCall)
      {
        BFormat.ReflectCall reflect = (BFormat.ReflectCall)o;
        // Format likely shared among multiple objects so we have to use the parent to get the base ord
        // TODO: are there additional parent ancestors types that might also be used?
        // - if so these would have to be handled in a special manner here since those parent types do not
        //   keep their BOrd references "available" like a BValueBinding
        BComplex refObj = parent;
        // A BObjectToString converter is skipped over so its owning binding supplies the base ord.
        if (refObj instanceof BObjectToString)
          refObj = refObj.getParent();
        // Only a value binding carries the base ord a reflect call is relative to; any other owner
        // skips this call.
        if (!(refObj instanceof BValueBinding))
          continue;

        BValueBinding vb = (BValueBinding)refObj;
        BOrd baseOrd = vb.getOrd();
        if (baseOrd.isNull())
          continue;

        String bOrdOrigS = baseOrd.toString();
        String bOrds = bOrdOrigS;

        //resolve the base ord against the appropriate base object/item (e.g. if it was a "station:|xxx"
        // then it should resolve against "station"
        // otherwise resolve it against pxBase (the object within the station at which the px file is being migrated
        if (bOrds.startsWith("station:|"))
        {
          // Drops the 9-character "station:|" prefix, e.g. "station:|slot:/A/B" becomes
          // "slot:/A/B".
          bOrds = bOrds.substring(9);
          baseOrd = BOrd.make(bOrds);
        }
        BComplex ordBase = pxBase;
        if (bOrds.startsWith("slot:/"))
        {
          // A root-anchored slot path becomes relative, e.g. "slot:/A/B" becomes "slot:A/B", and
          // is resolved against the converter's base instead of pxBase.
          bOrds = SLOT_ROOT_PATTERN.matcher(bOrds).replaceAll("slot:");
          baseOrd = BOrd.make(bOrds);
          ordBase = base;
        }
        BObject bo = null;
        try
        {
          if (log.isLoggable(Level.FINEST)) log.finest("\nattempting to resolve ord '" + baseOrd + "' against base object: " + ordBase.getName());
          bo = baseOrd.resolve(ordBase).get();
        }
        catch (Exception e) { log.info("Unable to resolve ord '" + baseOrd + "' while processing BFormat: " + e + "\n  parent=" + MigReportUtil.getReportName(parent, p) + "; manual update may be required");}
        // Unresolved bases (null) and non-complex targets cannot host a reflect evaluation, so the
        // call is skipped.
        if (!(bo instanceof BComplex)) continue;
        BComplex baseObj = (BComplex)bo;
        try
        {
          reflect.eval(baseObj, null, null);

          // A call that still evaluates is left unchanged; only failed evaluations go on to
          // conversion.
          if (!reflect.getEvalFailed())
            continue;
        }
        catch (Throwable e)
        {
          MigrationUtils.logInfo("pxMigrator.formatEval.fail", e, baseObj, MigReportUtil.getReportName(parent, p));
        }

        String origRfl = reflect.toString();
        // The original base ord text, prefix included, plus the reflect text forms one ord, e.g.
        // base "slot:/A" and call text "R" give "slot:/A/R".
        BOrd ord = BOrd.make(bOrdOrigS + '/' + origRfl);
        BOrd newOrd = ordConverter.convertOrd(ord, pxBase, p, sourceBajaVersion, log);
        if (newOrd.isNull())
        {
          log.info("Could not resolve format: " + ord + " in " + name + "; manual update may be required");
        }
        else
        {
          String newOrdS = newOrd.toString();
          // Only the last path segment of the converted ord replaces the old call text in the
          // format.
          String newRfl = newOrdS.substring(newOrdS.lastIndexOf('/') + 1);
          fs = fs.replace(origRfl, newRfl);
          log.info("Modified format at " + name + "\n\tfrom:" + origRfl + "\n\tto:" + newRfl);
          changed = true;
        }
      }
    }
    if (changed)
    {
      // Written once after both passes, so several replacements cost one property update.
      parent.set(p, BFormat.make(fs));
      // if there are plaintext references to decodeFromString(xxx:xxx:xxx) then
      //   check for typeSpec converters, as with other SlotPaths
      //   if there is, update format to include these changes
      // else
      //   if there are Reflect calls (bajaScript) then update paths accordingly
    }
  }

  private final static String DFS = "decodeFromString(";
  /**
   * LITERAL so the slash and colon are matched as plain text.
   */
  private static final Pattern SLOT_ROOT_PATTERN = Pattern.compile("slot:/", Pattern.LITERAL);
  private static final Lexicon lex = Lexicon.make("migrator");

  public final Logger log = Logger.getLogger("migration.px");
  /**
   * Owner of the BPxView named after the file; reset on each updateOrds call and used as the ord
   * base.
   */
  private  BComplex pxBase;
  /**
   * Loaded module names in import order; set by decodeImport and required by checkModules.
   */
  private String[] modules;
  /**
   * Cache of resolved types keyed by bare, qualified or converted names, shared by every type
   * check for the file.
   */
  private final Map<String, TypeInfo> types = new HashMap<String, TypeInfo>();
  /**
   * Old module name to loaded replacement, filled in decodeImport and applied to the import
   * element in stubPx.
   */
  private final Map<String, String> moduleMap = new HashMap<String, String>();
  /**
   * Pruned intermediate px file written by stubPx and decoded by writePx.
   */
  protected File stubbed;
  /**
   * Sorted, de-duplicated names reported by addCompletionMessage.
   */
  private final TreeSet<String> removedModules = new TreeSet<String>();
  private TreeSet<String> removedTypes = new TreeSet<String>();
  private Version sourceBajaVersion;
  private IOrdConverter ordConverter;
  private BComponent base;
}
