package com.tridium.tagdictionary.util;

import javax.baja.naming.BOrd;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFloat;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLong;
import javax.baja.sys.BMarker;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.units.BUnit;

/**
 * ImportExportConst is an interface with constants to assist with the import and export
 * of a tag dictionary via CSV.
 *
 */
public interface ImportExportConst
{


  // CSV column index constants
  int SECTION_INDX = 0;           // TagImportSection
  /**
   * Columns are consecutive from SECTION_INDX. Inserting or moving one shifts every later index
   * and MAX_COLUMNS, and changes how existing CSV files are read.
   */
  int RULE_INDX = SECTION_INDX+1;             // BTagRule
  int GROUP_INDX = RULE_INDX+1;               // BTagGroup
  int NAME_INDX = GROUP_INDX+1;               // name
  int TYPE_INDX = NAME_INDX+1;                // type
  int SMART_TYPE_INDX = TYPE_INDX+1;          // smartType
  int HAS_TAGS_INDX = SMART_TYPE_INDX+1;      // hasTags
  int HAS_ANCESTORS_INDX = HAS_TAGS_INDX+1;   // hasAncestors
  int IS_TYPE_INDX = HAS_ANCESTORS_INDX+1;    // isType
  int HAS_RELATION_INDX  = IS_TYPE_INDX+1;    // hasRelation
  int HAS_RELATION_FILTER_INDX = HAS_RELATION_INDX+1;    // hasRelationFilter
  int UNITS_INDX = HAS_RELATION_FILTER_INDX+1;       // units


  /**
   * Equal to the number of columns above, 12, because indexes run from 0 through UNITS_INDX at 11.
   */
  int MAX_COLUMNS = UNITS_INDX+1;             // The maximum number of CSV columns

  // Reading CSV file
  int RD_NAMESPACE = 0;
  /**
   * These are states of the CSV reader, numbered consecutively and distinct from one another.
   * Their values must not collide.
   */
  int FIND_NEXT_SECTION = RD_NAMESPACE+1;
  int RD_TAG_DEFS = FIND_NEXT_SECTION+1;
  int RD_TAG_GROUP_DEFS = RD_TAG_DEFS+1;
  int RD_RELATION_DEFS = RD_TAG_GROUP_DEFS+1;
  int RD_RULES_DEFS = RD_RELATION_DEFS+1;

  // File section keywords
  String KW_NAMESPACE = "namespace";
  /**
   * These are section header words matched against the file. Changing one stops files that use the
   * old word from being recognized.
   */
  String KW_TAG_DEFS = "TagDefinitions";
  String KW_GROUP_DEFS = "TagGroupDefinitions";
  String KW_RELATION_DEFS = "RelationDefinitions";
  String KW_RULE_DEFS = "RuleDefinitions";

  // Line item specific temporary constants
  String RELATION_TYPE = "Relation";

  // Tag value import types
  String[] tagImportTypeStrings =
    {"AbsTime","Boolean","Marker","Double","Float","Integer","Long","Ord","RelTime","String","TimeZone","Unit"};

  /**
   * This is parallel to tagImportTypeStrings: the name at position i maps to the type at position
   * i. Both arrays must keep the same order and length.
   */
  Type[] tagImportTypes =
    {BAbsTime.TYPE,BBoolean.TYPE,BMarker.TYPE,BDouble.TYPE,BFloat.TYPE,BInteger.TYPE,BLong.TYPE,BOrd.TYPE,BRelTime.TYPE,BString.TYPE,BTimeZone.TYPE,BUnit.TYPE};

}
