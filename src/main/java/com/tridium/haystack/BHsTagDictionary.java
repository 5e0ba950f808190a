package com.tridium.haystack;

import com.tridium.sys.module.BModulePaletteNode;
import com.tridium.tagdictionary.util.ImportUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.file.types.text.BCsvFile;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BModule;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.TagGroupInfo;
import javax.baja.tagdictionary.BSmartTagDictionary;
import javax.baja.tagdictionary.BTagDictionary;
import javax.baja.tagdictionary.BTagGroupInfo;
import javax.baja.tagdictionary.BTagGroupInfoList;
import javax.baja.tagdictionary.BTagInfo;
import javax.baja.tagdictionary.BTagRuleCondition;
import javax.baja.tagdictionary.BTagRuleList;
import javax.baja.tagdictionary.TagRule;
import javax.baja.util.Lexicon;

/**
 * Haystack tag dictionary.
 */
@NiagaraType
@NiagaraProperty(
  name = "namespace",
  type = "String", defaultValue = "hs",
  override = true,
  flags = Flags.READONLY
)
@NiagaraProperty(
  name = "neqlizeExcludedTags",
  type = "String", defaultValue = "BHsTagDictionary.DEFAULT_EXCLUDE_TAGS",
  override = true,
  facets = @Facet(name = "BFacets.MULTI_LINE", value = "BBoolean.TRUE"),
  flags = Flags.READONLY
)
@NiagaraProperty(
  name = "neqlizeExcludedRelations",
  type = "String", defaultValue = "",
  override = true,
  facets = @Facet(name = "BFacets.MULTI_LINE", value = "BBoolean.TRUE"),
  flags = Flags.READONLY
)
@NiagaraProperty(
  name = "frozen",
  type = "boolean", defaultValue = "true",
  override = true,
  flags = Flags.READONLY
)
@NiagaraProperty(
  name = "version",
  type = "String", defaultValue = "\"1.0\"",
  override = false,
  flags = Flags.READONLY
)
@NiagaraProperty(
  name = "tagsImportFile",
  type = "BOrd", defaultValue = "BOrd.DEFAULT"
)
@NiagaraProperty(
  name = "equipImportFile",
  type = "BOrd", defaultValue = "BOrd.DEFAULT"
)
@NiagaraActions({
  @NiagaraAction(
    name = "importDictionary",
    flags = Flags.ASYNC
  ),
  @NiagaraAction(
    name = "makeImportFiles",
    parameterType = "BOrd",
    defaultValue = "BOrd.NULL",
    facets = @Facet(name = "BFacets.FIELD_EDITOR", value = "\"workbench:DirectoryOrdFE\"")
  )
})
public class BHsTagDictionary 
  extends BSmartTagDictionary
{
  public String getVersion() { return getString(version); }
  public void setVersion(String v) { setString(version, v, null); }

  public BOrd getTagsImportFile() { return (BOrd) get(tagsImportFile); }
  public void setTagsImportFile(BOrd v) { set(tagsImportFile, v, null); }

  public BOrd getEquipImportFile() { return (BOrd) get(equipImportFile); }
  public void setEquipImportFile(BOrd v) { set(equipImportFile, v, null); }

  public void importDictionary() {
    invoke(importDictionary, null, null);
  }

  public void makeImportFiles(BOrd v) {
    invoke(makeImportFiles, v, null);
  }

  ////////////////////////////////////////////////////////////////
  // BComponent Haystack
  ////////////////////////////////////////////////////////////////

  @Override
  public void started() throws Exception
  {
    super.started();

    // An empty tag set means no import has ever run, so the bundled dictionary is loaded on first
    // start.
    if( !getTagDefinitions().iterator().hasNext() )
    {
      doImportDictionary((Context)null);
    }
  }

  @Override
  public String toString(Context context)
  {
    String name = getName();
    if (name != null) 
    {
      return LEXICON.getText("tag.dictionary.shortName", new Object[] { name});
    }
    else 
    {
      return super.toString(context);
    }
  }

  @Override
  public BValue getActionParameterDefault(Action action) {
    if (action.equals(importDictionary)) {
      return action.getParameterDefault();
    }
    return super.getActionParameterDefault(action);
  }

  ////////////////////////////////////////////////////////////////
  // Implementation
  ////////////////////////////////////////////////////////////////

  public BTagDictionary getStandardDictionary() {
    // Builds a fresh frozen dictionary from the module's bundled tags.csv and equip.csv, folding
    // in any user merge files. The caller compares it with this one, so this method never modifies
    // this instance.
    BModule module = TYPE.getModule();
    BIFile dataDir = module.findFile(new FilePath("/com/tridium/haystack/data"));
    BIFile tagCsv = module.getChild(dataDir, TAGS_FILE_NAME);
    BIFile equipCsv = module.getChild(dataDir, EQUIP_FILE_NAME);

    HashMap<String,String[]> mergeTags = new HashMap<>();
    HashMap<String,String[]> mergeEquip = new HashMap<>();

    // A failure to resolve or read either merge file is only logged; the import then goes on with
    // whatever merge maps were filled, possibly empty.
    try 
    {
      BOrd tagsImportFile = getTagsImportFile();
      BOrd equipImportFile = getEquipImportFile();
      if (!tagsImportFile.equals(BOrd.DEFAULT)) {
        BObject file = tagsImportFile.resolve(this).get();
        if (file instanceof BCsvFile) {
          mergeTags = HsImportUtil.importMergeCsv((BCsvFile) file, true);
        }
      }

      if (!equipImportFile.equals(BOrd.DEFAULT)) {
        BObject file = equipImportFile.resolve(this).get();
        if (file instanceof BCsvFile) {
          // Equip merges are applied only when a non-empty tags merge was read; otherwise the
          // equip file is ignored with a warning.
          if (!mergeTags.isEmpty()) {
            mergeEquip = HsImportUtil.importMergeCsv((BCsvFile) file, false);
          }
          else {
            LOGGER.warning(LEXICON.getText("importEquipFile.missingImportTags", new Object[]{tagsImportFile}));
          }
        }
      }
    }
    catch (Exception ex) 
    {
      LOGGER.log(Level.WARNING, "Error retrieving the tags and equip import files", ex);
    }

    BHsTagDictionary newDictionary = new BHsTagDictionary();
    newDictionary.setNamespace(HS_NAME_SPACE);
    newDictionary.setFrozen(true);

    // Import tags
    if (tagCsv instanceof BCsvFile)
    {
      HsImportUtil.importTags(newDictionary, (BCsvFile)tagCsv, mergeTags);
      // A fault during tag import stops here so equip is not layered on a broken tag set; the
      // caller checks this status and copies the fault.
      if ( newDictionary.getStatus().isFault() )
      {
        return newDictionary;
      }
    }
    else
    {
      LOGGER.warning("Could not import tags from " + TAGS_FILE_NAME);
    }

    // Import equip
    if (equipCsv instanceof BCsvFile)
    {
      HsImportUtil.importEquip(newDictionary, (BCsvFile)equipCsv, mergeEquip);
    }
    else
    {
      LOGGER.warning("Could not import tag groups from " + EQUIP_FILE_NAME);
    }

    return newDictionary;
  }

  // The destination must resolve to a directory; any other target fails the cast. Each merge file
  // is created only if absent, so an existing file is never overwritten; a missing one is still
  // created before the exception for the existing one is thrown.
  public void doMakeImportFiles(BOrd destination) throws Exception {
    BDirectory destDir = (BDirectory) destination.resolve().get();

    FilePath tagsImportFilePath = destDir.getFilePath().merge(BHsTagDictionary.TAGS_IMPORT_FILE_NAME);
    FilePath equipImportFilePath = destDir.getFilePath().merge(BHsTagDictionary.EQUIP_IMPORT_FILE_NAME);

    BModule module = TYPE.getModule();
    BIFile dataDir = module.findFile(rcFilePath);
    BIFile tagCsv = module.getChild(dataDir, BHsTagDictionary.TAGS_FILE_NAME);
    BIFile equipCsv = module.getChild(dataDir, BHsTagDictionary.EQUIP_FILE_NAME);

    BFileSystem fs = BFileSystem.INSTANCE;
    boolean tagsMergeExist = fs.findFile(tagsImportFilePath) != null;
    boolean equipMergeExist = fs.findFile(equipImportFilePath) != null;

    // Create the new tags import file and add the original tags
    if (!tagsMergeExist) {
      BIFile tagsMergeFile = fs.makeFile(tagsImportFilePath);
      HsImportUtil.makeImportFile(tagCsv, tagsMergeFile, TAGS_HEADER_SIZE);
    }

    // Create the new equip import file and add the original equip
    if (!equipMergeExist) {
      BIFile equipMergeFile = fs.makeFile(equipImportFilePath);
      HsImportUtil.makeImportFile(equipCsv, equipMergeFile, EQUIP_HEADER_SIZE);
    }

    // Both files existed, so nothing was written; the message names both paths joined by a comma.
    if (tagsMergeExist && equipMergeExist) {
      throw new RuntimeException(LEXICON.getText("makeImportFile.filesExist", new Object[] {tagsImportFilePath + ", " + equipImportFilePath}));
    }

    // Only the tags file existed; the equip file has already been created above, so the action
    // fails after partly succeeding.
    if (tagsMergeExist) {
      throw new RuntimeException(LEXICON.getText("makeImportFile.filesExist", new Object[] {tagsImportFilePath}));
    }

    if (equipMergeExist) {
      throw new RuntimeException(LEXICON.getText("makeImportFile.filesExist", new Object[] {equipImportFilePath}));
    }
  }

  // Runs the import on a new thread so the async action returns at once. Nothing runs when this
  // dictionary sits in a module palette.
  public void doImportDictionary(Context cx) {
    // the import does not run inside a module palette
    if (getSpace() instanceof BModulePaletteNode) {
      LOGGER.warning("Haystack.importDictionary action does not function in a module palette.");
      return;
    }

    (new Thread(() -> { synchronized (importLock) { implImportDictionary(cx); } })).start();
  }

  // Updates happen in place only when the rebuilt dictionary differs. Frozen is cleared for the
  // edits and restored in finally, so an exception partway through still leaves the dictionary
  // frozen, though possibly half updated.
  private void implImportDictionary(Context cx) {

    // import the new dictionary and compare it to the current dictionary
    BHsTagDictionary newDictionary = (BHsTagDictionary) getStandardDictionary();
    if (newDictionary.getStatus().isFault()) {
      setStatus(newDictionary.getStatus());
      setFaultCause(newDictionary.getFaultCause());
      LOGGER.severe(LEXICON.getText("importDictionary.didNotImport"));
      return;
    }

    if (equivalent(newDictionary, this)) {
      if (LOGGER.isLoggable(Level.FINE)) {
        LOGGER.fine(getName() + " tag dictionary is up to date.");
      }
      return;
    }

    if (LOGGER.isLoggable(Level.INFO)) {
      LOGGER.info(getName() +" tag dictionary is out of date or has been modified.");
    }

    // start updating this dictionary
    try {
      setFrozen(false);
      ImportUtil.updateTags(newDictionary.getTagDefinitions(), getTagDefinitions(), cx);
      updateTagGroups(newDictionary.getTagGroupDefinitions(), getTagGroupDefinitions(), cx);
      ImportUtil.updateRelations(newDictionary.getRelationDefinitions(), getRelationDefinitions(), cx);
      updateTagRules(newDictionary.getTagRules(), getTagRules(), cx);
      // The version is copied last, so an update that throws earlier leaves the old version and
      // the next import sees a mismatch and retries.
      setVersion(newDictionary.getVersion());
    }
    finally {
      setFrozen(true);
    }

    if (LOGGER.isLoggable(Level.INFO)) {
      LOGGER.info(getName() +" tag dictionary has been reloaded.");
    }
  }

  /**
   * Compare two tag dictionary to see if they are equivalent.
   *
   * @param source The tag dictionary to be compared to the destination.
   * @param dest The tag definition that will inherit from the source.
   *
   * @return true if the two tag dictionaries are equivalent
   */
  public static boolean equivalent(BHsTagDictionary source, BHsTagDictionary dest) {
    // Checks run cheapest first and stop at the first mismatch. The per-tag loop below only logs
    // and compares by index up to the shorter list, so differences in list length are not
    // itemised.
    if (!source.getNamespace().equals(dest.getNamespace())) {
      if (LOGGER.isLoggable(Level.FINE)) {
        LOGGER.fine("Source namespace (" + source.getNamespace() + ") does not match the destination namespace (" + dest.getNamespace() + ')');
      }
      return false;
    }

    if (!source.getVersion().equals(dest.getVersion())) {
      if (LOGGER.isLoggable(Level.FINE)) {
        LOGGER.fine("Source dictionary version (" + source.getVersion() + ") does not match the destination dictionary version (" + dest.getVersion() + ')');
      }
      return false;
    }

    if (source.getFrozen() != dest.getFrozen()) {
      if (LOGGER.isLoggable(Level.FINE)) {
        LOGGER.fine("Source isFrozen (" + source.getFrozen() + ") does not match the destination isFrozen (" + dest.getFrozen() + ')');
      }
      return false;
    }

    if (!source.getTagDefinitions().equivalent(dest.getTagDefinitions())) {
      if (LOGGER.isLoggable(Level.FINE)) {
        LOGGER.fine("Source tags do not match the destination tags");
        BTagInfo[] sourceTags = (BTagInfo[]) source.getTagDefinitions().getChildren(BTagInfo.class);
        BTagInfo[] destTags = (BTagInfo[]) dest.getTagDefinitions().getChildren(BTagInfo.class);
        for (int i=0; (i<sourceTags.length && i<destTags.length); i++) {
          if (!sourceTags[i].equivalent(destTags[i])) {
            LOGGER.fine("Source tag " + sourceTags[i].getTagId() + " is not equivalent to " + destTags[i].getTagId());
          }
        }
      }
      return false;
    }


    if (!equivalent(source.getTagGroupDefinitions(), dest.getTagGroupDefinitions())) {
      LOGGER.fine("Source tag groups do not match the destination tag groups");
      return false;
    }

    if (!source.getRelationDefinitions().equivalent(dest.getRelationDefinitions())) {
      LOGGER.fine("Source relations do not match the destination relations");
      return false;
    }

    if (!equivalent(source.getTagRules(), dest.getTagRules())) {
      LOGGER.fine("Source tag rules do not match destination tag rules");
      return false;
    }

    return true;
  }

  /**
   * Compare two tag group definitions to see if they are equivalent.
   *
   * @param sourceList The tag group definitions to be compared to the destination.
   * @param destList The tag group definitions that will inherit from the source.
   * @return Return true if the two tag group definitions are equivalent.
   */
  private static boolean equivalent(BTagGroupInfoList sourceList, BTagGroupInfoList destList)
  {
    // Hidden destination groups are those retired by updateTagGroups; they are dropped from the
    // copy so a retired group does not count as a difference on later imports.
    BTagGroupInfoList destListNonHidden = new BTagGroupInfoList();
    for (Property p : destList.getProperties())
    {
      if (!Flags.isHidden(destList, p))
      {
        destListNonHidden.add(p.getName(), destList.get(p).newCopy(true));
      }
    }

    return destListNonHidden.equivalent(sourceList);
  }

  /**
   * @param sourceList  The defintions to be used as for updating the destination.
   * @param destList    The definitions that will inherit from the source.
   * @param cx    The context wher the changes will be performed.
   */
  private static void updateTagGroups(BTagGroupInfoList sourceList, BTagGroupInfoList destList, Context cx)
  {
    // Groups absent from the new source are hidden, not removed, so references to them keep
    // resolving.
    for (TagGroupInfo tgi : destList)
    {
      BTagGroupInfo destTagGroup = (BTagGroupInfo) tgi;
      BTagGroupInfo sourceTagGroup = (BTagGroupInfo) sourceList.get(destTagGroup.getName());
      if (sourceTagGroup != null)
      {
        // Update the object and facet rules
        destTagGroup.setValidity((BTagRuleCondition) sourceTagGroup.getValidity().newCopy(true));
        // set the source values into the destination
        ImportUtil.updateTags(sourceTagGroup.getTagList(), destTagGroup.getTagList(), cx);
      }
      else
      {
        // if the tag group does not match anything in the new library then hide it
        hideComponent(destTagGroup);
      }
    }

    // Add the new tag groups
    for (TagGroupInfo tgi : sourceList)
    {
      BTagGroupInfo sourceTagGroup = (BTagGroupInfo) tgi;
      String name = sourceTagGroup.getName();
      if (destList.get(name) == null)
      {
        destList.add(name, sourceTagGroup.newCopy(true), cx);
      }
    }

    HsImportUtil.orderByName(destList);
  }

  /**
   * Hide the component within the parent.
   */
  private static void hideComponent(BComponent component)
  {
    // Sets the HIDDEN flag on the slot in the parent, keeping the other flags. Assumes the
    // component has a parent.
    BComponent parent = component.getParentComponent();
    Property property = component.getPropertyInParent();
    parent.setFlags(property, parent.getFlags(property) | Flags.HIDDEN);
  }

  /**
   * Compare two tag rule categories to see if they are equivalent.
   *
   * @param sourceList The tag rule definitions to be compared to the destination.
   * @param destList The tag rule definitions that will inherit from the source.
   * @return Return true if the two tag rule definitions are equivalent.
   */
  private static boolean equivalent(BTagRuleList sourceList, BTagRuleList destList)
  {
    // One-way check: every source rule must exist and match in the destination, but extra
    // destination rules are ignored, matching updateTagRules, which adds or replaces and never
    // removes.
    for (Property sourceProperty : sourceList.getProperties())
    {
      BValue destProperty = destList.get(sourceProperty.getName());
      if ((destProperty == null) || (!destProperty.equivalent(sourceList.get(sourceProperty))))
      {
        return false;
      }
    }

    return true;
  }

  /**
   * @param sourceList The tag rules to be used as for updating the destination.
   * @param destList  The tag rules that will inherit from the source.
   * @param cx The context wher the changes will be performed.
   */
  private static void updateTagRules(BTagRuleList sourceList, BTagRuleList destList, Context cx)
  {
    // Existing rules are replaced by copies rather than edited, and rules not in the source are
    // kept.
    for (TagRule tagRule : sourceList)
    {
      String name = ((BComplex) tagRule).getName();
      if (destList.get(name) == null)
      {
        destList.add(name, ((BValue) tagRule).newCopy(true), cx);
      }
      else
      {
        destList.set(name, ((BValue) tagRule).newCopy(true), cx);
      }
    }

    HsImportUtil.orderByName(destList);
  }

  private final Object importLock = new Object();

  private static final Logger LOGGER = Logger.getLogger("tag.haystack");
  private static final Lexicon LEXICON = Lexicon.make("haystack");

  // Tag import file format
  private static final int TAGS_HEADER_SIZE = 3;
  // Equip import file format
  private static final int EQUIP_HEADER_SIZE = 2;

  public static final String TAGS_IMPORT_FILE_NAME = "tagsMerge.csv";
  public static final String EQUIP_IMPORT_FILE_NAME = "equipMerge.csv";
  public static final String TAGS_FILE_NAME = "tags.csv";
  public static final String EQUIP_FILE_NAME = "equip.csv";

  public static final FilePath rcFilePath = new FilePath("/com/tridium/haystack/data");

  public static final String HAYSTACK_VERSION = "3.0.2";
  // With HAYSTACK_VERSION "3.0.2" this gives "3.0.2 N.2".
  public static final String TAGS_CSV_FILE_VERSION = HAYSTACK_VERSION + " N.2";
  public static final String TAGS_WITH_SMART_REFS_CSV_FILE_VERSION = TAGS_CSV_FILE_VERSION + " w/ SmartRefs " + LEXICON.getText("tagImport.versionSuffix");

  // Client support constants
  public static final BString HS_KIND_BOOL = BString.make("Bool");
  public static final BString HS_KIND_NUMBER = BString.make("Number");
  public static final BString HS_KIND_STR = BString.make("Str");
  public static final String HS_NAME_SPACE = "hs";

  // Default exclude tags
  public static final String DEFAULT_EXCLUDE_TAGS = "hs:area, hs:cur, hs:curErr,\n" +
      "hs:curStatus, hs:curVal, hs:dis,\n" +
      "hs:enum, hs:geo*, hs:his,\n" +
      "hs:hisErr, hs:hisInterpolate,\n" +
      "hs:hisStatus, hs:hisTotalized,\n" +
      "hs:id, hs:kind, hs:maxVal,\n" +
      "hs:minVal, hs:unit, hs:writable,\n" +
      "hs:writeErr, hs:writeLevel,\n" +
      "hs:writeStatus, hs:writeVal,\n" +
      "hs:yearBuilt";
  ////////////////////////////////////////////////////////////////
  // Property
  ////////////////////////////////////////////////////////////////

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //-------------------------------------------------------------------
  // Property "namespace"
  //-------------------------------------------------------------------
  
  /**
   * Slot for the {@code namespace} property.
   */
  public static final Property namespace = newProperty(Flags.READONLY, "hs", null);
  
  //-------------------------------------------------------------------
  // Property "neqlizeExcludedTags"
  //-------------------------------------------------------------------
  
  /**
   * Slot for the {@code neqlizeExcludedTags} property.
   */
  public static final Property neqlizeExcludedTags = newProperty(Flags.READONLY, DEFAULT_EXCLUDE_TAGS, BFacets.make("multiLine", BBoolean.TRUE));
  
  //-------------------------------------------------------------------
  // Property "neqlizeExcludedRelations"
  //-------------------------------------------------------------------
  
  /**
   * Slot for the {@code neqlizeExcludedRelations} property.
   */
  public static final Property neqlizeExcludedRelations = newProperty(Flags.READONLY, "", BFacets.make("multiLine", BBoolean.TRUE));
  
  //-------------------------------------------------------------------
  // Property "frozen"
  //-------------------------------------------------------------------
  
  /**
   * Slot for the {@code frozen} property.
   */
  public static final Property frozen = newProperty(Flags.READONLY, true, null);
  
  //-------------------------------------------------------------------
  // Property "version"
  //-------------------------------------------------------------------
  
  /**
   * Slot for the {@code version} property.
   * @see #getVersion
   * @see #setVersion
   */
  public static final Property version = newProperty(Flags.READONLY, "1.0", null);
  
  //-------------------------------------------------------------------
  // Property "tagsImportFile"
  //-------------------------------------------------------------------
  
  /**
   * Slot for the {@code tagsImportFile} property.
   * @see #getTagsImportFile
   * @see #setTagsImportFile
   */
  public static final Property tagsImportFile = newProperty(0, BOrd.DEFAULT, null);
  
  //-------------------------------------------------------------------
  // Property "equipImportFile"
  //-------------------------------------------------------------------
  
  /**
   * Slot for the {@code equipImportFile} property.
   * @see #getEquipImportFile
   * @see #setEquipImportFile
   */
  public static final Property equipImportFile = newProperty(0, BOrd.DEFAULT, null);
  
  //-------------------------------------------------------------------
  // Action "importDictionary"
  //-------------------------------------------------------------------
  
  /**
   * Slot for the {@code importDictionary} action.
   * @see #importDictionary()
   */
  public static final Action importDictionary = newAction(Flags.ASYNC, null);
  
  //-------------------------------------------------------------------
  // Action "makeImportFiles"
  //-------------------------------------------------------------------
  
  /**
   * Slot for the {@code makeImportFiles} action.
   * @see #makeImportFiles(BOrd parameter)
   */
  public static final Action makeImportFiles = newAction(0, BOrd.NULL, BFacets.make("fieldEditor", "workbench:DirectoryOrdFE"));
  
  //-------------------------------------------------------------------
  // Type
  //-------------------------------------------------------------------
  
  @Override
  public Type getType() { return TYPE; }
  
  /** The {@code Type} singleton for this class. */
  public static final Type TYPE = Sys.loadType(BHsTagDictionary.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
