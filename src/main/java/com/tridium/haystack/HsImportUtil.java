package com.tridium.haystack;

import com.tridium.tagdictionary.condition.BAlways;
import com.tridium.tagdictionary.condition.BAnd;
import com.tridium.tagdictionary.condition.BBooleanFilter;
import com.tridium.tagdictionary.condition.BHasAncestor;
import com.tridium.tagdictionary.condition.BIsTypeCondition;
import com.tridium.tagdictionary.condition.BOr;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.control.BControlPoint;
import javax.baja.data.BIDataValue;
import javax.baja.file.BIFile;
import javax.baja.file.types.text.BCsvFile;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.SortUtil;
import javax.baja.nre.util.TextUtil;
import javax.baja.registry.TypeInfo;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BFloat;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLong;
import javax.baja.sys.BMarker;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tagdictionary.BRelationInfo;
import javax.baja.tagdictionary.BRelationInfoList;
import javax.baja.tagdictionary.BSimpleTagInfo;
import javax.baja.tagdictionary.BTagGroupInfo;
import javax.baja.tagdictionary.BTagInfo;
import javax.baja.tagdictionary.BTagInfoList;
import javax.baja.tagdictionary.BTagRule;
import javax.baja.tagdictionary.BTagRuleCondition;
import javax.baja.tagdictionary.BTagRuleList;
import javax.baja.units.BUnit;
import javax.baja.units.UnitDatabase;
import javax.baja.units.UnitException;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;

/**
 * Models import static helpers
 *
 */
final class HsImportUtil
{

  private HsImportUtil() {} // No ctor

  //////////////////////////////////////////////////////
  // Import Methods
  //////////////////////////////////////////////////////

  /**
   * Make an import file that copies the first [headerSize] lines unchanged
   * and comments out every following non-empty line that does not start
   * with "**" by prefixing it with "## ".
   *
   * @param source The source CsvFile
   * @param dest The destination file
   * @param headerSize The # of lines at the top of the source file
   */
  static void makeImportFile(BIFile source, BIFile dest, int headerSize)
  {
    try (InputStream in = source.getInputStream();
         OutputStream out = dest.getOutputStream())
    {

      String line;
      // Reading the header assumes the file has at least headerSize lines. If it is shorter,
      // readLine returns "" and nothing is written for that line.
      for (int i = 0; i < headerSize; i++)
      {
        line = readLine(in);
        out.write(line.getBytes(StandardCharsets.UTF_8));
      }
      // The body of the file is processed only after the header lines have been copied. Each line
      // readLine returns keeps its trailing newline, which is why nothing extra is written after
      // it.
      while (in.available() > 0)
      {
        line = readLine(in);
        // Blank lines and "**" lines are copied through as they are. Comment lines starting with
        // '#' never arrive here because readLine has already dropped them.
        if (line.isEmpty() || line.startsWith("**"))
        {
          out.write(line.getBytes(StandardCharsets.UTF_8));
        }
        else
        {
          out.write("## ".getBytes());
          out.write(line.getBytes(StandardCharsets.UTF_8));
        }
      }

      out.flush();
    }
    catch (IOException e)
    {
      LOGGER.log(Level.WARNING, "Error making import file", e);
    }
  }

  /**
   * @param dictionary The dictionary into which the equips should be imported
   * @param equipFile The CSV file containing the equip data
   * @param mergeEquip Merge file data
   */
  static void importEquip(BHsTagDictionary dictionary, BCsvFile equipFile, Map<String, String[]> mergeEquip)
  {
    String[] elems;
    try (InputStream in = equipFile.getInputStream())
    {
      // The first two lines of equip.csv are the dis row and the header row, and both are consumed
      // here without being checked.
      String line = readLine(in); // dis
      line = readLine(in); // headers
      while (in.available() > 0)
      {
        line = readLine(in);
        line = line.trim();
        if (line.isEmpty())
        {
          continue;
        }

        if (line.startsWith("**"))
        {
          continue;
        }

        elems = TextUtil.splitAndTrim(line, ',');

        // Data rows need all seven columns from INDX_E_NAME to INDX_E_TAGS, because
        // processTagGroupLine reads up to index 6.
        if (elems.length < 7)
        {
          LOGGER.warning("equip line skipped because it is less than 7 elements: " + line);
          continue;
        }
        if (areAllElemsEmpty(elems))
        {
          continue;
        }
        String name = elems[INDX_E_NAME];

        if (name.isEmpty())
        {
          LOGGER.warning("equip line skipped because its name column is empty: "
            + line);
          continue;
        }

        // A merge row with the same name replaces the standard row or removes it. It is taken out
        // of the map so that the loop after the file does not add it a second time.
        if (mergeEquip.containsKey(name))
        {
          String[] mergeElems = mergeEquip.remove(name);

          // A merge row with fewer than 2 columns is ignored, and the standard row is imported
          // unchanged.
          if (mergeElems.length < 2)
          {
            LOGGER.warning("merge equip.csv line skipped because it has less than 2 elements: "
              + Arrays.toString(mergeElems));
          }
          else if ("remove".equalsIgnoreCase(mergeElems[INDX_E_REMOVE]))
          {
            if (LOGGER.isLoggable(Level.INFO))
            {
              LOGGER.info("equip " + name + " removed by merged equip.csv");
            }
            continue;
          }
          else
          {
            // A merge row that is not a "remove" must have the full seven columns to replace the
            // standard row. Otherwise it is ignored and the standard row is kept.
            if (mergeElems.length < 7)
            {
              LOGGER.warning("merge equip.csv line skipped because it is less than 7 elements: "
                + Arrays.toString(mergeElems));
            }
            else
            {
              elems = mergeElems; // override
            }
          }
        }

        processTagGroupLine(name, elems, dictionary);
      }

      // add all tags from merge that have not yet been updated
      for (Map.Entry<String, String[]> entry : mergeEquip.entrySet())
      {
        String[] mergeElems = entry.getValue();

        if (mergeElems.length < 7)
        {
          LOGGER.warning("merge equip.csv line skipped because it is less than 7 elements: "
            + Arrays.toString(mergeElems));
        }
        else if ("remove".equalsIgnoreCase(mergeElems[INDX_E_REMOVE]))
        {
          LOGGER.warning("merge equip.csv line requests remove for tag group named "
            + entry.getKey() + " that does not exist in the standard set: "
            + Arrays.toString(mergeElems));
        }
        else
        {
          processTagGroupLine(entry.getKey(), mergeElems, dictionary);
        }
      }

    }
    catch (Exception e)
    {
      LOGGER.log(Level.WARNING, "Error while importing a equip tag groups from equip.csv file", e);
    }
  }

  private static void processTagGroupLine(String name, String[] elems, BHsTagDictionary dictionary)
  {
    // The group is built before the duplicate check, so a duplicate still logs warnings about its
    // undefined tags.
    BTagGroupInfo newGroup = addTagInfoForGroup(dictionary, elems);
    if (newGroup == null)
    {
      LOGGER.warning("Importing equipment: invalid group on line: " + Arrays.toString(elems));
    }
    else
    {
      // Don't allow duplicates and check first here so the BComplex won't throw the exception.
      if (dictionary.getTagGroupDefinitions().get(name) != null)
      {
        LOGGER.warning("TagGroup with this name already exists: " + name);
      }
      else
      {
        // No additional facets needed, so pass in null.
        dictionary.getTagGroupDefinitions().add(name, newGroup, null);
      }
    }
  }

  private static boolean areAllElemsEmpty(String[] elems)
  {
    for (String elem : elems)
    {
      if (!elem.isEmpty())
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Return a Map full of tag/relation names with string array values
   * imported from the merge tags csv file.
   * <p>
   * For tags:version, the tag/relation name should be $$version
   * and the second string element, the actual version modifier
   *
   * @param mergeTagsCsv The CSV file with String[]s as values
   * @param includeVersion true if the format of the file includes a version
   *
   */
  static HashMap<String, String[]> importMergeCsv(BCsvFile mergeTagsCsv, boolean includeVersion)
  {
    HashMap<String, String[]> mergeTags = new HashMap<>();
    String[] elems;
    String line;
    String fileName = mergeTagsCsv.getFileName();
    try (InputStream in = mergeTagsCsv.getInputStream())
    {
      // With includeVersion set, the first line must be "version,<value>". That row is stored
      // under the key "$$version", which lets importTags replace the dictionary version with it.
      line = readLine(in); // version or headers
      if (includeVersion)
      {
        if (!line.startsWith(VERSION_STR))
        {
          LOGGER.severe(LEX.get("tagImport.missingVersion"));
          return mergeTags;
        }
        else
        {
          elems = TextUtil.splitAndTrim(line, ',');
          if (elems.length < 2 || elems[INDX_T_VERSION].isEmpty())
          {
            LOGGER.severe(LEX.get("tagImport.missingVersion"));
            return mergeTags;
          }

          // The name column is overwritten so the version row cannot collide with a real tag named
          // "version".
          elems[INDX_T_NAME] = MERGE_VERSION_STR;
          mergeTags.put(elems[INDX_T_NAME], elems);

          // This skips a second header line. Together with the read below it, a versioned merge
          // file therefore has three lines before its data starts.
          line = readLine(in); // Tag, Type,...
        }
      }
      line = readLine(in); // Tag, Type, ...
      while (in.available() > 0)
      {
        line = readLine(in);
        line = line.trim();
        if (line.isEmpty() || line.startsWith("**"))
        {
          continue;
        }
        elems = TextUtil.splitAndTrim(line, ',');
        if (areAllElemsEmpty(elems))
        {
          continue;
        }
        // Index 0 is read without a length check. splitAndTrim is expected to return at least one
        // element for a non-empty line.
        if (elems[INDX_T_NAME].isEmpty())
        {
          LOGGER.warning(fileName + " line skipped because its name column is empty: " + line);
          continue;
        }
        // The row is keyed with INDX_E_NAME, which is zero, the same as INDX_T_NAME. When a name
        // repeats, the later row replaces the earlier one.
        mergeTags.put(elems[INDX_E_NAME], elems);
      }

    }
    catch (Exception e)
    {
      LOGGER.log(Level.WARNING, "Error while importing the merge tags for the haystack dictionary from: " + fileName, e);
    }
    return mergeTags;
  }

  static void importTags(BHsTagDictionary dictionary, BCsvFile csvFile, Map<String, String[]> mergeTags)
  {
    BTagInfoList tagInfos = dictionary.getTagDefinitions();
    BRelationInfoList relationInfos = dictionary.getRelationDefinitions();
    String[] elems;
    String line;
    try (InputStream in = csvFile.getInputStream())
    {
      line = readLine(in); // version line
      // A missing version row marks the whole dictionary faulted and stops before any tag is
      // imported.
      if (!line.startsWith(VERSION_STR))
      {
        LOGGER.severe(LEX.get("missingVersion"));
        dictionary.setStatus(BStatus.makeFault(dictionary.getStatus(), true));
        dictionary.setFaultCause(LEX.getText("importDictionary.missingVersion"));
        return;
      }

      elems = TextUtil.splitAndTrim(line, ',');

      // A "$$version" merge entry wins over the file's own version and gets a suffix added. Only a
      // found version is set, so the current version stays when none is found.
      String version = getVersionFrom(elems, mergeTags);
      if (version != null)
      {
        dictionary.setVersion(version);
      }

      // Two header lines follow the version row, and both are skipped here.
      line = readLine(in); // Tag, Type, ...
      line = readLine(in); // Tag, Type, ...
      while (in.available() > 0)
      {

        line = readLine(in);
        line = line.trim();
        if (line.isEmpty())
        {
          continue;
        }

        elems = TextUtil.splitAndTrim(line, ',');

        if (line.startsWith("**"))
        {
          continue;
        }

        if (elems.length < 2)
        {
          LOGGER.warning("tag line skipped because it is less than 2 elements: " + line);
          continue;
        }

        if (areAllElemsEmpty(elems))
        {
          continue;
        }

        String name = elems[INDX_T_NAME];

        if (name.isEmpty())
        {
          LOGGER.warning("tag line skipped because its name column is empty: "
            + line);
          continue;
        }

        if (mergeTags.containsKey(name))
        {
          String[] mergeElems = mergeTags.remove(name);

          if (mergeElems.length < 2)
          {
            LOGGER.warning("merge tags.csv line skipped because it has less than 2 elements: "
              + Arrays.toString(mergeElems));
          }
          else if ("remove".equalsIgnoreCase(mergeElems[INDX_T_TYPE]))
          {
            if (LOGGER.isLoggable(Level.INFO))
            {
              LOGGER.info("tag " + name + " removed by merged tags.csv");
            }
            continue;
          }
          else
          {
            // Unlike equip, a merge row here replaces the standard row after only the 2-column
            // check. Any optional columns it lacks are simply treated as missing.
            elems = mergeElems; // override
          }
        }

        processTagLine(elems, dictionary, relationInfos, tagInfos);
      }

      // add all tags from merge that have not yet been updated
      for (Map.Entry<String, String[]> entry : mergeTags.entrySet())
      {
        String[] mergeElems = entry.getValue();

        if (mergeElems.length < 2)
        {
          LOGGER.warning("merge tags.csv line skipped because it has less than 2 elements: "
            + Arrays.toString(mergeElems));
        }
        else if ("remove".equalsIgnoreCase(mergeElems[INDX_T_TYPE]))
        {
          LOGGER.warning("merge tags.csv line requests remove for tag named "
            + entry.getKey() + " that does not exist in the standard set: "
            + Arrays.toString(mergeElems));
        }
        else
        {
          processTagLine(mergeElems, dictionary, relationInfos, tagInfos);
        }
      }

      // Last... order tag definitions by name for improved usability
      orderByName(tagInfos);
      orderByName(relationInfos);

    }
    catch (Exception e)
    {
      LOGGER.log(Level.WARNING, "Error while importing a haystack dictionary from tags.csv.", e);
    }
  }

  /**
   * @param elems csv data from tag
   * @param mergeTags Merge tags information map
   * @return the version from the tag elements or merge tags map
   */
  private static String getVersionFrom(String[] elems, Map<String, String[]> mergeTags)
  {
    String version = null;

    // The version is read only when the first token is literally "version", ignoring case, and
    // there is a second token. An empty second token leaves the version unset, but a merge version
    // can still supply one.
    if (elems.length > 1 && elems[0].equalsIgnoreCase(VERSION_STR))
    {
      // version must exist as first token "version" and version number string is next token
      // else there is an error in the file - but we continue by not setting the version
      if (!elems[INDX_T_VERSION].isEmpty())
      {
        // the version number is valid
        version = elems[INDX_T_VERSION];
      }

      // does the merge tags.csv file reference the version?
      if (mergeTags.containsKey(MERGE_VERSION_STR))
      {
        String[] mergeElems = mergeTags.remove(MERGE_VERSION_STR);

        if (mergeElems.length > 1 && !mergeElems[INDX_T_VERSION].isEmpty())
        {
          // add suffix string indicating from merge operation
          version = mergeElems[INDX_T_VERSION] + ' ' + LEX.getText("tagImport.versionSuffix");
        }
      }
    }

    return version;
  }

  private static void processTagLine(String[] elems, BHsTagDictionary dictionary, BRelationInfoList relationInfos, BTagInfoList tagInfos)
  {
    try
    {
      String type = elems[INDX_T_TYPE];
      String name = elems[INDX_T_NAME];

      // A Ref column makes a relation rather than a tag, except for "id", which follows the normal
      // tag path and is mapped to BOrd.
      if ("Ref".equals(type) && !"id".equals(name))
      // create a new relationInfo so we can implement profiles for refs
      {
        BRelationInfo newRelationInfo = new BRelationInfo();

        // Look for smart tags and references
        String smartType = elems.length > INDX_T_SMART_TYPE ? elems[INDX_T_SMART_TYPE] : null;
        // Try to create a smart tag or smart relation
        boolean isSmartRelation = false;

        if (smartType != null && !smartType.isEmpty())
        {
          try
          { // A Type name
            // A smart type must resolve to a BRelationInfo subclass. If it fails to resolve or the
            // cast fails, a plain BRelationInfo is kept and no implied rule is added.
            newRelationInfo = (BRelationInfo) BTypeSpec.make(smartType).getResolvedType().getInstance();
            isSmartRelation = true;
          }
          catch (Exception e)
          {
            LOGGER.log(Level.WARNING, "Invalid smartTagType for: " + name, e);
          }
        }
        // add returns the name the list actually used, which may differ from the requested one,
        // and get fetches the stored instance under that name.
        BRelationInfo addedRelInfo = (BRelationInfo) relationInfos.get(relationInfos.add(name, newRelationInfo));

        // Smart tags and profiles can have their validity defined in several ways.
        if (!isSmartRelation)
        {
          return; // no additional profiles or validity for this one, skip...
        }

        BTagRuleCondition impliedRuleCondition = null;
        // The implied-rule columns are read only when the row reaches the filter column, index 6.
        // A shorter row still gets an "always" rule.
        if (elems.length > INDX_T_IMP_FILTER)
        {
          // If this is a profile, both implies and validity are optional and
          // will at least be represented as 'always'.
          impliedRuleCondition = makeValidityRule(elems[INDX_T_IMP_HAS_TAGS],
            elems[INDX_T_IMP_IS_TYPE],
            elems[INDX_T_IMP_HAS_ANCESTORS],
            elems[INDX_T_IMP_FILTER]);
        }
        if (impliedRuleCondition != null)
        {
          addImpliedRule(dictionary, addedRelInfo, impliedRuleCondition);
        }
        else
        {
          addImpliedRule(dictionary, addedRelInfo, new BAlways());
        }

        return;
      }

      // Skip strings we don't know how to store
      Type importType = tagTypeMap.get(type.toLowerCase());
      if (importType == null)
      {
        LOGGER.warning("Type " + type + " not supported; skipping line: " + Arrays.toString(elems));
        return;
      }
      BIDataValue defaultValue;
      // Set default value from type
      if (importType.isAbstract())
      {
        TypeInfo[] concreteTypes = Sys.getRegistry().getConcreteTypes(importType.getTypeInfo());
        defaultValue = (BIDataValue) concreteTypes[0];
      }
      else
      {
        defaultValue = (BIDataValue) importType.getInstance();
      }
      // Create a non-smart BTagInfo to store the type info
      BTagInfo newTagInfo = new BSimpleTagInfo(defaultValue);

      // Look for smart tags and references
      String smartType = elems.length > INDX_T_SMART_TYPE ? elems[INDX_T_SMART_TYPE] : null;
      if (smartType != null && !smartType.isEmpty())
      {
        try
        { // A Type name
          // If the smart type fails to resolve, the simple tag info built above is kept. That
          // failure is logged with full detail only at FINE level.
          newTagInfo = (BTagInfo) BTypeSpec.make(smartType).getResolvedType().getInstance();
        }
        catch (Exception e)
        {
          if (LOGGER.isLoggable(Level.FINE))
          {
            LOGGER.log(Level.FINE, "Invalid smartTagType for: " + name, e);
          }
          else if (LOGGER.isLoggable(Level.WARNING))
          {
            LOGGER.warning("Invalid smartTagType for: " + name);
          }
        }
      }

      // Now check to see if there is any validity for this info.
      BTagRuleCondition tagValidityRule = null;
      if (elems.length > INDX_T_VR_FILTER)
      {
        tagValidityRule = makeValidityRule(elems[INDX_T_VR_HAS_TAGS],
          elems[INDX_T_VR_IS_TYPE],
          elems[INDX_T_VR_HAS_ANCESTORS],
          elems[INDX_T_VR_FILTER]);
      }
      if (tagValidityRule != null)
      {
        newTagInfo.setValidity(tagValidityRule);
      }
      // The validity rule is set before the tag is added. The implied rule uses the stored copy,
      // which is what addImpliedRule copies into the rule.
      BTagInfo addedTag = (BTagInfo) tagInfos.get(tagInfos.add(name, newTagInfo));

      // See if there are any implied rules to add.
      BTagRuleCondition impliedRuleCondition = null;
      if (elems.length > INDX_T_IMP_FILTER)
      {
        impliedRuleCondition = makeValidityRule(elems[INDX_T_IMP_HAS_TAGS],
          elems[INDX_T_IMP_IS_TYPE],
          elems[INDX_T_IMP_HAS_ANCESTORS],
          elems[INDX_T_IMP_FILTER]);
      }
      if (impliedRuleCondition != null)
      {
        addImpliedRule(dictionary, addedTag, impliedRuleCondition);
      }

      String units = elems.length > INDX_T_UNITS ? elems[INDX_T_UNITS] : null;
      // Units apply only when column 11 is present. An unknown unit is logged at FINE level and
      // the tag is kept without its defFacets.
      if (units != null && !units.isEmpty())
      {
        // If this units is for a number, change defFacets
        // to include the unit and 2 decimal places.
        try
        {
          BUnit defUnit = UnitDatabase.getUnit(units);
          // For example, the unit for "°F" gives numeric facets that show the value to 2 decimal
          // places.
          BFacets defFacets = BFacets.makeNumeric(defUnit, PRECISION_2);
          // Without slots for default values, we do what we can here...
          addedTag.add("defFacets", defFacets);
        }
        catch (UnitException e)
        {
          LOGGER.log(Level.FINE, "Unit " + units + " not found", e);
        }
      }
    }
    catch (Exception e)
    {
      LOGGER.log(Level.WARNING, "Error while importing a haystack dictionary from tags.csv.", e);
    }
  }

  static void orderByName(BComponent comp)
  {
    Property[] properties = comp.getDynamicPropertiesArray();
    if (properties.length <= 0)
    {
      return;
    }

    String keys[] = new String[properties.length];

    for (int i = 0; i < properties.length; i++)
    {
      keys[i] = properties[i].getName();
    }

    SortUtil.sort(keys, properties, true);

    comp.reorder(properties);
  }

  //////////////////////////////////////////////////////
  // Implied tags and Profiles Helpers.
  //////////////////////////////////////////////////////

  private static void addImpliedRule(BHsTagDictionary dictionary, BTagInfo tagInfo, BTagRuleCondition condition)
  {
    BTagRuleList tagRuleList = dictionary.getTagRules();
    // Only one rule is kept for each tag or relation name, so if a rule with that name already
    // exists the new condition is dropped.
    if (tagRuleList.get(tagInfo.getName()) == null)
    {
      BTagRule impliedTagRule = new BTagRule();
      impliedTagRule.setCondition(condition);
      // A copy is stored so the rule's tag list does not share an instance with the definition
      // list.
      impliedTagRule.getTagList().add(tagInfo.getName(), tagInfo.newCopy());
      tagRuleList.add(tagInfo.getName(), impliedTagRule);
    }
  }

  private static void addImpliedRule(BHsTagDictionary dictionary, BRelationInfo relationInfo, BTagRuleCondition condition)
  {
    BTagRuleList tagRuleList = dictionary.getTagRules();
    if (tagRuleList.get(relationInfo.getName()) == null)
    {
      BTagRule impliedTagRule = new BTagRule();
      impliedTagRule.setCondition(condition);
      impliedTagRule.getRelationList().add(relationInfo.getName(), relationInfo.newCopy());
      tagRuleList.add(relationInfo.getName(), impliedTagRule);
    }
  }

  //////////////////////////////////////////////////////
  // read line
  //////////////////////////////////////////////////////

  /**
   * Read and return a line out of the specified stream.
   * Lines are terminated by LF.
   * Comment lines which start with '#' are skipped.
   */
  private static String readLine(InputStream in)
    throws IOException
  {
    String line = "";
    ByteArrayOutputStream sb = new ByteArrayOutputStream();
    char data;
    // The loop runs only while available() is above zero, so a stream that reports zero before its
    // real end ends the line early. Every reader in this class relies on the same test to detect
    // end of file.
    while (in.available() > 0)
    {
      // Each byte is collected as read, and a completed line is decoded as UTF-8. Only the
      // newline byte has any meaning to this method.
      data = (char) (in.read());
      sb.write(data);
      if (data == '\n')
      {
        line = new String(sb.toByteArray(), StandardCharsets.UTF_8);
        // readLine checks only the first character of each completed line. A line whose first
        // character is '#' is dropped and reading goes on to the next line. Index 0 is reached
        // through INDX_E_NAME, and that works only because that constant is zero.
        if (line.charAt(INDX_E_NAME) == '#')
        {
          sb.reset();
        }
        else
        {
          break;
        }
      }
    }
    if (sb.size() > 0)
    {
      line = new String(sb.toByteArray(), StandardCharsets.UTF_8);
    }
    // When the stream ends before a newline arrives, the partial text is still returned. If that
    // text is a '#' line, or the stream was already drained, the result is "" rather than null, so
    // callers must be ready for empty strings.
    if (line.isEmpty() || line.charAt(INDX_E_NAME) == '#')
    {
      line = "";
    }
    return line;
  }

  /**
   * Create a TagGroupInfo object representing the tag-group whose information
   * is provided in the given line.
   */
  private static BTagGroupInfo addTagInfoForGroup(BHsTagDictionary dictionary, String ins[])
  {
    if (ins.length < INDX_E_MIN)
    {
      LOGGER.warning("tag group elems are less than " + INDX_E_MIN
        + " elements: " + Arrays.toString(ins));
      return null;
    }

    try
    {
      // Create a tagGroup and its tag list
      BTagGroupInfo tagGroup = new BTagGroupInfo();

      // The tags column is split on spaces. Each entry is either a tag name or name(value), where
      // the value overrides that tag's default.
      String tagKeys[] = TextUtil.splitAndTrim(ins[INDX_E_TAGS], ' ');

      // Check for any default values defined in cvsTag string (.e.g . foo(100)
      String[] defaultValues = parseDefaultValues(tagKeys);

      for (int i = 0; i < tagKeys.length; i++)
      {
        String key = tagKeys[i];
        BTagInfo tagInfo = (BTagInfo) dictionary.getTagDefinitions().get(key);

        if (tagInfo == null)
        { // this key is undefined
          LOGGER.log(Level.WARNING, "undefined tag for group: {0}", tagKeys[i]);
        }
        else
        {
          BTagInfo addTagInfo = (BTagInfo) tagInfo.newCopy();

          BIDataValue defaultValue = tagInfo.getDefaultValue();

          // check to see if we have any tag values overrides from the tag definition
          if ((addTagInfo instanceof BSimpleTagInfo)
            && !(defaultValue instanceof BMarker)
            && !defaultValues[i].isEmpty())
          {
            // only override the default tag value defined in tags.csv if any override
            // is specified in equip.csv
            BIDataValue overrideValue = stringToDataValue(defaultValues[i], defaultValue.getType());

            if (overrideValue != null)
            { // we have a new overrideValue
              ((BSimpleTagInfo) addTagInfo).setDefaultValue(overrideValue);
            }
          }

          // check the tags validity against the HS default validity
          BTagRuleCondition validity = tagInfo.getValidity();
          if ((validity instanceof BAlways))
          {
            // This changes the group's copy, not the shared definition in the dictionary, so
            // every group built gets the control-point validity.
            addTagInfo.setValidity(new BIsTypeCondition(BControlPoint.TYPE));
          }

          tagGroup.getTagList().add(key, addTagInfo);
        }
      }

      // Columns 2 to 5 of the row build the group's validity, and a row with none of them set
      // leaves the validity unchanged.
      BTagRuleCondition ruleCondition = makeValidityRule(ins[INDX_E_HAS_TAGS],
        ins[INDX_E_IS_TYPE],
        ins[INDX_E_HAS_ANCESTOR],
        ins[INDX_E_FILTER]);
      if (ruleCondition != null)
      {
        tagGroup.setValidity(ruleCondition);
      }
      // Done -- return this tag group
      return tagGroup;

    }
    catch (Exception e)
    {
      LOGGER.log(Level.WARNING, "AddTagInfoForGroup: " + e + " for line: "
        + Arrays.toString(ins), e);
      return null;
    }
  }

  private static BIDataValue stringToDataValue(String fromValue, Type toType)
  {
    // Each check depends on toType.is, so a subtype matches the first of its supertypes listed
    // here. Any other type gives null, which means no override is applied.
    if (toType.is(BString.TYPE))
    {
      return BString.make(fromValue);
    }
    if (toType.is(BInteger.TYPE))
    {
      return BInteger.make(fromValue);
    }
    if (toType.is(BLong.TYPE))
    {
      return BLong.make(fromValue);
    }
    if (toType.is(BDouble.TYPE))
    {
      return BDouble.make(fromValue);
    }
    if (toType.is(BFloat.TYPE))
    {
      return BFloat.make(fromValue);
    }
    if (toType.is(BBoolean.TYPE))
    {
      return BBoolean.make(fromValue);
    }

    LOGGER.warning("stringToDataValue: unsupported type: " + fromValue + " to " + toType);

    return null;
  }

  private static String[] parseDefaultValues(String[] tagKeys)
  {
    String[] defValues = new String[tagKeys.length];

    for (int i = 0; i < tagKeys.length; i++)
    {
      String thisTagKey = tagKeys[i];
      // Check for, then override the default values defined in cvsTag string (.e.g . foo(100)
      int c1 = thisTagKey.indexOf('(');
      int c2 = thisTagKey.indexOf(')');

      // A key with no parentheses gets "". A "(" at index 0, a missing ")" or reversed parentheses
      // leave the entry null and the key unchanged.
      if (c1 < 0 && c2 < 0)
      { // no override defined
        defValues[i] = "";
      }
      else if (c1 > 0 && c2 > c1)
      { // override defined
        defValues[i] = thisTagKey.substring(c1 + 1, c2);
        tagKeys[i] = thisTagKey.substring(0, c1);
      }
      else
      {
        if (LOGGER.isLoggable(Level.WARNING))
        {
          LOGGER.warning("Invalid tagGroup tag formatting ( tag(value): " + tagKeys[i]);
        }
      }
    }

    return defValues;
  }

  private static BTagRuleCondition makeValidityRule(String hasTags,
                                                    String isTypes,
                                                    String hasAncestors,
                                                    String filter)
  {

    // condCount counts how many of the four columns produced a condition. One gives that condition
    // alone, two or more give an AND, and none gives null.
    int condCount = 0;
    BBooleanFilter hasTagsCond = null;
    if (hasTags != null && !hasTags.isEmpty())
    { // create boolean filter
      String condFilter = parseConditionString(hasTags, "or");
      if (condFilter != null)
      {
        hasTagsCond = new BBooleanFilter(condFilter);
        condCount++;
      }
    }

    BHasAncestor ancestorCond = null;
    if (hasAncestors != null && !hasAncestors.isEmpty())
    {
      String condFilter = parseConditionString(hasAncestors, "or");
      if (condFilter != null)
      {
        ancestorCond = new BHasAncestor(condFilter);
        condCount++;
      }
    }
    BBooleanFilter filterCond = null;
    if (filter != null && !filter.isEmpty())
    {
      filterCond = new BBooleanFilter(filter);
      condCount++;
    }
    BValue value = null; // We'll narrow it later as needed
    if (isTypes != null && !isTypes.isEmpty())
    {
      String[] types = TextUtil.splitAndTrim(isTypes, ' ');
      if (types != null && types.length > 0)
      {
        List<BIsTypeCondition> conditions = new ArrayList<>(types.length);
        for (String type : types)
        {
          // An unresolved type name may throw here, and the exception goes up to the caller's
          // catch.
          BTypeSpec typeSpec = BTypeSpec.make(type);
          if (typeSpec != null)
          {
            conditions.add(new BIsTypeCondition(typeSpec.getResolvedType()));
          }
        }
        if (!conditions.isEmpty())
        {
          if (conditions.size() == 1)
          {
            value = conditions.get(0);
          }
          else
          {
            value = new BOr();
            for (BIsTypeCondition cond : conditions)
            {
              // append in order
              ((BTagRuleCondition) value).add("t?", cond, 1, null);
            }
          }
          condCount++;
        }
      }
    }

    // put together the rules based on how many non-null properties we have....
    // if only one, just use it alone.
    // otherwise, create BFilterExpressions to "and" the terms together as needed.
    switch (condCount)
    {
      case 1: // return alone, no and/or nodes.
        if (hasTagsCond != null)
        {
          return hasTagsCond;
        }
        if (ancestorCond != null)
        {
          return ancestorCond;
        }
        if (filterCond != null)
        {
          return filterCond;
        }
        if (value != null)
        {
          return (BTagRuleCondition) value;
        }
        return null;
      case 4:
      case 3:
      case 2:
        BAnd andCond = new BAnd();
        if (hasTagsCond != null)
        {
          andCond.add("a?", hasTagsCond, 1, null);
        }
        if (value != null)
        {
          andCond.add("a?", value, 1, null);
        }

        // When both ancestor and filter exist, the two are ORed together inside the AND. For
        // example, with has-tags, ancestor and filter set, the result is has-tags AND (ancestor OR
        // filter).
        BOr orCond = new BOr();
        if (ancestorCond != null && filterCond != null)
        {
          orCond.add("o?", ancestorCond, 1, null);
          orCond.add("o?", filterCond, 1, null);
          andCond.add("a?", orCond, 1, null);
        }
        else
        {
          if (ancestorCond != null)
          {
            andCond.add("a?", ancestorCond, 1, null);
          }
          if (filterCond != null)
          {
            andCond.add("a?", filterCond, 1, null);
          }
        }
        return andCond;
      default:
        return null;
    }
  }

  /**
   * Each space-separated name gets the "hs:" prefix and the names are joined by the operator. For
   * example, "site floor" with "or" gives "hs:site or hs:floor".
   */
  private static String parseConditionString(String list, String operator)
  {
    String[] ancestors = TextUtil.splitAndTrim(list.trim(), ' ');
    if (ancestors.length == 1)
    {
      // There is only one ancestor
      return HS_NAME_SPACE + ':' + ancestors[0];
    }
    if (ancestors.length > 1)
    {
      // Build the string expression for the filter
      StringBuilder condFilter = new StringBuilder(HS_NAME_SPACE + ':' + ancestors[0]);
      for (int i = 1; i < ancestors.length; i++)
      {
        condFilter.append(' ').append(operator).append(' ')
          .append(HS_NAME_SPACE).append(':').append(ancestors[i]);
      }
      return condFilter.toString();
    }
    else
    {
      return null;
    }
  }

  //////////////////////////////////////////////////////
  // Attributes
  //////////////////////////////////////////////////////

  private static final HashMap<String, Type> tagTypeMap = new HashMap<>(11);
  private static final Logger LOGGER = Logger.getLogger("tag.haystack");
  private static final Lexicon LEX = Lexicon.make("haystack");

  private static final String HS_NAME_SPACE = "hs";

  private static final int PRECISION_2 = 2;

  private static final int INDX_E_NAME = 0;
  private static final int INDX_E_REMOVE = 1;
  private static final int INDX_E_HAS_TAGS = 2;
  private static final int INDX_E_IS_TYPE = 3;
  private static final int INDX_E_HAS_ANCESTOR = 4;
  private static final int INDX_E_FILTER = 5;
  private static final int INDX_E_TAGS = 6;
  private static final int INDX_E_MIN = 7;
  /**
   * This constant and NAME_AND_TYPE_MIN_LENGTH below are not referenced anywhere in this class.
   */
  private static final int NAME_AND_REMOVE_MIN_LENGTH = 2;

  // tags.csv column indexes
  private static final int INDX_T_NAME = 0;
  private static final int INDX_T_TYPE = 1;
  private static final int INDX_T_VERSION = 1;
  private static final int INDX_T_SMART_TYPE = 2;
  private static final int INDX_T_IMP_HAS_TAGS = 3;
  private static final int INDX_T_IMP_IS_TYPE = 4;
  private static final int INDX_T_IMP_HAS_ANCESTORS = 5;
  private static final int INDX_T_IMP_FILTER = 6;
  private static final int INDX_T_VR_HAS_TAGS = 7;
  private static final int INDX_T_VR_IS_TYPE = 8;
  private static final int INDX_T_VR_HAS_ANCESTORS = 9;
  private static final int INDX_T_VR_FILTER = 10;
  private static final int INDX_T_UNITS = 11;
  private static final int NAME_AND_TYPE_MIN_LENGTH = 2;

  private static final String VERSION_STR = "version";
  private static final String MERGE_VERSION_STR = "$$version";

  static
  {
    // The keys are lower-case type names from the Type column, which is lower-cased before lookup.
    // The Haystack date, time and datetime kinds all map to BAbsTime.
    tagTypeMap.put("marker", BMarker.TYPE);
    tagTypeMap.put("bool", BBoolean.TYPE);
    tagTypeMap.put("number", BDouble.TYPE);

    tagTypeMap.put("str", BString.TYPE);
    tagTypeMap.put("uri", BString.TYPE);

    tagTypeMap.put("ref", BOrd.TYPE);

    tagTypeMap.put("date", BAbsTime.TYPE);
    tagTypeMap.put("time", BAbsTime.TYPE);
    tagTypeMap.put("datetime", BAbsTime.TYPE);

    tagTypeMap.put("obj", BString.TYPE);
    tagTypeMap.put("coord", BString.TYPE);
  }

}
