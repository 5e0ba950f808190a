/*
 * Imports a tag dictionary from a CSV file into a fresh scratch dictionary, then copies it over
 * the live dictionary only when the two differ. ImportTagDictionary reads the file one row at a
 * time through readLine and getRowValues. A section keyword in the first column switches a state,
 * and each row goes to importTagData, importGroupData, importRelationData or importRuleData, which
 * use makeValidityRule to turn the condition columns into a condition tree. isEquivalent decides
 * whether anything changed, and updateTagDictionary replaces the destination's contents with
 * copies. saveDataPolicyInfo and restoreDataPolicies let callers carry data policies, keyed by
 * parent name, across such a replace.
 */
package com.tridium.tagdictionary.util;

import com.tridium.tagdictionary.condition.BAnd;
import com.tridium.tagdictionary.condition.BBooleanFilter;
import com.tridium.tagdictionary.condition.BHasAncestor;
import com.tridium.tagdictionary.condition.BHasRelation;
import com.tridium.tagdictionary.condition.BIsTypeCondition;
import com.tridium.tagdictionary.condition.BOr;
import com.tridium.util.CompUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.data.BIDataValue;
import javax.baja.file.BIFile;
import javax.baja.file.types.text.BCsvFile;
import javax.baja.gx.BColor;
import javax.baja.naming.BOrd;
import javax.baja.naming.NullOrdException;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.SyntaxException;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelation;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Type;
import javax.baja.tag.Id;
import javax.baja.tag.RelationInfo;
import javax.baja.tag.TagGroupInfo;
import javax.baja.tag.TagInfo;
import javax.baja.tagdictionary.BRelationInfo;
import javax.baja.tagdictionary.BRelationInfoList;
import javax.baja.tagdictionary.BSimpleTagInfo;
import javax.baja.tagdictionary.BSmartTagDictionary;
import javax.baja.tagdictionary.BTagDictionary;
import javax.baja.tagdictionary.BTagGroupInfo;
import javax.baja.tagdictionary.BTagGroupInfoList;
import javax.baja.tagdictionary.BTagInfo;
import javax.baja.tagdictionary.BTagInfoList;
import javax.baja.tagdictionary.BTagRule;
import javax.baja.tagdictionary.BTagRuleCondition;
import javax.baja.tagdictionary.BTagRuleList;
import javax.baja.tagdictionary.TagRule;
import javax.baja.tagdictionary.data.BDataPolicy;
import javax.baja.units.BUnit;
import javax.baja.units.UnitDatabase;
import javax.baja.units.UnitException;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;

/**
 * Holder of static helpers; it implements the constant interface to reach the parallel type tables
 * that decodeTagType searches.
 */
public final class ImportUtil implements ImportExportConst
{

  /**
   * One line of an import report plus the color to show it in; ImportTagDictionary uses red for
   * errors and black for counts and status.
   */
  public static class ResultInfo
  {
    public static ResultInfo make(String info,  BColor foreground)
    {
      return new ResultInfo(info,foreground);
    }

    private ResultInfo(String info, BColor foreground)
    {
      this.info = info;
      this.foreground = foreground;
    }

    public String getInfo()
    {
      return info;
    }

    /**
     * @deprecated Use {@link #getForeground} instead.
     */
    @Deprecated
    public BColor getForground()
    {
      return foreground;
    }

    public BColor getForeground()
    {
      return foreground;
    }

    String info;
    BColor foreground;
  }

  /**
   * A saved copy of a data policy, with the name of the tag or tag group that held it and a flag
   * saying which definitions list that parent sits in, so restoreDataPolicies can find the parent
   * again after the lists were replaced.
   */
  public static class DataPolicyInfo
  {
    public static DataPolicyInfo make(String tagId, boolean isTagGroupInfo, BDataPolicy dataPolicy)
    {
      return new DataPolicyInfo(tagId, isTagGroupInfo, dataPolicy);
    }

    private DataPolicyInfo(String tagId, boolean isTagGroupInfo, BDataPolicy dataPolicy)
    {
      this.tagId = tagId;
      this.isTagGroupInfo = isTagGroupInfo;
      this.dataPolicy = dataPolicy;
    }

    public String getTagId()
    {
      return tagId;
    }

    public boolean isTagGroupInfo()
    {
      return isTagGroupInfo;
    }

    public BDataPolicy getDataPolicy()
    {
      return dataPolicy;
    }

    String tagId;
    boolean isTagGroupInfo;
    BDataPolicy dataPolicy;
  }

  /**
   * Overwrites dest with the source's namespace, tags, tag groups, relations and tag rules. A
   * frozen dest is unfrozen for the edits, and the finally block restores its original frozen
   * state even when a step throws. dest is leased before its children are read and replaced.
   */
  public static void updateTagDictionary(BTagDictionary source, BTagDictionary dest, Context cx)
  {
    boolean isFrozen = dest.getFrozen();
    if (isFrozen)
    {
      dest.setFrozen(false);
    }
    try
    {
      dest.lease(Integer.MAX_VALUE);
      dest.set(BTagDictionary.namespace, BString.make(source.getNamespace()), cx);
      updateTags(source.getTagDefinitions(), dest.getTagDefinitions(), cx);
      updateTagGroups(source.getTagGroupDefinitions(), dest.getTagGroupDefinitions(), cx);
      updateRelations(source.getRelationDefinitions(), dest.getRelationDefinitions(), cx);
      try
      {
        // Both sides are read by the smart dictionary's tagRules slot; when either value is not a
        // BTagRuleList (for example, a plain dictionary), the rules are left as they are. Any
        // exception in this block is printed and does not stop the method.
        BValue destTagRuleList = dest.get(BSmartTagDictionary.tagRules);
        BValue sourceTagRuleList = source.get(BSmartTagDictionary.tagRules);
        if (destTagRuleList instanceof BTagRuleList && sourceTagRuleList instanceof BTagRuleList)
        {
          destTagRuleList.asComponent().removeAll(cx);
          SlotCursor<Property> cursor = sourceTagRuleList.asComponent().getProperties();
          while (cursor.next(TagRule.class))
          {
            BComponent tagRule = (BComponent) cursor.get();
            destTagRuleList.asComponent().add(tagRule.getName(), tagRule.newCopy(true), cx);
          }
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    finally
    {
      dest.setFrozen(isFrozen);
    }
  }

  /**
   * Clear-and-copy: every child of destList is removed, then each TagInfo child of the source is
   * deep-copied in under its own slot name. Source children that are not TagInfo are not carried
   * over.
   */
  public static void updateTags(BTagInfoList sourceList, BTagInfoList destList, Context cx)
  {
    destList.removeAll(cx);
    SlotCursor<Property> cursor = sourceList.getProperties();
    while (cursor.next(TagInfo.class))
    {
      BComponent tag = (BComponent) cursor.get();
      destList.add(tag.getName(), tag.newCopy(true), cx);
    }
  }

  /**
   * Unlike tags and relations, groups are merged in place. A dest group whose name is missing from
   * source, or that is not a BTagGroupInfo, is removed. A matching group keeps its component but
   * takes the source's validity and tag list. Source groups absent from dest are added as deep
   * copies.
   */
  public static void updateTagGroups(BTagGroupInfoList sourceList, BTagGroupInfoList destList, Context cx)
  {
    // Removals are deferred until after the loop, so the list is not changed while its cursor
    // walks it.
    List<String> toRemove = new ArrayList<>();
    SlotCursor<Property> destCursor = destList.getProperties();
    while (destCursor.next(TagGroupInfo.class))
    {
      if (!(destCursor.get() instanceof BTagGroupInfo))
      {
        String name = ((TagGroupInfo) destCursor.get()).getName();
        LOGGER.fine(() -> "Tag group " + name + " in the destination dictionary removed " +
          "because it does not extend BTagGroupInfo");
        toRemove.add(name);
      }
      else
      {
        BTagGroupInfo destTagGroup = (BTagGroupInfo) destCursor.get();
        BTagGroupInfo sourceTagGroup = (BTagGroupInfo) sourceList.get(destTagGroup.getName());
        if (sourceTagGroup != null)
        {
          destTagGroup.setValidity((BTagRuleCondition) sourceTagGroup.getValidity().newCopy(true));
          updateTags(sourceTagGroup.getTagList(), destTagGroup.getTagList(), cx);
          Property slot = destTagGroup.getPropertyInParent();
          // Clears the bit with value 4 from this group's slot flags in destList and leaves the
          // other bits unchanged.
          destList.setFlags(slot, destList.getFlags(slot) & ~4, cx);
        }
        else
        {
          toRemove.add(destTagGroup.getName());
        }
      }
    }
    toRemove.forEach(name -> destList.remove(name));

    // Second pass: names still present after the first pass are skipped, so only groups new in
    // source are copied in. Only BTagGroupInfo children of source are considered here.
    SlotCursor<Property> sourceCursor = sourceList.getProperties();
    while (sourceCursor.next(BTagGroupInfo.class))
    {
      BTagGroupInfo sourceTagGroup = (BTagGroupInfo) sourceCursor.get();
      String name = sourceTagGroup.getName();
      if (destList.get(name) == null)
      {
        destList.add(name, sourceTagGroup.newCopy(true), cx);
      }
    }
  }

  /**
   * Same clear-and-copy as updateTags, for RelationInfo children.
   */
  public static void updateRelations(BRelationInfoList sourceList, BRelationInfoList destList, Context cx)
  {
    destList.removeAll(cx);
    SlotCursor<Property> cursor = sourceList.getProperties();
    while (cursor.next(RelationInfo.class))
    {
      BComponent relation = (BComponent) cursor.get();
      destList.add(relation.getName(), relation.newCopy(true), cx);
    }
  }

  /**
   * Returns the report lines instead of throwing for bad content. The ord is resolved against the
   * dictionary; a file that is not CSV returns one red line and changes nothing. The scratch
   * dictionary is smart when the target is smart. It copies the target's frozen flag, which
   * isEquivalent compares but the file cannot express.
   */
  public static ArrayList<ResultInfo> ImportTagDictionary(BTagDictionary dictionary, BOrd file)
  {
    ArrayList<ResultInfo> results = new ArrayList<>();
    LOGGER.fine("Importing tagDictionary from: " + file);
    BIFile inFile = (BIFile) file.resolve(dictionary).get();
    if (!(inFile instanceof BCsvFile))
    {
      results.add(ResultInfo.make("File must be a csv file!", BColor.red));
      return results;
    }
    BTagDictionary newDictionary = dictionary.getType().is(BSmartTagDictionary.TYPE) ? new BSmartTagDictionary() :
                                   new BTagDictionary();
    newDictionary.setImportDictionaryOrd(dictionary.getImportDictionaryOrd());
    newDictionary.setFrozen(dictionary.getFrozen());

    try
    {
      BCsvFile csvFile = (BCsvFile)inFile;
      InputStream in = csvFile.getInputStream();
      // Section state: 0 expects the namespace row, 1 ignores rows until the next keyword, 2 tags,
      // 3 tag groups, 4 relations, 5 rules.
      int state = 0;
      // lastGroup and lastRule carry the current group or rule name onto continuation rows whose
      // name column is blank.
      String lastGroup = "";
      String lastRule = "";
      boolean hasProcessException = false;
      // Set when a row has fewer than twelve columns; like a blank namespace, it ends the loop
      // after that row's error is recorded.
      boolean itsALie = false;
      boolean blankNamespace = false;
      int tagCount = 0;
      int groupCount = 0;
      int relationCount = 0;
      int ruleCount = 0;
      // Counts rows that passed the column check, comment rows included, for the "row N" prefix of
      // error messages.
      int row = 0;

      while (in.available() > 0 && !blankNamespace && !itsALie)
      {
        try
        {
          String[] rowValues = getRowValues(in);
          // The import methods read columns 0 through 11, so each row must split into at least
          // twelve values.
          if (rowValues.length<12) {
            itsALie = true;
            throw new RuntimeException(LEX.get("import.invalidRowFormat.columns"));
          }
          row++;
          String value0 = rowValues[0];
          // Comment rows are skipped only after the column check above, so they too must carry
          // twelve columns.
          if (value0.startsWith("#"))
          {
            continue;
          }
          // A keyword in column 0 selects the section, and that same row then falls through to the
          // switch, so a keyword row can carry data; for example, "namespace,xyz,..." sets the
          // namespace from column 1. Any other non-empty column 0 leaves the state unchanged.
          if (!value0.isEmpty())
          {
            if (value0.equalsIgnoreCase("namespace"))
            {
              state = 0;
            }
            else if (value0.equalsIgnoreCase("TagDefinitions"))
            {
              state = 2;
            }
            else if (value0.equalsIgnoreCase("TagGroupDefinitions"))
            {
              state = 3;
            }
            else if (value0.equalsIgnoreCase("RelationDefinitions"))
            {
              state = 4;
            }
            else if (value0.equalsIgnoreCase("RuleDefinitions"))
            {
              state = 5;
            }
          }
          switch (state)
          {
            // Because state starts at 0, the first non-comment row is taken as the namespace row
            // even without the keyword. Moving to state 1 stops later rows from being read as
            // namespaces. A blank value ends the import with the "row 1" message.
            case 0:
              LOGGER.fine(() -> "Setting namespace: " + rowValues[1]);
              blankNamespace = rowValues[1].isEmpty();
              newDictionary.setNamespace(rowValues[1]);
              state = 1;
              break;
            // Counts rows that name a tag in column 3; importTagData ignores the others.
            case 2:
              if (!rowValues[3].isEmpty())
              {
                tagCount++;
              }
              importTagData(newDictionary, rowValues);
              break;
            // A group is counted when column 2 differs from the previous group name. Rows g1, g1,
            // g2 count two, but g1, g2, g1 count three.
            case 3:
              String thisGroup = rowValues[2];
              if (!thisGroup.isEmpty() && !thisGroup.equals(lastGroup))
              {
                groupCount++;
              }
              lastGroup = importGroupData(newDictionary, lastGroup, rowValues);
              break;

            case 4:
              if (!rowValues[3].isEmpty())
              {
                relationCount++;
              }
              importRelationData(newDictionary, rowValues);
              break;

            // Every row with a rule name in column 1 is counted; unlike groups, repeats are not
            // collapsed.
            case 5:
              if (!rowValues[1].isEmpty())
              {
                ruleCount++;
              }
              lastRule = importRuleData(newDictionary, lastRule, rowValues);
              break;

          }
        }
        catch (Exception e)
        {
          // A failing row adds a red "row N: message" line and marks the file as failed, and
          // reading continues with the next row.
          results.add(ResultInfo.make(LEX.getText("row") + ' ' + row + ": " +  e.getMessage(),
                                   BColor.red));
          hasProcessException = true;
        }
      }

      // A blank namespace takes precedence. After that, any row error means the dictionary is left
      // untouched and only a summary line is added. Otherwise the counts are reported, and the
      // target is replaced only when the scratch dictionary differs.
      if (blankNamespace)
      {
        results.add(ResultInfo.make(LEX.getText("row") + " 1: " + LEX.getText("import.blankNamespace"), BColor.red));
      }
      else if (hasProcessException)
      {
        results.add(ResultInfo.make(LEX.getText("import.fileErrors", new Object[] { inFile.getFileName() }), BColor.red));
      }
      else
      {
        if (tagCount>0)
        {
          results.add(ResultInfo.make(LEX.getText("import.processTags", new Object[] {tagCount}), BColor.black));
        }
        if (groupCount>0)
        {
          results.add(ResultInfo.make(LEX.getText("import.processGroups",  new Object[] {groupCount}), BColor.black));
        }
        if (relationCount>0)
        {
          results.add(ResultInfo.make(LEX.getText("import.processRelations",  new Object[] {relationCount}), BColor.black));
        }
        if (ruleCount>0)
        {
          results.add(ResultInfo.make(LEX.getText("import.processRules", new Object[] {ruleCount}), BColor.black));
        }
        if (!equivalent(dictionary, newDictionary))
        {
          String msg = LEX.getText("import.wasLoaded", new Object[] {dictionary.getName(), inFile.getFileName()});
          results.add(ResultInfo.make(msg, BColor.black));
          LOGGER.fine(() -> msg);
          // Copies into the live dictionary under importContext, so changes are made with that
          // context rather than a null one.
          updateTagDictionary(newDictionary, dictionary, BTagDictionary.importContext);
        }
        else
        {
          String msg = LEX.getText("import.uptodate", new Object[] {dictionary.getName()});
          results.add(ResultInfo.make(msg, BColor.black));
          LOGGER.fine(() -> msg);
        }
      }

      if (in != null)
      {
        in.close();
      }
    }
    catch (Exception e)
    {
      // Any failure outside a single row, such as reading the stream or applying the update,
      // becomes a red line carrying the exception message.
      results.add(ResultInfo.make(e.getMessage(), BColor.red));
      e.printStackTrace();
    }
    return results;
  }

  /**
   * Both overloads delegate to the same comparison; overload resolution only picks by the declared
   * argument types.
   */
  public static boolean equivalent(BTagDictionary dict1, BTagDictionary dict2)
  {
    return isEquivalent(dict1, dict2);
  }

  public static boolean equivalent(BSmartTagDictionary dict1, BSmartTagDictionary dict2)
  {
    return isEquivalent(dict1, dict2);
  }

  /**
   * Compares namespace, frozen flag, tag definitions, tag group definitions, relations, and then
   * rules, in that order. It returns false at the first difference and logs which part differed.
   * Rules count only when both dictionaries are smart. Exactly one smart dictionary is never
   * equivalent, and two plain ones are equivalent once relations match.
   */
  private static boolean isEquivalent(BTagDictionary dict1, BTagDictionary dict2)
  {
    dict1.lease(Integer.MAX_VALUE);
    dict2.lease(Integer.MAX_VALUE);

    if (!dict1.getNamespace().equals(dict2.getNamespace()))
    {
      LOGGER.fine(() -> "Namespace 1 (" + dict1.getNamespace() + ") does not match namespace 2 ("
        + dict2.getNamespace() + ')');
      return false;
    }

    if (dict1.getFrozen() != dict2.getFrozen())
    {
      LOGGER.fine(() -> "IsFrozen 1 (" + dict1.getFrozen() + ") does not match isFrozen 2 ("
        + dict2.getFrozen() + ')');
      return false;
    }

    if (!dict1.getTagDefinitions().equivalent(dict2.getTagDefinitions()))
    {
      LOGGER.fine("Tags in 1 do not match tags in 2");
      return false;
    }

    if (!dict1.getTagGroupDefinitions().equivalent(dict2.getTagGroupDefinitions()))
    {
      LOGGER.fine("Tag groups in 1 do not match tag groups in 2");
      return false;
    }

    if (!dict1.getRelationDefinitions().equivalent(dict2.getRelationDefinitions()))
    {
      LOGGER.fine("Relations in 1 do not match relations in 2");
      // At FINER level, the relations are also compared pairwise by child index to log which
      // positions differ. This only adds log lines and never changes the result, and its
      // exceptions are logged and swallowed.
      if (LOGGER.isLoggable(Level.FINER))
      {
        try
        {
          BComponent[] relations1 = dict1.getRelationDefinitions().getChildComponents();
          BComponent[] relations2 = dict2.getRelationDefinitions().getChildComponents();
          if (relations1.length != relations2.length)
          {
            LOGGER.finer("Relation component counts do not match; dict1: " + relations1.length + ", dict2: " + relations2.length);
          }
          else
          {
            for (int i = 0; i < relations1.length; i++)
            {
              BComponent relation1 = relations1[i];
              BComponent relation2 = relations2[i];
              if (!relation1.equivalent(relation2))
              {
                LOGGER.finer("Relations at " + i + " are not equivalent; dict1: " + relation1 + ", dict2: " + relation2);
              }
            }
          }
        }
        catch (Exception e)
        {
          LOGGER.log(Level.FINER, "Exception checking relation equivalency", e);
        }
      }
      return false;
    }

    boolean isSmart1 = false;
    boolean isSmart2 = false;
    isSmart1 = dict1 instanceof BSmartTagDictionary;
    isSmart2 = dict2 instanceof BSmartTagDictionary;

    if (isSmart1 || isSmart2)
    {
      if (isSmart1 && isSmart2)
      {
        if (!((BSmartTagDictionary) dict1).getTagRules().equivalent(((BSmartTagDictionary) dict2).getTagRules()))
        {
          LOGGER.fine("Tag rules in 1 do not match tag rules in 2");
          // Same FINER diagnostic as for relations, pairing rules by child index.
          if (LOGGER.isLoggable(Level.FINER))
          {
            try
            {
              BComponent[] rules1 = ((BSmartTagDictionary) dict1).getTagRules().getChildComponents();
              BComponent[] rules2 = ((BSmartTagDictionary) dict2).getTagRules().getChildComponents();
              if (rules1.length != rules2.length)
              {
                LOGGER.finer("Rule component counts do not match; dict1: " + rules1.length + ", dict2: " + rules2.length);
              }
              else
              {
                for (int i = 0; i < rules1.length; i++)
                {
                  BComponent rule1 = rules1[i];
                  BComponent rule2 = rules2[i];
                  if (!rule1.equivalent(rule2))
                  {
                    LOGGER.finer("Rules at " + i + " are not equivalent; dict1: " + rule1 + ", dict2: " + rule2);
                  }
                }
              }
            }
            catch (Exception e)
            {
              LOGGER.log(Level.FINER, "Exception checking rule equivalency", e);
            }
          }
          return false;
        }
      }
      else
      {
        LOGGER.fine("Both dictionaries are not smart tag dictionaries");
        return false;
      }
    }
    return true;
  }

  /**
   * Column 3 is the relation name and column 5 an optional relation type spec; a row with a blank
   * name is ignored.
   */
  private static void importRelationData(BTagDictionary newDictionary, String[] values)
    throws Exception
  {
    String relationId = values[3];
    if (relationId.isEmpty())
    {
      return;
    }
    BRelationInfoList relationInfos = newDictionary.getRelationDefinitions();
    relationInfos.add(relationId, makeRelationInfo(values[5]));
    LOGGER.fine(() -> "Relation: " + relationId + " added.");
  }

  /**
   * Columns used: 2 is the group name, 3 a tag name, and 6 to 10 the validity columns, with column
   * 8 defaulting to "baja:Component". A row naming a group creates it or reuses it and replaces
   * its validity, so the last row naming a group decides that validity. A blank column 2 continues
   * the previous group; for example, "g1,tagA" then ",tagB" puts both tags in g1. The return value
   * becomes lastGroup for the next row.
   */
  private static String importGroupData(BTagDictionary newDictionary, String lastGroup, String[] values)
    throws Exception
  {
    BTagGroupInfo groupInfo;
    String groupName = values[2];
    // Blank group name with no earlier group: the row belongs to nothing and is skipped.
    if (groupName.isEmpty() && (lastGroup == null || lastGroup.isEmpty()))
    {
      return "";
    }
    BTagGroupInfoList groupInfos = newDictionary.getTagGroupDefinitions();
    groupInfo = null;
    String currentGroup;
    if (!groupName.isEmpty())
    {
      currentGroup = groupName;
      String validTypes = values[8];
      if (validTypes == null || validTypes.isEmpty())
      {
        validTypes = "baja:Component";
      }
      groupInfo = (BTagGroupInfo) groupInfos.get(groupName);
      if (groupInfo==null)
      {
        Property newGroup = groupInfos.add(groupName, new BTagGroupInfo());
        groupInfo = (BTagGroupInfo) groupInfos.get(newGroup);
        LOGGER.fine(() -> "TagGroup: " + groupName + " added");
      }
      groupInfo.setValidity(makeValidityRule(values[6], values[7], validTypes, values[9], values[10]));
    }
    else
    {
      currentGroup = lastGroup;
    }
    if (groupInfo==null)
    {
      groupInfo = (BTagGroupInfo) groupInfos.get(currentGroup);
    }
    if (groupInfo==null)
    {
      LOGGER.severe(currentGroup + "TagGroup could not be found!");
      return currentGroup;
    }
    if (values[3].isEmpty())
    {
      return currentGroup;
    }

    // The tag is looked up under the dictionary's namespace, so it must already be defined by an
    // earlier TagDefinitions row. A copy of that definition goes into the group's tag list.
    TagInfo tagInfo = newDictionary.getTagDefinitions()
      .getTag(Id.newId(newDictionary.getNamespace(), values[3]))
      .orElseThrow(() -> new Exception("Group Tag: \"" + values[3] + "\" tag is not defined " +
        "in TagDefinitions"));
    groupInfo.getTagList().add(tagInfo.getName(), ((BTagInfo)tagInfo).newCopy());
    LOGGER.fine(() -> "TagGroup: " + currentGroup + '.' + values[3] + " added.");

    return currentGroup;
  }

  /**
   * Rules are allowed only in a smart dictionary. The check comes before the blank-row shortcut,
   * so every row of a RuleDefinitions section fails in a plain one, the keyword row included.
   * Column 1 is the rule name and columns 6 to 10 give its condition. Column 3 is a tag or, when
   * column 4 says "Relation", a relation. When column 3 is blank, column 2 names a tag group.
   */
  private static String importRuleData(BTagDictionary newDictionary, String lastRule, String[] values)
    throws Exception
  {
    BTagRule ruleInfo;
    String ruleName = values[1];
    if (!newDictionary.getType().is(BSmartTagDictionary.TYPE))
    {
      throw new Exception(LEX.getText("import.notSmartTagDictionary"));
    }
    if (ruleName.isEmpty() && (lastRule == null || lastRule.isEmpty()))
    {
      return "";
    }
    BSmartTagDictionary smartDictionary = (BSmartTagDictionary)newDictionary;
    BTagRuleList ruleInfos = smartDictionary.getTagRules();
    ruleInfo = null;
    String currentRule;
    if (!ruleName.isEmpty())
    {
      currentRule = ruleName;
      String validTypes = values[8];
      if (validTypes == null || validTypes.isEmpty())
      {
        validTypes = "baja:Component";
      }
      ruleInfo = (BTagRule) ruleInfos.get(ruleName);
      if (ruleInfo==null)
      {
        Property newRule = ruleInfos.add(ruleName, new BTagRule());
        ruleInfo = (BTagRule) ruleInfos.get(newRule);
        LOGGER.fine(() -> "TagRule: " + ruleName + " added");
      }
      ruleInfo.setCondition(makeValidityRule(values[6], values[7], validTypes, values[9], values[10]));
    }
    else
    {
      currentRule = lastRule;
    }
    if (ruleInfo==null)
    {
      ruleInfo = (BTagRule) ruleInfos.get(currentRule);
    }
    if (ruleInfo==null)
    {
      LOGGER.severe(currentRule + "TagRule could not be found!");
      return currentRule;
    }

    if (!values[3].isEmpty())
    {
      if (!values[4].equalsIgnoreCase("Relation"))
      {
        TagInfo tagInfo = newDictionary.getTagDefinitions()
          .getTag(Id.newId(newDictionary.getNamespace(), values[3]))
          .orElseThrow(() -> new Exception("Rule TagList: \"" + values[3] + "\" tag is not defined " +
            "in TagDefinitions"));
        // A tag already in this rule's list makes the row fail; duplicate relations and groups are
        // not checked here.
        BTagInfoList tagList = ruleInfo.getTagList();
        if (tagList.get(tagInfo.getName())!=null)
        {
          throw new Exception(currentRule +" already has a tag named: " + tagInfo.getName());
        }
        tagList.add(tagInfo.getName(), ((BTagInfo)tagInfo).newCopy());
        LOGGER.fine(() -> "TagRule: " + currentRule + '.' + values[3] + " added.");
      }
      else
      if (values[4].equalsIgnoreCase("Relation"))
      {
        RelationInfo relationInfo = smartDictionary.getRelationDefinitions().getRelation(
                Id.newId(newDictionary.getNamespace(), values[3])).orElseThrow(
                        () -> new Exception("Rule Relation: \"" + values[3] + "\" tag relation is not " +
                                "defined in RelationDefinitions"));
        ruleInfo.getRelationList().add(relationInfo.getName(), ((BRelation)relationInfo).newCopy());
        LOGGER.fine(() -> "Relation: " + currentRule + '.' + values[3] + " added.");
      }
    }
    else if (!values[2].isEmpty())
    {
      // Only when column 3 is blank; such a row adds a copy of an already defined tag group to the
      // rule.
      TagGroupInfo tagGroupInfo = newDictionary.getTagGroupDefinitions()
        .getTagGroup(Id.newId(newDictionary.getNamespace(), values[2]))
        .orElseThrow(() -> new Exception("Rule TagGroup: \"" + values[2] + "\" tagGroup " +
          "is not defined in TagGroupDefinitions"));
      ruleInfo.getTagGroupList().add(tagGroupInfo.getName(), ((BTagGroupInfo)tagGroupInfo).newCopy());
      LOGGER.fine(() -> "TagGroup: " + currentRule + '.' + values[2] + " added.");
    }

    return currentRule;
  }

  /**
   * Columns: 3 is the tag name (blank skips the row), 4 a type keyword whose type gives the
   * default value, 5 an optional smart tag type, 6 to 10 the validity, and 11 an optional unit
   * name. The tag is added before the unit is checked, so a bad unit leaves the tag in the scratch
   * dictionary. The row error still stops the import from being applied.
   */
  private static void importTagData(BTagDictionary newDictionary, String[] values)
    throws Exception
  {
    String tagName = values[3];

    if (tagName == null || tagName.isEmpty())
    {
      return;
    }

    String tagTypeStr = values[4];
    Type tagType = decodeTagType(tagTypeStr);
    if (tagType == null)
    {
      throw new Exception("invalid tagType: " + tagTypeStr);
    }
    BIDataValue defaultValue  = (BIDataValue)tagType.getInstance();

    String validTypes = values[8];
    if (validTypes == null || validTypes.isEmpty())
    {
      validTypes = "baja:Component";
    }
    BTagRuleCondition tagValidityRule = makeValidityRule(values[6], values[7], validTypes, values[9], values[10]);

    // When column 5 is set, makeTagInfo instantiates that type and the decoded default value is
    // not passed to it.
    BTagInfo newTag = makeTagInfo(values[5],defaultValue);
    if (tagValidityRule != null)
    {
      newTag.setValidity(tagValidityRule);
    }

    BTagInfoList tagInfos = newDictionary.getTagDefinitions();
    BTagInfo tagInfo = (BTagInfo)tagInfos.get(tagInfos.add(tagName, newTag));

    LOGGER.fine(() ->"Tag: " + tagName + " added.");
    String units = values[11];
    if (units==null || units.isEmpty())
    {
      return;
    }

    BUnit defUnit = null;
    try
    {
      defUnit = UnitDatabase.getUnit(units);
    }
    catch (UnitException e)
    {
      throw new Exception(units +" is not a valid unit.");

    }
    // The unit becomes numeric facets with precision 2, stored on the new tag as "defFacets".
    BFacets defFacets = BFacets.makeNumeric(defUnit, 2);
    tagInfo.add("defFacets",defFacets);
  }

  /**
   * Collects every BDataPolicy under the dictionary. It records each policy's parent name, whether
   * that parent is a tag group, and a deep copy of the policy. Results are appended to the
   * caller's list, which is also returned.
   */
  public static ArrayList<DataPolicyInfo> saveDataPolicyInfo(BTagDictionary dictionary, ArrayList<DataPolicyInfo> savedDataPolicies)
  {
    BDataPolicy[] dataPolicies = (BDataPolicy[]) CompUtil.getDescendants(dictionary, BDataPolicy.class);
    for (BDataPolicy dataPolicy : dataPolicies)
    {
     BComplex parent = dataPolicy.getParent();
     boolean isTagGroup = parent instanceof BTagGroupInfo;
     String parentName = parent.getName();
     savedDataPolicies.add(DataPolicyInfo.make(parent.getName(),isTagGroup,(BDataPolicy)dataPolicy.newCopy()));
     LOGGER.fine(() ->"Saved dataPolicy for: " + parent.getName());
   }
    return savedDataPolicies;
  }

  /**
   * Each saved policy is looked up by its parent's name in TagGroupDefinitions or TagDefinitions
   * and added as "dp_" plus that name. For example, a policy from tag "temp" returns as slot
   * "dp_temp". A parent that is no longer present is logged at INFO and skipped.
   */
  public static void restoreDataPolicies(ArrayList<DataPolicyInfo> savedDataPolicies, BTagDictionary dictionary)
  {
    BComponent dpParent;
    for (DataPolicyInfo dataPolicyInfo : savedDataPolicies)
    {
      dpParent = dictionary.getTagDefinitions();
      if (dataPolicyInfo.isTagGroupInfo())
      {
        dpParent = dictionary.getTagGroupDefinitions();
      }
      BValue bValue = dpParent.get(dataPolicyInfo.getTagId());
      if (bValue instanceof BComponent)
      {
        BComponent parentComp = bValue.asComponent();
        parentComp.add("dp_"+ dataPolicyInfo.getTagId(), dataPolicyInfo.getDataPolicy());
        LOGGER.fine(() ->"Restored dataPolicy for: " + parentComp.getName());
      }
      else
      {
        LOGGER.info(() ->"TagInfo or TagGroupInfo not found: " + dataPolicyInfo.getTagId());

      }
    }
  }

  /**
   * A blank type gives a simple tag holding the default value. Otherwise the type spec is resolved
   * and instantiated, and any failure, including an instance that is not a BTagInfo, becomes an
   * "Invalid smartTagType" exception.
   */
  private static  BTagInfo makeTagInfo(String smartType, BIDataValue defaultValue) throws Exception
  {
    if (smartType.isEmpty())
    {
      return new BSimpleTagInfo(defaultValue);
    }
    else
    {
      try
      {
        return (BTagInfo)BTypeSpec.make(smartType).getResolvedType().getInstance();
      }
      catch (Exception ex)
      {
        LOGGER.warning(() ->"Invalid smartTagType for: " + smartType);
        throw new Exception("Invalid smartTagType: " + smartType);
      }
    }
  }

  /**
   * Same pattern as makeTagInfo: a blank type gives a plain BRelationInfo, and any resolve or cast
   * failure becomes one exception.
   */
  private static BRelationInfo makeRelationInfo(String smartType) throws Exception
  {
    if (smartType.isEmpty())
    {
      return new BRelationInfo();
    }
    else
    {
      try
      {
        return (BRelationInfo)BTypeSpec.make(smartType).getResolvedType().getInstance();
      }
      catch (Exception ex)
      {
        LOGGER.warning(() ->"Invalid smartTagType for: " + smartType);
        throw new Exception("Invalid smartTagType: " + smartType);
      }
    }
  }

  /**
   * Builds up to four conditions from the non-empty columns: a hasTags filter, a hasAncestor
   * predicate, a hasRelation id with its filter, and an isType list. It returns null for none, the
   * single condition for one, and otherwise a BAnd of them. For example, hasTags plus two isType
   * specs yields BAnd(BBooleanFilter, BOr(type1, type2)).
   */
  private static BTagRuleCondition makeValidityRule(String hasTags, String hasAncestors, String isType,
    String hasRelation, String hasRelationFilter) throws Exception
  {
    int condCount = 0;
    BBooleanFilter hasTagsCond = null;
    if ( (hasTags!=null) && (!hasTags.isEmpty()))
    {
      // An invalid NEQL predicate makes isNeqlPredicateValid throw, which fails the row; a
      // returned message is only logged.
      String neqlValid = isNeqlPredicateValid(hasTags, "hasTags");
      if (!neqlValid.isEmpty())
      {
        LOGGER.severe(neqlValid);
      }
      hasTagsCond = new BBooleanFilter(hasTags);
      condCount++;
    }
    BHasAncestor hasAncestorCond = null;
    if ((hasAncestors!=null) && (!hasAncestors.isEmpty()))
    {
      String neqlValid = isNeqlPredicateValid(hasAncestors, "hasAncestor");
      if (!neqlValid.isEmpty())
      {
        LOGGER.severe(neqlValid);
      }
      hasAncestorCond = new BHasAncestor(hasAncestors);
      condCount++;

    }
    BHasRelation hasRelationCond = null;
    if ((hasRelation!=null) && (!hasRelation.isEmpty()))
    {
      String neqlValid = isNeqlPredicateValid(hasRelation, "hasRelation");
      if (!neqlValid.isEmpty())
      {
        LOGGER.severe(neqlValid);
      }
      // hasRelationFilter is used only alongside a non-empty hasRelation column.
      hasRelationCond = new BHasRelation(Id.newId(hasRelation),hasRelationFilter);
      condCount++;
    }

    List<BIsTypeCondition> isTypeConds = new ArrayList<>();
    if ((isType!=null) && (!isType.isEmpty()))
    {
      try
      {
        // The column holds space-separated type specs, ORed together so that matching any one type
        // qualifies. A spec that fails to resolve turns into one exception naming the whole
        // column.
        String[] isTypeValues = TextUtil.split(isType.trim(), ' ');
        if ((isTypeValues!=null) && (isTypeValues.length > 0))
        {
          for (String isTypeValue : isTypeValues)
          {
            BTypeSpec typeSpec = BTypeSpec.make(isTypeValue.trim());
            if (typeSpec != null)
            {
              isTypeConds.add(new BIsTypeCondition(typeSpec.getResolvedType()));
            }
          }
          if (!isTypeConds.isEmpty())
          {
            condCount++;
          }
        }
      }
      catch (Exception ex)
      {
        throw new Exception("isType column has invalid type: " + isType);
      }
    }
    BTagRuleCondition combinedIsTypeConds = null;
    if (!isTypeConds.isEmpty())
    {
      if (isTypeConds.size() == 1)
      {
        combinedIsTypeConds = isTypeConds.get(0);
      }
      else
      {
        combinedIsTypeConds = new BOr();
        for (BIsTypeCondition isTypeCond : isTypeConds)
        {
          // A slot name ending in "?" asks add for a unique generated name, so several children
          // can share the prefix.
          combinedIsTypeConds.add("t?", isTypeCond, 1, null);
        }
      }
    }
    switch (condCount)
    {
      case 0:
        return null;
      case 1:
        // With exactly one condition, the first non-null of the four is returned unwrapped.
        if (hasTagsCond != null)
        {
          return hasTagsCond;
        }
        else if (hasAncestorCond != null)
        {
          return hasAncestorCond;
        }
        else if (hasRelationCond != null)
        {
          return hasRelationCond;
        }
        else if (combinedIsTypeConds != null)
        {
          return combinedIsTypeConds;
        }
        return null;
      case 2:
      case 3:
      case 4:
      {
       BAnd andCond = new BAnd();
        if (hasTagsCond != null)
        {
          andCond.add("a?", hasTagsCond, 1, null);
        }
        if (hasAncestorCond != null)
        {
          andCond.add("a?", hasAncestorCond, 1, null);
        }
        if (hasRelationCond != null)
        {
          andCond.add("a?", hasRelationCond, 1, null);
        }
        if (combinedIsTypeConds != null)
        {
          andCond.add("a?", combinedIsTypeConds, 1, null);
        }
        return andCond;
      }
      default:
        return null;
    }
  }

  /**
   * Splits one line on every comma and trims each value; quote characters get no special
   * treatment. A line with fewer than two values is only logged here, and the caller's
   * twelve-column check rejects it.
   */
  private static String[] getRowValues(InputStream csvIn) throws Exception
  {
    String line = readLine(csvIn);
    String[] elems = TextUtil.splitAndTrim(line, ',');
    if (elems.length < 2)
      LOGGER.severe("invalid line: \r\n" + line);
    return elems;
  }

  /**
   * Reads one byte at a time, each becoming one char, while the stream reports bytes available. It
   * stops after '\n', which stays in the line, and trimming in getRowValues strips it from the
   * last value. It returns "" when nothing is left.
   */
  private static String readLine(InputStream in) throws Exception
  {
    String line = "";
    StringBuffer sb = new StringBuffer();
    char data;
    while (in.available() > 0)
    {
      data = (char) in.read();
      sb.append(data);
      if (data == '\n')
      {
        line = sb.toString();
        if (line.charAt(0) == '#')
        {
          sb = new StringBuffer();
        }
        break;
      }
    }
    if (sb.length() > 0)
    {
      line = sb.toString();
    }
    return line;
  }

  /**
   * Case-insensitive search of the parallel tables, where keyword i maps to type i. An unknown
   * keyword throws, so this never returns null.
   */
  private static Type decodeTagType(String importType) throws Exception
  {
    for (int i = 0; i < tagImportTypeStrings.length; i++)
    {
      if (tagImportTypeStrings[i].equalsIgnoreCase(importType))
      {
        return tagImportTypes[i];
      }
    }
    throw new Exception(importType +" is an invalid type");
  }

  /**
   * Returns "" when the predicate is valid and a localized message when it is empty. Other
   * problems throw. The predicate is prefixed with "neql:" and parsed as an ord; for example,
   * "a:b" becomes "neql:a:b". Every parsed query must use the neql scheme.
   */
  private static String isNeqlPredicateValid(String predicate, String name) throws Exception
  {
    if (predicate.isEmpty())
    {
      return LEX.getText("query.empty", new Object[] { name });
    }
    String neql = "neql:" + predicate;
    BOrd newOrdValue = BOrd.make(neql);
    try
    {
      OrdQuery[] queryList = newOrdValue.parse();
      String scheme;
      for (OrdQuery query : queryList)
      {
        scheme = query.getScheme();
        if (!("neql".equals(scheme)))
        {
          throw new Exception(LEX.getText("query.invalidScheme", new Object[] { name, scheme }));
        }
      }
    }
    catch (NullOrdException e)
    {
      throw new Exception(LEX.getText("query.empty", new Object[] { name }));
    }
    catch (SyntaxException e)
    {
      // add extra information for this particular error
      String additionalInfo = "";
      // A syntax error on a predicate holding a double quote gets an extra hint line in its
      // message.
      if (predicate.contains("\""))
      {
        additionalInfo = "\n " + LEX.getText("query.double.quote");
      }
      throw new Exception(LEX.getText("query.syntax.error", new Object[] { name, predicate, e.getCause().getLocalizedMessage(), additionalInfo }));
    }
    return "";
  }

  /**
   * Lexicon for the localized report and error texts used throughout the import.
   */
  private final static Lexicon LEX = Lexicon.make("tagdictionary");
  /**
   * Logs each added definition at FINE, the comparison details at FINE and FINER, and invalid
   * lines at SEVERE.
   */
  private final static Logger LOGGER = Logger.getLogger("tagdictionary.import");


}
