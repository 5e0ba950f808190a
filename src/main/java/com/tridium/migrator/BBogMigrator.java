/*
 * Migrates one bog file, an XML document of components, in stages. First it checks that a station
 * is not migrated without a distribution manifest. It then collects module abbreviations from "m"
 * attributes and rewrites the XML through registered element converters into a stub file. Finally
 * it decodes the stub into components, runs component converters on them and encodes the result to
 * the target. The module map, the removed-type and removed-module sets and the zip flag are shared
 * state filled in early stages and read by later ones. A separate later pass, updateOrds, rewrites
 * ords and links in an already migrated tree and encodes it again.
 */
package com.tridium.migrator;

import com.tridium.install.installable.DistributionManifest;
import com.tridium.migrator.baja.BServiceContainerConverter;
import com.tridium.nre.security.EncryptionKeySource;
import com.tridium.nre.security.io.BogPasswordObjectEncoder;
import com.tridium.security.AxPasswordUtil;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeSet;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.baja.file.BIFile;
import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.migration.BFileMigrator;
import javax.baja.migration.BIBogElementConverter;
import javax.baja.migration.ConverterRegistry;
import javax.baja.migration.IOrdConverter;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BAes256PasswordEncoder;
import javax.baja.security.BAliasedAes256PasswordEncoder;
import javax.baja.security.BPassword;
import javax.baja.security.BPermissions;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BLink;
import javax.baja.sys.BStation;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;
import javax.baja.util.Version;
import javax.baja.xml.XElem;

/**
 * BBogMigrator migrates bog files.
 */
@NiagaraType
public class BBogMigrator extends BFileMigrator
{
  public Type getType() 
  { 
    return TYPE; 
  }
  public static final Type TYPE = Sys.loadType(BBogMigrator.class);

  public String[] getMigrateTypes() 
  { 
    return new String[] { "bog" }; 
  }

  /**
   * Must run before migrate. It keeps the source baja version for ord conversion and the
   * passphrase supplier for encrypted passwords. It also fixes the stub path as "stub_" plus the
   * source name, next to the target; for example a target of out/config.bog gets
   * out/stub_config.bog.
   */
  public void initialize(File src, File tgt, 
                            Supplier<BPassword> passPhraseSupplier, 
                            DistributionManifest distManifest)
  {
    super.initialize(src, tgt, passPhraseSupplier, distManifest);
    this.sourceBajaVersion = MigrationUtils.getVersion(distManifest, "baja");
    this.passPhraseSupplier = passPhraseSupplier;
    this.stubbed = new File(target.getParentFile(), "stub_" + src.getName());
    // This is a fallback; migrate also deletes the stub in its finally block unless the keepTemp
    // option is given.
    this.stubbed.deleteOnExit();
  }

  /**
   * Each of the first three stages parses the source again from disk. Their order matters: stubBog
   * needs the module map that mapModules builds. Failures become an error result rather than an
   * exception.
   */
  public Optional<String> migrate() throws Exception
  {
    log.fine("Migrating " + source.getAbsolutePath() + "...");
    try
    {
      // A zero-length source has no XML to parse, so the superclass handles it unchanged.
      if (source.length() == 0)
      {
        return super.migrate();
      }

      validateBog();
      mapModules();
      stubBog();
      Optional<String> result = migrateBog();
      log.fine("Migration complete for " + source.getAbsolutePath());
      return result;
    }
    catch (OutOfMemoryError e)
    {
      // After the error is reported, control falls through to the empty result at the end of the
      // method.
      MigrationUtils.outOfMemoryError(log);
    }
    catch (Throwable e)
    {
      return MigrationUtils.errorResult(log, "Error migrating " + source + " to " + target, e);
    }
    finally
    {
      // The keepTemp option leaves the stub file on disk for inspection.
      if (!args.hasOption("keepTemp"))
      {
        if (!stubbed.delete() && log.isLoggable(Level.FINE)) 
        {
          log.fine("Could not delete stub file " + stubbed);
        }
      }
    }

    return Optional.empty();
  }

  /**
   * Each removed module and removed type becomes one localized message naming the source file, in
   * sorted order. The converter messages are static and shared by all instances. Clearing them
   * means they are reported once, by whichever migrator calls this first.
   */
  public void addCompletionMessage(List<String> messages)
  {
    messages.addAll(removedModules.stream().map(s -> MessageFormat.format(
                        lex.getText("bogMigrator.removedModule"), source.toPath().getFileName(), s)).collect(Collectors.toList()));
    messages.addAll(removedTypes.stream().map(s -> MessageFormat.format(
                        lex.getText("bogMigrator.removedType"), source.toPath().getFileName(), s)).collect(Collectors.toList()));
    messages.addAll(converterMessages);
    converterMessages.clear();
  }

  BIFile getMigrationTemplate()
  {
    return this.migrationTemplate;
  }
  void setMigrationTemplate(BIFile migrationTemplate)
  {
    this.migrationTemplate = migrationTemplate;
  }

  public String getMappedModuleName(String abbrev)
  {
    return modules.get(abbrev);
  }

  /**
   * Overwrites any name already stored for the abbreviation.
   */
  public void updateModuleMap(String abbrev, String moduleName)
  {
    modules.put(abbrev, moduleName);
  }

  /**
   * Duplicate message texts collapse in the sorted set and are reported once.
   */
  public static void addConverterMessage(String message)
  {
    converterMessages.add(message);
  }

  /**
   * The check only runs when there is no manifest. It looks only at direct children of the root
   * element, for a type attribute equal to "b:Station", and throws with localized text if it finds
   * one.
   */
  private void validateBog() throws Exception
  {
    log.fine("Validating bogfile");
    // throw an exception if the manifest doesn't exist AND a Station is being migrated
    if (distManifest == null)
    {
      ValueDocDecoder decoder = new ValueDocDecoder(source);
      decoder.setLog(log);
      XElem root = ((ValueDocDecoder.BogElement) decoder.parse()).getXmlElement();

      for (XElem kid : root.elems())
      {
        if ("b:Station".equals(kid.get("t", "")))
        {
          throw new IllegalArgumentException(lex.getText("bogMigrator.cannotMigrateStationWithoutDist"));
        }
      }
    }
  }

  /**
   * Walks every element breadth-first and passes each "m" attribute to mapModule. If an
   * abbreviation appears more than once, the last one seen wins.
   */
  private void mapModules() throws Exception
  {
    log.fine("BEGIN mapModules() in BogMigrator");
    ValueDocDecoder decoder = new ValueDocDecoder(source);
    decoder.setLog(log);
    XElem bog = ((ValueDocDecoder.BogElement) decoder.parse()).getXmlElement();

    LinkedList<XElem> todo = new LinkedList<>();
    todo.add(bog);

    while (!todo.isEmpty())
    {
      XElem elem = todo.removeFirst();
      mapModule(elem.get("m", null));

      XElem[] children = elem.elems();
      Collections.addAll(todo, children);
    }
    log.fine("END mapModules() in BogMigrator");
  }

  /**
   * Expects "abbrev=name" and splits at the first '='. Both sides are trimmed, so " b = baja "
   * maps "b" to "baja". A value without '=' is ignored.
   */
  private void mapModule(String moduleStr) throws Exception
  {
    if (moduleStr == null)
    {
      return;
    }

    if (log.isLoggable(Level.FINER))
    {
      log.finer("mapModule(" + moduleStr + ')');
    }

    int equals = moduleStr.indexOf('=');
    if (equals < 0)
    {
      return;
    }

    String key = moduleStr.substring(0, equals).trim();
    String name = moduleStr.substring(equals + 1).trim();
    if (log.isLoggable(Level.FINEST))
    {
      log.finest("putting {" + key + ',' + name + "} to module map...");
    }

    modules.put(key, name);
    return;
  }

  /**
   * Runs two breadth-first passes over the parsed tree, then writes the result to the stub file.
   */
  private void stubBog() throws Exception
  {
    log.fine("BEGIN stubBog() in BogMigrator");
    MigrationUtils.safeCreateDirectory(stubbed.getParentFile());

    ValueDocDecoder decoder = new ValueDocDecoder(source);
    decoder.setLog(log);
    // Recorded so that encodeBog writes the target with the same compression as the source.
    this.zipped = decoder.isZipped();
    XElem bogRoot = ((ValueDocDecoder.BogElement) decoder.parse()).getXmlElement();

    LinkedList<XElem> todo = new LinkedList<>();
    todo.add(bogRoot);

    while (!todo.isEmpty())
    {
      XElem elem = todo.removeFirst();
      XElem[] children = elem.elems();
      for (int i = 0; i < children.length; i++)
      {
        if (log.isLoggable(Level.FINEST))
        {
          log.finest("stubbing " + children[i]);
        }

        // Every call gets its own deep copy of the whole tree as context. Converters therefore see
        // the full document without their changes to it reaching the stub.
        boolean removed = stubChildOfElem(elem, i, children[i], bogRoot.deepcopy());
        // A removed child has been replaced by a placeholder, so its subtree is not visited.
        if (!removed)
        {
          todo.add(children[i]);
        }
      }
    }

    // The second pass strips every element whose type is "null". That covers the placeholders from
    // nullElem and any such element already in the source. Only elements not named "removed" are
    // logged.
    todo = new LinkedList<>();
    todo.add(bogRoot);

    while (!todo.isEmpty())
    {
      XElem elem = todo.removeFirst();
      XElem[] children = elem.elems();
      for (XElem child : children)
      {
        if ("null".equals(child.get("t", "")))
        {
          String n = child.get("n", "unknown");
          if(! "removed".equals(n))
          {
            if(log.isLoggable(Level.FINER))
            {
              log.finer("Removing bog element '" + n + "' : " + child);
            }
          }
          elem.removeContent(child);
        }
        else
        {
          todo.add(child);
        }
      }
    }


    // migrateBog opens this stub file instead of the source.
    bogRoot.write(stubbed);
    log.fine("END stubBog() in BogMigrator");
  }


  /**
   * Returns true when the child was replaced by a removal placeholder and false otherwise.
   * Converters run in registry order, each on the previous one's output. A null output, a
   * "typeRemoved" element or a "moduleRemoved" element records the removal and ends the chain. In
   * those cases, converters later in the list do not run.
   */
  private boolean stubChildOfElem(XElem parent, int childIndex, XElem child, XElem bogRoot) throws Exception
  {
    String childTypeAbbrev = child.get("t", null);
    String childTypeName = toTypeName(childTypeAbbrev);
    // An element without a "t" attribute has no type to convert.
    if (childTypeName == null)
    {
      return false;
    }

    List<BIBogElementConverter> converters = ConverterRegistry.lookupConverters(childTypeName);
    if (!converters.isEmpty())
    {
      XElem newContent = child;
      for (BIBogElementConverter converter : converters)
      {
        newContent = converter.convertXElem(newContent, childTypeName, 
                                            MigrationUtils.getVersion(distManifest, childTypeName), bogRoot); 
        if (newContent == null)
        {
          removedTypes.add(childTypeName);
          parent.replaceContent(childIndex, nullElem(childTypeName));
          return true;
        }
        if (Objects.equals(newContent.name(), "typeRemoved"))
        {
          String removed = newContent.get("t", null);
          if(removed != null)
          {
            removedTypes.add(removed);
          }
          parent.replaceContent(childIndex, nullElem(childTypeName));
          return true; 
        }
        if (Objects.equals(newContent.name(), "moduleRemoved"))
        {
          String removed = newContent.get("m", null);
          if(removed != null)
          {
            // The removed module is reported by its full name when the abbreviation is mapped, and
            // by the raw abbreviation otherwise.
            String removedModule = modules.get(removed);
            removedModules.add(removedModule != null ? removedModule : removed);
          }
          parent.replaceContent(childIndex, nullElem(childTypeName)); 
          return true; 
        }
        
        if(!Objects.equals(child, newContent) && log.isLoggable(Level.FINER))
        {
          log.finer("Migrated XElem child " + child + " of parent " + parent + " to " + newContent + '[' + converter.getType() + ']');
        }
      }

      // Only the output of the last converter replaces the child at its original index.
      parent.replaceContent(childIndex, newContent);
    }
    return false;
  }

  /**
   * Splits at ':' and replaces the first piece with the mapped module name. With b mapped to baja,
   * "b:Station" becomes "baja:Station". An unmapped prefix is joined as the text "null", giving
   * "null:Station".
   */
  private String toTypeName(String abbrevName) throws Exception
  {
    if(log.isLoggable(Level.FINEST))
    {
      log.finest("toTypeName(" + abbrevName + ')');
    }
    if (abbrevName == null)
    {
      return null;
    }

    String[] moduleType = abbrevName.split(":");
    
    moduleType[0] = modules.get(moduleType[0]);

    return String.join(":", moduleType);
  }

  /**
   * Builds the placeholder: a property named "removed" of type "null" whose value is the removed
   * type name. The second pass of stubBog then strips it.
   */
  private static XElem nullElem(String removedTypeName)
  {
    XElem x = new XElem("p");
    x.setAttr("n", "removed");
    x.setAttr("t", "null");
    x.setAttr("v", removedTypeName);
    return x;
  }

  /**
   * The resolver is given this migrator so that decoding the stub can use its state. The bog file
   * is closed in the finally block even when a converter or the encoder throws.
   */
  private Optional<String> migrateBog() throws Exception
  {
    log.fine("BEGIN migrateBog() in BogMigrator");
    ValueDocDecoder.ITypeResolver resolver = new MigratorTypeResolver(this);
    BMigrationBogFile bogFile = new BMigrationBogFile(stubbed, resolver);
    BComponentSpace space = (BComponentSpace) bogFile.open();
    Optional<String> result;

    try
    {
      BComponent root = space.getRootComponent();
      doMigration(root, resolver);
      result = encodeBog(root, zipped);
    }
    finally
    {
      if (bogFile.isOpen())
      {
        bogFile.close();
      }
    }

    if (log.isLoggable(Level.FINE))
    {
      log.fine("Success! Migrated bog: " + source.getAbsolutePath() + " to " + target.getAbsolutePath());
    }
    log.fine("END migrateBog() in BogMigrator");
    return result;
  }

  /**
   * The external key source is chosen only when some password in the tree uses one of the two
   * AES-256 encodings. This means the passphrase is requested only when it is needed. A null
   * plugin means the supplier gave no passphrase; the localized abort error is then returned and
   * nothing is written.
   */
  private Optional<String> encodeBog(BComponent c, boolean setZipped) throws Exception
  {
    EncryptionKeySource keySource =
      AxPasswordUtil.usesPasswordEncodings(c, new String[] { BAes256PasswordEncoder.ENCODING_TYPE, BAliasedAes256PasswordEncoder.ENCODING_TYPE })?
        EncryptionKeySource.external: EncryptionKeySource.none;

    ValueDocEncoder encoder = null;
    try
    {
      encoder = new MigratorDocEncoder(target, keySource);
      if (encoder.getPlugin() == null)
      {
        return MigrationUtils.errorResult(log, lex.getText("migrate.passphrase.aborted"));
      }
      
      encoder.setZipped(setZipped);
      encoder.encodeDocument(c);
    }
    finally
    {
      // close is skipped without a plugin, since no output was opened.
      if(encoder != null && encoder.getPlugin() != null)
      {
        encoder.close();
      }
    }

    return Optional.empty();
  }

  /**
   * Walks the component tree breadth-first, looking up converters by the full type spec of each
   * complex. Only components have their children queued, so other complexes are converted but not
   * descended into. Each converter on a complex gets the root, the resolver and the source version
   * of that type's module.
   */
  private void doMigration(BComponent root, ValueDocDecoder.ITypeResolver resolver) throws Exception
  {
    log.fine("BEGIN doMigration() in BogMigrator");
    BIBogElementConverter serviceContainerConverter = null;
    BComplex serviceContainer = null;

    LinkedList<BComplex> todo = new LinkedList<BComplex>();
    todo.add(root);

    while (!todo.isEmpty())
    {
      BComplex c = todo.removeFirst();

      if (log.isLoggable(Level.FINEST))
      {
        log.finest("Checking for converter for " + c.getName() + " [" + c.getType() + ']');
      }
      List<BIBogElementConverter> converters = ConverterRegistry.lookupConverters(c.getType().getTypeSpec().toString());
      if (!converters.isEmpty())
      {
        for (BIBogElementConverter converter : converters)
        {
          boolean convert = true;
          if (log.isLoggable(Level.FINER))
          {
            log.finer("Doing convertComplex() on " + c.getName() + " with " + converter);
          }
          // When the complex is the station's own services container, its conversion is deferred:
          // it runs once, after the rest of the tree is done. The template is asked of the user at
          // most once per migrator and then cached for later files.
          if (converter instanceof BServiceContainerConverter)
          {
            if (root.getType().is(BStation.TYPE) && ((BStation)root).getServices() == c)
            {
              serviceContainerConverter = converter;
              serviceContainer = c;
              convert = false;
              if (this.migrationTemplate == null)
              {
                this.migrationTemplate = BServiceContainerConverter.promptUserForStationType();
              }
            }
            ((BServiceContainerConverter)converter).setMigrationTemplate(this.migrationTemplate);
            if (this.migrationTemplate != null)
            {
              log.info(MessageFormat.format(lex.getText("serviceContainerConverter.templateSelected"),
                                            this.migrationTemplate.getFileName()));
            }
          }
          if (convert)
          {
            converter.convertComplex(root, resolver, c, 
                                     MigrationUtils.getVersion(distManifest, c.getType().getModule().getModuleName())); 
          }
          // If no template was set yet, this takes one the converter may have chosen itself, so
          // later service containers reuse it.
          if (this.migrationTemplate == null && converter instanceof BServiceContainerConverter)
          {
            this.migrationTemplate = ((BServiceContainerConverter)converter).getMigrationTemplate();
          }
        }
      }

      if (c instanceof BComponent)
      {
        BComplex[] children = (BComplex[]) c.asComponent().getChildren(BComplex.class);
        Collections.addAll(todo, children);
      }
    }
    todo.clear();
    // The deferred services conversion runs last, after every other converter.
    if (serviceContainerConverter != null)
    {
      serviceContainerConverter.convertComplex(root, resolver, serviceContainer, 
                                               MigrationUtils.getVersion(distManifest, 
                                                                         serviceContainer.getType().getModule().getModuleName())); 
    }
    log.fine("END doMigration() in BogMigrator");
  }

  /**
   * Maps the key source to a password encoder. For an external key the passphrase comes from the
   * supplier, and a null passphrase returns a null plugin. encodeBog treats that null plugin as an
   * abort. Exceptions other than IOException are wrapped in one; an IOException is rethrown as it
   * is.
   */
  private ValueDocEncoder.BogEncoderPlugin makeEncoderPlugin(File file, 
                                             EncryptionKeySource keySource) 
  throws IOException 
  {
    try 
    {
      BogPasswordObjectEncoder bogPasswordObjectEncoder;

      if (keySource == EncryptionKeySource.none) 
      {
        bogPasswordObjectEncoder = BogPasswordObjectEncoder.makeNone();
      } 
      else if (keySource == EncryptionKeySource.external) 
      {
        BPassword pwd = passPhraseSupplier.get();
        if (pwd == null) 
        {
          return null;
        }
        bogPasswordObjectEncoder = BogPasswordObjectEncoder.makeExternal(pwd.getSecretChars());
      } 
      else if (keySource == EncryptionKeySource.keyring) 
      {
        bogPasswordObjectEncoder = BogPasswordObjectEncoder.makeKeyring();
      } 
      else 
      {
        throw new IllegalArgumentException("Unsupported output key source: " + keySource.name());
      }

      ValueDocEncoder.BogEncoderPlugin result = new ValueDocEncoder.BogEncoderPlugin(file);
      result.setBogPasswordObjectEncoder(bogPasswordObjectEncoder);
      return result;
    } 
    catch (IOException ioe) 
    {
      throw ioe;
    } 
    catch (Exception e) 
    {
      throw new IOException(e);
    }
  }

  /**
   * Encodes like the base encoder, except for properties of password type, which go through
   * encodePassword.
   */
  class MigratorDocEncoder extends ValueDocEncoder
  {
    public MigratorDocEncoder(File file, EncryptionKeySource keySource) throws IOException
    {
      super(BBogMigrator.this.makeEncoderPlugin(file, keySource));
    }

    protected boolean encodePropertyValue(BComplex parent, Property prop, int depth, 
                                          BPermissions permissions, Context context) 
    throws IOException
    {
      if (prop.getType().is(BPassword.TYPE))
      {
        encodePassword(parent, prop, context);
        return true;
      }
      else
      {
        return super.encodePropertyValue(parent, prop, depth, permissions, context);
      }
    }

    /**
     * A simple password whose type is blacklisted is replaced by the default instance of that type
     * before writing. The "v" attribute is then written and the element closed.
     */
    private void encodePassword(BComplex parent, Property prop, Context context) throws IOException
    {
      BPassword value = (BPassword)parent.get(prop);
      encodingValue(value, context);
      if (isTypeBlackListed(value.getType()) && value.isSimple())
      {
        value = (BPassword)value.getType().getInstance();
      }
      myWvalue(value, parent, prop);
      plugin.end().newLine();
    }

    /**
     * If encoding fails, the error is logged as severe with the value text, or "?" when even
     * toString fails, its type and its report name. An "err" attribute naming the type is written
     * instead of "v", so encoding of the document continues.
     */
    private ValueDocEncoder myWvalue(BPassword simple, BComplex parent, Property prop) throws IOException
    {
      try
      {
        String s = encodeSimple(simple);
        plugin.attrSafe("v", s);
      }
      catch(Exception e)
      {
        String s = "?";
        try
        {
          s = simple.toString();
        }
        catch(Exception t)
        {
          // intentionally empty
        }
        String msg = MessageFormat.format(BBogMigrator.this.lex.getText("bogMigrator.migDocEnc.encodingFail"),
                                          s, simple.getType(), MigReportUtil.getReportName(parent, prop), e);

        BBogMigrator.log.severe(msg);
        plugin.attr("err", simple.getType() + ".encodeToString()");
      }
      return this;
    }
 }

  // IOrdConverter related methods and fields

  public boolean mayContainOrds()
  {
    // Only a source named exactly config.bog is treated as holding ords.
    return "config.bog".equals(source.getName());
  }

  /**
   * The ord converter supplies the root component. Ords and links are rewritten in place, and the
   * tree is then encoded to the target. Any exception is logged at INFO and returned as an error
   * result.
   */
  public Optional<String> updateOrds(IOrdConverter ordCnv, boolean setZipped) 
  {
    try  
    {
      this.ordConverter = ordCnv;
      this.base = ordConverter.getBase();
      processComplex(base); // recursive
      return encodeBog(base, setZipped); // side effect will update
    }
    catch(Exception e)
    {
      String msg = MessageFormat.format(lex.getText("bogMigrator.updateOrdsErr"), target, e);
      log.log(Level.INFO, msg, e);
      return MigrationUtils.errorResult(log, msg, e);
    }
  }

  /**
   * Walks properties depth-first, recursing into nested complexes. Links are tested before the
   * generic complex case, so a link that is also complex is never walked into. A Throwable is
   * printed and rethrown, which ends the whole walk, and updateOrds reports it.
   */
  private void processComplex(BComplex parent)
  {
    Property[] properties = parent.getPropertiesArray();
    for (Property p : properties)
    {
      try
      {
        BValue v = parent.get(p);

        if (v instanceof BOrd)
        {
          processOrd((BOrd) v, parent, p);
          continue;
        }

        if (v instanceof BLink)
        {
          processLink((BLink) v, parent.asComponent(), p);
          continue;
        }

        if (v.isComplex())
        {
          processComplex((BComplex) v);
          continue;
        }

        if (v instanceof BOrdList)
        {
          processOrdList((BOrdList) v, parent, p);
        }
      }
      catch (Throwable e)
      {
        e.printStackTrace();
        throw e;
      }
    }
  }

  /**
   * The source is converted as one ord, the source ord text plus '/' plus the slot name, such as
   * "h:12/out", resolved against the root. If the target slot is missing on the parent,
   * "slot:name" is converted against the parent instead. A null or empty result removes the link.
   */
  private void processLink(BLink lnk, BComponent parent, Property property)
  {
    BOrd srcOrd = BOrd.make(lnk.getSourceOrd().toString(null) + '/' + lnk.getSourceSlotName());
    BOrd newSrcOrd = ordConverter.convertOrd(srcOrd, base, property, sourceBajaVersion, log);
    if (newSrcOrd == null || newSrcOrd.isNull())
    { 
      badLink(lnk, parent, property);
      return;
    }

    Slot slot = parent.getSlot(lnk.getTargetSlotName());
    if (slot == null)
    {
      BOrd tgtOrd = BOrd.make("slot:" + lnk.getTargetSlotName());
      BOrd newTgtOrd = ordConverter.convertOrd(tgtOrd, parent, property, sourceBajaVersion, log);
      if (newTgtOrd == null || newTgtOrd.isNull())
      { 
        badLink(lnk, parent, property);
        return;
      }
      if (tgtOrd != newTgtOrd)
      { 
        String tgtS = newTgtOrd.toString(null);
        // The new slot name is the text after the last ':'; for example, "slot:in10" gives "in10".
        String tgtSlot = tgtS.substring(tgtS.lastIndexOf(':') + 1);
        MigrationUtils.logInfo("bogMigrator.modifiedLink", lnk, tgtSlot);
        lnk.setTargetSlotName(tgtSlot);
      }
    }
    // Any instance other than the original counts as changed. The result is split at the last '/':
    // the part before it becomes the source ord and the part after it the source slot.
    if (srcOrd != newSrcOrd)
    {
      String srcS = newSrcOrd.toString(null);
      lnk.setSourceOrd(BOrd.make(srcS.substring(0, srcS.lastIndexOf('/'))));
      lnk.setSourceSlotName(srcS.substring(srcS.lastIndexOf('/') + 1));
    } 
  } 

  /**
   * Only non-frozen properties on components are removed and warned about. Frozen links stay as
   * they are, without a warning.
   */
  private static void badLink(BLink lnk, BComplex parent, Property prop)
  {
    if (parent.isComponent() && !prop.isFrozen())
    {
      parent.asComponent().remove(prop);
      MigrationUtils.logWarning("bogMigrator.removedLink", lnk);
    }
  }

  private void processOrd(BOrd ord, BComplex parent, Property p)
  {
    if (ord.isNull())
    {
      return;
    }

    BOrd newOrd = ordConverter.convertOrd(ord, parent, p, sourceBajaVersion, log);
    // The converter signals "no change" by returning the same instance. An empty result is logged
    // as unresolved and the original ord is kept.
    if (newOrd == ord) // same instance means unchanged
    {
      return;
    }

    String name = MigReportUtil.getReportName(parent, p);
    if (newOrd.isNull())
    {
      MigrationUtils.logWarning("bogMigrator.cannotResolveOrd", ord, name);
      return;
    }

    MigrationUtils.logInfo("bogMigrator.modifiedOrd", name, ord, newOrd);
    parent.set(p, newOrd, null);
  }

  /**
   * Converts each element, then compares the arrays element by element with equals. The whole list
   * is replaced only when some element differs.
   */
  private void processOrdList(BOrdList ordList, BComplex parent, Property p)
  {
    if (ordList.isNull())
    {
      return;
    }

    BOrd[] ords = ordList.toArray();
    BOrd[] newOrds = new BOrd[ords.length];

    for (int i = 0; i < ords.length; i++)
    {
      newOrds[i] = ordConverter.convertOrd(ords[i], parent, p, sourceBajaVersion, log);
    }

    if (Arrays.equals(ords, newOrds))
    {
      return;
    }

    String name = MigReportUtil.getReportName(parent, p);
    BOrdList newOrdList = BOrdList.make(newOrds);
    MigrationUtils.logInfo("bogMigrator.modifiedOrdList", name, ordList, newOrdList);
    parent.set(p, newOrdList, null);
  }

  /**
   * Shared by every instance and by the inner encoder.
   */
  public static final Logger log = Logger.getLogger("migration");

  private final Lexicon lex = Lexicon.make("migrator");

  private File stubbed;

  private boolean zipped;

  /**
   * Maps abbreviations to full module names. mapModules fills it and updateModuleMap extends it;
   * toTypeName and stubChildOfElem read it.
   */
  private final HashMap<String, String> modules = new HashMap<>();

  /**
   * Sorted sets, so repeated removals are reported once and in alphabetical order.
   */
  private final TreeSet<String> removedModules = new TreeSet<>();

  private final TreeSet<String> removedTypes = new TreeSet<>();
  
  /**
   * Static, so messages from converters of all migrators collect here until addCompletionMessage
   * drains them.
   */
  private static final TreeSet<String> converterMessages = new TreeSet<>();

  /**
   * Cached across bog files once chosen, so the user is prompted for a station type at most once.
   */
  private BIFile migrationTemplate;

  /**
   * Taken from the manifest's baja entry and passed to every ord conversion.
   */
  private Version sourceBajaVersion;
  
  /**
   * Both ordConverter and base are set only by updateOrds and used by the process methods it
   * calls.
   */
  private IOrdConverter ordConverter;

  private BComponent base;

  /**
   * Called only when an external encryption key is needed.
   */
  private Supplier<BPassword> passPhraseSupplier;
}
