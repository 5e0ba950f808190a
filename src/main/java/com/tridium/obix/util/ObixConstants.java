/*
 * Holds shared string constants for oBIX element names, attribute names, type URNs and related
 * keys. Because this is an interface, each field is implicitly public, static and final, and any
 * class implementing it can use the names unqualified. All values are compile-time constant
 * strings, so Java inlines them into every class that uses them, and changing a value means
 * recompiling those classes as well. Element names and their URN forms are separate constants that
 * differ in case in places, for example "abstime" and "obix:absTime", so editing one never updates
 * the other.
 */
package com.tridium.obix.util;

/**
 * ObixConstants defines pervasive constants such as the OBIX namespace.
 * 
 */
public interface ObixConstants
{  //English locale as default 
  /**
   * Uses the hyphenated language-region tag form, not the underscore form that Locale.toString
   * produces ("en_US"). Code that turns it into a Locale must parse it as a tag, for example with
   * Locale.forLanguageTag.
   */
  public static final String DEFAULT_LOCALE = "en-US";
  ////////////////////////////////////////////////////////////////
  // Basic Obix Elements
  ////////////////////////////////////////////////////////////////

  /**
   * Constant string for Obix Schema namespace is
   * "http://obix.org/ns/schema/1.0"
   */
  public static final String OBIX_NS  = "http://obix.org/ns/schema/1.0";

  /**
   * Constant string for Obix Web Services namespace is
   * "http://obix.org/ns/wsdl/1.0"
   */
  public static final String OBIX_WSDL = "http://obix.org/ns/wsdl/1.0";
  /**
   * Each of these three scheme values begins with '~', which no other constant in this interface
   * does. A '~' prefix check therefore picks out only these among the values defined here.
   */
  public static final String SCHEME_BOOLRANGE = "~bool";
  public static final String SCHEME_PARAMDEFAULT = "~param";
  public static final String SCHEME_RANGE = "~range";

  /**
   *  All elements are placed in the Obix schema namespace
   */
  public static final String  OBJ=  "obj",
                              ABSTIME="abstime",
                              BOOL="bool",
                              ENUM="enum",
                              ERR="err",
                              FEED="feed",
                              INT="int",
                              LIST="list",
                              OP="op",
                              REAL="real",
                              REF="ref",
                              RELTIME="reltime",
                              STR="str",
                              URI="uri";

  ////////////////////////////////////////////////////////////////
  // Standard Attributes
  ////////////////////////////////////////////////////////////////

  /**
   * Basic obix attributes - modeled as 'xs:attribute' in the schema.
   */
  public static final String  ATTR_DISPLAY_NAME = "displayName",
                              ATTR_DISPLAY_VAL  = "display",
                              ATTR_FIRES        = "fires",
                              ATTR_HREF         = "href",
                              ATTR_ICON         = "icon",
                              ATTR_IN           = "in",
                              ATTR_IS           = "is",
                              ATTR_MAX          = "max",
                              ATTR_MIN          = "min",
                              ATTR_NAME         = "name",
                              ATTR_NULL         = "null",
                              ATTR_OF           = "of",
                              ATTR_OUT          = "out",
                              ATTR_PRECISION    = "precision",
                              ATTR_RANGE        = "range",
                              ATTR_STATUS       = "status",
                              ATTR_TZ           = "tz",
                              ATTR_UNIT         = "unit",
                              ATTR_VAL          = "val",
                              ATTR_WRITABLE     = "writable";

  ////////////////////////////////////////////////////////////////
  // URN Type Constants
  ////////////////////////////////////////////////////////////////

  /**
   * Universal URN types for default OBIX definitions.
   */
  public static final String  URN_ABSTIME   = "obix:absTime",
                              URN_BOOL      = "obix:bool",
                              URN_ENUM      = "obix:enum",
                              URN_ERR       = "obix:err",
                              URN_EVENT     = "obix:event",
                              URN_INT       = "obix:int",
                              URN_LIST      = "obix:list",
                              URN_NIL       = "obix:Nil",
                              URN_OBJ       = "obix:obj",
                              URN_REAL      = "obix:real",
                              URN_REF       = "obix:ref",
                              URN_RELTIME   = "obix:relTime",
                              URN_STR       = "obix:str",
                              URN_URI       = "obix:uri",
                              
      //error messages
                              URN_BADURIERR = "obix:BadUriErr",
                              URN_PERMISSIONERR = "obix:PermissionErr",
                              URN_UNSUPPORTEDERR = "obix:UnsupportedErr",
      
                              URN_POINT = "obix:Point",
                              URN_VEVENT="obix:Vevent",
                              URN_VCALENDAR="obix:Vcalendar",
                              URN_PERIOD="obix:Period",
                              URN_SCHEDULE="obix:Schedule";
  
  /**
   * Sits outside the ATTR_ and URN_ groups. Unlike the URN constants, its value carries no "obix:"
   * prefix.
   */
  public static final String SOURCE_STATION = "sourceStation";

}
