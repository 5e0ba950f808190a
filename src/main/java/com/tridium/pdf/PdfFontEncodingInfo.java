/*
 * Supplies tables that describe how the upper half (0x80 to 0xFF) of two single-byte Windows code
 * pages maps to Unicode characters and glyph names for PDF font encodings. Two maps are filled
 * once in static initializers, one for Cp1250 and one for Cp1251, and a shared empty map is
 * returned for every other encoding name. Callers can ask isEncodingOverride whether a name has
 * its own table, then fetch that table with getEncodingData. Both methods compare names without
 * regard to case and read the same public name fields declared at the end. The maps live in static
 * state and are handed out directly, not copied.
 */
package com.tridium.pdf;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A class to contain font encoding information needed for a PDF.
 */

public class PdfFontEncodingInfo {

  /**
   * Returns true only when encoding matches the Cp1250 or Cp1251 name ignoring case, which are
   * exactly the names for which getEncodingData returns a filled table. For example, "CP1251"
   * gives true, while "Cp1252" or "ISO-8859-1" gives false. The argument must not be null, because
   * equalsIgnoreCase is called on it.
   */
  public static boolean isEncodingOverride(String encoding) {
    // These two checks must stay in step with the branches in getEncodingData, so that any name
    // reported true here also yields a non-empty map there.
    if (encoding.equalsIgnoreCase(EASTERN_EURO_ENCODING) || encoding.equalsIgnoreCase(CYRILLIC_ENCODING)) {
      return true;
    } else {
      // Any other name, including the default and Western European names declared below, lands
      // here.
      return false;
    }
  }

  /**
   * Chooses a table by comparing the name, ignoring case, first against the Eastern European name
   * and then against the Cyrillic name. It returns the matching static map itself, so a change
   * made through the returned map is seen by every later caller. For example,
   * getEncodingData("cp1250").get(0x8A) yields a list whose index 2 is "Scaron". A lookup of a
   * byte below 0x80 yields null, because those bytes are never stored. A null name throws
   * NullPointerException.
   */
  public static Map<Integer, List<String>> getEncodingData(String encoding) {
    // Comparing against the field rather than a literal ties this branch to whatever value
    // EASTERN_EURO_ENCODING currently holds.
    if (encoding.equalsIgnoreCase(EASTERN_EURO_ENCODING)) {
      return CP1250_DIFFS;
    } else if (encoding.equalsIgnoreCase(CYRILLIC_ENCODING)) {
      // The Cyrillic check runs only after the Eastern European one has failed. The two names
      // differ, so their order does not change the result.
      return CP1251_DIFFS;
    } else {
      // Unknown names get the shared empty map rather than null, so callers can iterate over it or
      // look up keys without a null check and simply find no differences.
      return EMPTY_DIFFS;
    }
  }

  /**
   * This is the shared result for every encoding without its own table. Nothing here ever adds to
   * it, so it stays empty unless a caller that received it puts entries in.
   */
  private static HashMap<Integer, List<String>> EMPTY_DIFFS = new HashMap<>();

  //code point -> list of strings
  //0th position is the unicode char
  //1st position is left empty
  //2nd position is the glyph name
  private static HashMap<Integer,List<String>> CP1250_DIFFS = new HashMap<>();
  /**
   * This field is declared without an initializer and is created in the second static block.
   * Static initializers run in textual order, so it stays null until that block runs.
   * CP1250_DIFFS, by contrast, is created at its declaration, before the first block fills it.
   */
  private static HashMap<Integer, List<String>> CP1251_DIFFS;

  static {
    // code points 0x00 to 0x7f are the same as US-ASCII, so only the rest are listed
    CP1250_DIFFS.put(0x80, Arrays.asList( "\u20AC", "", "Euro"));
    // Each value is a fixed-size list from Arrays.asList: set works, but add or remove throws
    // UnsupportedOperationException. Some bytes in this table have no key, namely 0x81, 0x83,
    // 0x88, 0x90, 0x98 and 0xA0, so get returns null for them.
    CP1250_DIFFS.put(0x82, Arrays.asList("\u201A", "", "quotesinglbase"));
    CP1250_DIFFS.put(0x84, Arrays.asList( "\u201E", "", "quotedblbase"));
    CP1250_DIFFS.put(0x85, Arrays.asList("\u2026", "", "ellipsis"));
    CP1250_DIFFS.put(0x86, Arrays.asList("\u2020", "", "dagger"));
    CP1250_DIFFS.put(0x87, Arrays.asList("\u2021", "", "daggerdbl"));
    CP1250_DIFFS.put(0x89, Arrays.asList("\u2030", "", "perthousand"));
    CP1250_DIFFS.put(0x8a, Arrays.asList("\u0160", "", "Scaron"));
    CP1250_DIFFS.put(0x8b, Arrays.asList("\u2039", "", "guilsinglleft"));
    CP1250_DIFFS.put(0x8c, Arrays.asList("\u015A", "", "Sacute"));
    CP1250_DIFFS.put(0x8d, Arrays.asList("\u0164", "", "Tcaron"));
    CP1250_DIFFS.put(0x8e, Arrays.asList("\u017D", "", "Zcaron"));
    CP1250_DIFFS.put(0x8f, Arrays.asList("\u0179", "", "Zacute"));
    // 0x90 is skipped just before this key, as 0x88 was skipped before 0x89.
    CP1250_DIFFS.put(0x91, Arrays.asList("\u2018", "", "quoteleft"));
    CP1250_DIFFS.put(0x92, Arrays.asList("\u2019", "", "quoteright"));
    CP1250_DIFFS.put(0x93, Arrays.asList("\u201C", "", "quotedblleft"));
    CP1250_DIFFS.put(0x94, Arrays.asList("\u201D", "", "quotedblright"));
    CP1250_DIFFS.put(0x95, Arrays.asList("\u2022", "", "bullet"));
    CP1250_DIFFS.put(0x96, Arrays.asList("\u2013", "", "endash"));
    CP1250_DIFFS.put(0x97, Arrays.asList("\u2014", "", "emdash"));
    // 0x98 is skipped here; keys 0x99 through 0x9F follow without gaps.
    CP1250_DIFFS.put(0x99, Arrays.asList("\u2122", "", "trademark"));
    CP1250_DIFFS.put(0x9a, Arrays.asList("\u0161", "", "scaron"));
    CP1250_DIFFS.put(0x9b, Arrays.asList("\u203A", "", "guilsinglright"));
    CP1250_DIFFS.put(0x9c, Arrays.asList("\u015B", "", "sacute"));
    CP1250_DIFFS.put(0x9d, Arrays.asList("\u0165", "", "tcaron"));
    CP1250_DIFFS.put(0x9e, Arrays.asList("\u017E", "", "zcaron"));
    CP1250_DIFFS.put(0x9f, Arrays.asList("\u017A", "", "zacute"));
    // 0xA0 is skipped, so the table resumes at 0xA1, and every key from here through 0xFF is
    // present.
    CP1250_DIFFS.put(0xA1, Arrays.asList("\u02C7", "", "caron"));
    CP1250_DIFFS.put(0xA2, Arrays.asList("\u02D8", "", "breve"));
    CP1250_DIFFS.put(0xA3, Arrays.asList("\u0141", "", "Lslash"));
    CP1250_DIFFS.put(0xA4, Arrays.asList("\u00A4", "", "currency"));
    CP1250_DIFFS.put(0xA5, Arrays.asList("\u0104", "", "Aogonek"));
    CP1250_DIFFS.put(0xA6, Arrays.asList("\u00A6", "", "brokenbar"));
    CP1250_DIFFS.put(0xA7, Arrays.asList("\u00A7", "", "section"));
    CP1250_DIFFS.put(0xA8, Arrays.asList("\u00A8", "", "dieresis"));
    CP1250_DIFFS.put(0xA9, Arrays.asList("\u00A9", "", "copyright"));
    CP1250_DIFFS.put(0xAA, Arrays.asList("\u015E", "", "Scedilla"));
    CP1250_DIFFS.put(0xAB, Arrays.asList("\u00AB", "", "guillemotleft"));
    CP1250_DIFFS.put(0xAC, Arrays.asList("\u00AC", "", "logicalnot"));
    CP1250_DIFFS.put(0xAD, Arrays.asList("\u00AD", "", "softhyphen"));
    CP1250_DIFFS.put(0xAE, Arrays.asList("\u00AE", "", "registered"));
    CP1250_DIFFS.put(0xAF, Arrays.asList("\u017B", "", "Zdotaccent"));
    CP1250_DIFFS.put(0xB0, Arrays.asList("\u00B0", "", "degree"));
    CP1250_DIFFS.put(0xB1, Arrays.asList("\u00B1", "", "plusminus"));
    CP1250_DIFFS.put(0xB2, Arrays.asList("\u02DB", "", "ogonek"));
    CP1250_DIFFS.put(0xB3, Arrays.asList("\u0142", "", "lslash"));
    CP1250_DIFFS.put(0xB4, Arrays.asList("\u00B4", "", "acute"));
    CP1250_DIFFS.put(0xB5, Arrays.asList("\u00B5", "", "mu"));
    CP1250_DIFFS.put(0xB6, Arrays.asList("\u00B6", "", "paragraph"));
    CP1250_DIFFS.put(0xB7, Arrays.asList("\u00B7", "", "periodcentered"));
    CP1250_DIFFS.put(0xB8, Arrays.asList("\u00B8", "", "cedilla"));
    CP1250_DIFFS.put(0xB9, Arrays.asList("\u0105", "", "aogonek"));
    CP1250_DIFFS.put(0xBA, Arrays.asList("\u015F", "", "scedilla"));
    CP1250_DIFFS.put(0xBB, Arrays.asList("\u00BB", "", "guillemotright"));
    CP1250_DIFFS.put(0xBC, Arrays.asList("\u013D", "", "Lcaron"));
    CP1250_DIFFS.put(0xBD, Arrays.asList("\u02DD", "", "hungarumlaut"));
    CP1250_DIFFS.put(0xBE, Arrays.asList("\u013E", "", "lcaron"));
    CP1250_DIFFS.put(0xBF, Arrays.asList("\u017C", "", "zdotaccent"));
    // From 0xC0 onward the keys run without gaps. The glyph name at index 2 describes the same
    // letter as the character at index 0; for example, 0xC8 maps to U+010C with the name "Ccaron".
    CP1250_DIFFS.put(0xC0, Arrays.asList("\u0154", "", "Racute"));
    CP1250_DIFFS.put(0xC1, Arrays.asList("\u00C1", "", "Aacute"));
    CP1250_DIFFS.put(0xC2, Arrays.asList("\u00C2", "", "Acircumflex"));
    CP1250_DIFFS.put(0xC3, Arrays.asList("\u0102", "", "Abreve"));
    CP1250_DIFFS.put(0xC4, Arrays.asList("\u00C4", "", "Adieresis"));
    CP1250_DIFFS.put(0xC5, Arrays.asList("\u0139", "", "Lacute"));
    CP1250_DIFFS.put(0xC6, Arrays.asList("\u0106", "", "Cacute"));
    CP1250_DIFFS.put(0xC7, Arrays.asList("\u00C7", "", "Ccedilla"));
    CP1250_DIFFS.put(0xC8, Arrays.asList("\u010C", "", "Ccaron"));
    CP1250_DIFFS.put(0xC9, Arrays.asList("\u00C9", "", "Eacute"));
    CP1250_DIFFS.put(0xCA, Arrays.asList("\u0118", "", "Eogonek"));
    CP1250_DIFFS.put(0xCB, Arrays.asList("\u00CB", "", "Edieresis"));
    CP1250_DIFFS.put(0xCC, Arrays.asList("\u011A", "", "Ecaron"));
    CP1250_DIFFS.put(0xCD, Arrays.asList("\u00CD", "", "Iacute"));
    CP1250_DIFFS.put(0xCE, Arrays.asList("\u00CE", "", "Icircumflex"));
    CP1250_DIFFS.put(0xCF, Arrays.asList("\u010E", "", "Dcaron"));
    CP1250_DIFFS.put(0xD0, Arrays.asList("\u0110", "", "Dcroat"));
    CP1250_DIFFS.put(0xD1, Arrays.asList("\u0143", "", "Nacute"));
    CP1250_DIFFS.put(0xD2, Arrays.asList("\u0147", "", "Ncaron"));
    CP1250_DIFFS.put(0xD3, Arrays.asList("\u00D3", "", "Oacute"));
    CP1250_DIFFS.put(0xD4, Arrays.asList("\u00D4", "", "Ocircumflex"));
    CP1250_DIFFS.put(0xD5, Arrays.asList("\u0150", "", "Ohungarumlaut"));
    CP1250_DIFFS.put(0xD6, Arrays.asList("\u00D6", "", "Odieresis"));
    CP1250_DIFFS.put(0xD7, Arrays.asList("\u00D7", "", "multiply"));
    CP1250_DIFFS.put(0xD8, Arrays.asList("\u0158", "", "Rcaron"));
    CP1250_DIFFS.put(0xD9, Arrays.asList("\u016E", "", "Uring"));
    CP1250_DIFFS.put(0xDA, Arrays.asList("\u00DA", "", "Uacute"));
    CP1250_DIFFS.put(0xDB, Arrays.asList("\u0170", "", "Udblacute"));
    CP1250_DIFFS.put(0xDC, Arrays.asList("\u00DC", "", "Udieresis"));
    CP1250_DIFFS.put(0xDD, Arrays.asList("\u00DD", "", "Yacute"));
    CP1250_DIFFS.put(0xDE, Arrays.asList("\u0162", "", "Tcommaaccent"));
    CP1250_DIFFS.put(0xDF, Arrays.asList("\u00DF", "", "germandbls"));
    CP1250_DIFFS.put(0xE0, Arrays.asList("\u0155", "", "racute"));
    CP1250_DIFFS.put(0xE1, Arrays.asList("\u00E1", "", "aacute"));
    CP1250_DIFFS.put(0xE2, Arrays.asList("\u00E2", "", "acircumflex"));
    CP1250_DIFFS.put(0xE3, Arrays.asList("\u0103", "", "abreve"));
    CP1250_DIFFS.put(0xE4, Arrays.asList("\u00E4", "", "adieresis"));
    CP1250_DIFFS.put(0xE5, Arrays.asList("\u013A", "", "lacute"));
    CP1250_DIFFS.put(0xE6, Arrays.asList("\u0107", "", "cacute"));
    CP1250_DIFFS.put(0xE7, Arrays.asList("\u00E7", "", "ccedilla"));
    CP1250_DIFFS.put(0xE8, Arrays.asList("\u010D", "", "ccaron"));
    CP1250_DIFFS.put(0xE9, Arrays.asList("\u00E9", "", "eacute"));
    CP1250_DIFFS.put(0xEA, Arrays.asList("\u0119", "", "eogonek"));
    CP1250_DIFFS.put(0xEB, Arrays.asList("\u00EB", "", "edieresis"));
    CP1250_DIFFS.put(0xEC, Arrays.asList("\u011B", "", "ecaron"));
    CP1250_DIFFS.put(0xED, Arrays.asList("\u00ED", "", "iacute"));
    CP1250_DIFFS.put(0xEE, Arrays.asList("\u00EE", "", "icircumflex"));
    CP1250_DIFFS.put(0xEF, Arrays.asList("\u010F", "", "dcaron"));
    CP1250_DIFFS.put(0xF0, Arrays.asList("\u0111", "", "dcroat"));
    CP1250_DIFFS.put(0xF1, Arrays.asList("\u0144", "", "nacute"));
    CP1250_DIFFS.put(0xF2, Arrays.asList("\u0148", "", "ncaron"));
    CP1250_DIFFS.put(0xF3, Arrays.asList("\u00F3", "", "oacute"));
    CP1250_DIFFS.put(0xF4, Arrays.asList("\u00F4", "", "ocircumflex"));
    CP1250_DIFFS.put(0xF5, Arrays.asList("\u0151", "", "ohungarumlaut"));
    CP1250_DIFFS.put(0xF6, Arrays.asList("\u00F6", "", "odieresis"));
    CP1250_DIFFS.put(0xF7, Arrays.asList("\u00F7", "", "divide"));
    CP1250_DIFFS.put(0xF8, Arrays.asList("\u0159", "", "rcaron"));
    CP1250_DIFFS.put(0xF9, Arrays.asList("\u016F", "", "uring"));
    CP1250_DIFFS.put(0xFA, Arrays.asList("\u00FA", "", "uacute"));
    CP1250_DIFFS.put(0xFB, Arrays.asList("\u0171", "", "udblacute"));
    CP1250_DIFFS.put(0xFC, Arrays.asList("\u00FC", "", "udieresis"));
    CP1250_DIFFS.put(0xFD, Arrays.asList("\u00FD", "", "yacute"));
    CP1250_DIFFS.put(0xFE, Arrays.asList("\u0163", "", "tcommaaccent"));
    // This is the last key in the table; nothing above 0xFF is stored, matching the single-byte
    // range of the code page.
    CP1250_DIFFS.put(0xFF, Arrays.asList("\u02D9", "", "dotaccent"));
  }

  static {
    // code points 0x00 to 0x7f are the same as US-ASCII, so only the rest are listed
    CP1251_DIFFS = new HashMap<>();
    // The second block creates this map before filling it. Its keys also cover 0x80 to 0xFF, but
    // only 0x98 and 0xA0 are left out.
    CP1251_DIFFS.put(0x80, Arrays.asList("\u0402", "", "Djecyrillic"));
    CP1251_DIFFS.put(0x81, Arrays.asList("\u0403", "", "Gjecyrillic"));
    // Several entries repeat the same character and glyph name as the Cp1250 table under the same
    // key, such as 0x82 and 0x84 through 0x87. The two maps still hold separate list objects, so
    // editing one does not touch the other.
    CP1251_DIFFS.put(0x82, Arrays.asList("\u201A", "", "quotesinglbase"));
    // Index 2 is a stored name, not one computed from index 0, so an afii-numbered name and a
    // descriptive one appear side by side, as at 0x82 and 0x83.
    CP1251_DIFFS.put(0x83, Arrays.asList("\u0453", "", "afii10100"));
    CP1251_DIFFS.put(0x84, Arrays.asList("\u201E", "", "quotedblbase"));
    CP1251_DIFFS.put(0x85, Arrays.asList("\u2026", "", "ellipsis"));
    CP1251_DIFFS.put(0x86, Arrays.asList("\u2020", "", "dagger"));
    CP1251_DIFFS.put(0x87, Arrays.asList("\u2021", "", "daggerdbl"));
    // In this table 0x88 holds the Euro sign, while the Cp1250 table puts it at 0x80 and has no
    // 0x88 key. The same byte therefore resolves differently depending on which map was chosen.
    CP1251_DIFFS.put(0x88, Arrays.asList("\u20AC", "", "euro"));
    CP1251_DIFFS.put(0x89, Arrays.asList("\u2030", "", "perthousand"));
    CP1251_DIFFS.put(0x8A, Arrays.asList("\u0409", "", "afii10058"));
    CP1251_DIFFS.put(0x8B, Arrays.asList("\u2039", "", "guilsinglleft"));
    CP1251_DIFFS.put(0x8C, Arrays.asList("\u040A", "", "Njecyrillic"));
    CP1251_DIFFS.put(0x8D, Arrays.asList("\u040C", "", "afii10061"));
    CP1251_DIFFS.put(0x8E, Arrays.asList("\u040B", "", "afii10060"));
    CP1251_DIFFS.put(0x8F, Arrays.asList("\u040F", "", "afii10145"));
    CP1251_DIFFS.put(0x90, Arrays.asList("\u0452", "", "afii10099"));
    CP1251_DIFFS.put(0x91, Arrays.asList("\u2018", "", "quoteleft"));
    CP1251_DIFFS.put(0x92, Arrays.asList("\u2019", "", "quoteright"));
    CP1251_DIFFS.put(0x93, Arrays.asList("\u201C", "", "quotedblleft"));
    CP1251_DIFFS.put(0x94, Arrays.asList("\u201D", "", "quotedblright"));
    CP1251_DIFFS.put(0x95, Arrays.asList("\u2022", "", "bullet"));
    CP1251_DIFFS.put(0x96, Arrays.asList("\u2013", "", "endash"));
    CP1251_DIFFS.put(0x97, Arrays.asList("\u2014", "", "emdash"));
    // 0x98 is absent, so a lookup of that byte returns null in this map, as it does in the Cp1250
    // one.
    CP1251_DIFFS.put(0x99, Arrays.asList("\u2122", "", "trademark"));
    CP1251_DIFFS.put(0x9A, Arrays.asList("\u0459", "", "afii10106"));
    CP1251_DIFFS.put(0x9B, Arrays.asList("\u203A", "", "guilsinglright"));
    CP1251_DIFFS.put(0x9C, Arrays.asList("\u045A", "", "njecyrillic"));
    CP1251_DIFFS.put(0x9D, Arrays.asList("\u045C", "", "afii10109"));
    CP1251_DIFFS.put(0x9E, Arrays.asList("\u045B", "", "afii10108"));
    CP1251_DIFFS.put(0x9F, Arrays.asList("\u045F", "", "afii10193"));
    // 0xA0 is also absent, so the table resumes at 0xA1.
    CP1251_DIFFS.put(0xA1, Arrays.asList("\u040E", "", "afii10062"));
    CP1251_DIFFS.put(0xA2, Arrays.asList("\u045E", "", "afii10110"));
    CP1251_DIFFS.put(0xA3, Arrays.asList("\u0408", "", "Jecyrillic"));
    CP1251_DIFFS.put(0xA4, Arrays.asList("\u00A4", "", "currency"));
    CP1251_DIFFS.put(0xA5, Arrays.asList("\u0490", "", "afii10050"));
    CP1251_DIFFS.put(0xA6, Arrays.asList("\u00A6", "", "brokenbar"));
    CP1251_DIFFS.put(0xA7, Arrays.asList("\u00A7", "", "section"));
    CP1251_DIFFS.put(0xA8, Arrays.asList("\u0401", "", "Iocyrillic"));
    CP1251_DIFFS.put(0xA9, Arrays.asList("\u00A9", "", "copyright"));
    CP1251_DIFFS.put(0xAA, Arrays.asList("\u0404", "", "afii10053"));
    CP1251_DIFFS.put(0xAB, Arrays.asList("\u00AB", "", "guillemotleft"));
    CP1251_DIFFS.put(0xAC, Arrays.asList("\u00AC", "", "logicalnot"));
    CP1251_DIFFS.put(0xAD, Arrays.asList("\u00AD", "", "sfthyphen"));
    CP1251_DIFFS.put(0xAE, Arrays.asList("\u00AE", "", "registered"));
    CP1251_DIFFS.put(0xAF, Arrays.asList("\u0407", "", "Yicyrillic"));
    CP1251_DIFFS.put(0xB0, Arrays.asList("\u00B0", "", "degree"));
    CP1251_DIFFS.put(0xB1, Arrays.asList("\u00B1", "", "plusminus"));
    CP1251_DIFFS.put(0xB2, Arrays.asList("\u0406", "", "afii10055"));
    CP1251_DIFFS.put(0xB3, Arrays.asList("\u0456", "", "afii10103"));
    CP1251_DIFFS.put(0xB4, Arrays.asList("\u0491", "", "afii10098"));
    CP1251_DIFFS.put(0xB5, Arrays.asList("\u00B5", "", "mu"));
    CP1251_DIFFS.put(0xB6, Arrays.asList("\u00B6", "", "paragraph"));
    CP1251_DIFFS.put(0xB7, Arrays.asList("\u00B7", "", "periodcentered"));
    CP1251_DIFFS.put(0xB8, Arrays.asList("\u0451", "", "afii10071"));
    CP1251_DIFFS.put(0xB9, Arrays.asList("\u2116", "", "afii61352"));
    CP1251_DIFFS.put(0xBA, Arrays.asList("\u0454", "", "afii10101"));
    CP1251_DIFFS.put(0xBB, Arrays.asList("\u00BB", "", "guillemotright"));
    CP1251_DIFFS.put(0xBC, Arrays.asList("\u0458", "", "jecyrillic"));
    CP1251_DIFFS.put(0xBD, Arrays.asList("\u0405", "", "afii10054"));
    CP1251_DIFFS.put(0xBE, Arrays.asList("\u0455", "", "afii10102"));
    CP1251_DIFFS.put(0xBF, Arrays.asList("\u0457", "", "afii10104"));
    // From 0xC0 through 0xFF the keys are consecutive, and index 0 rises by one with each key,
    // starting at U+0410. So 0xC5 holds U+0415 and 0xFF holds U+044F (0x410 + 0x3F).
    CP1251_DIFFS.put(0xC0, Arrays.asList("\u0410", "", "Acyrillic"));
    CP1251_DIFFS.put(0xC1, Arrays.asList("\u0411", "", "Becyrillic"));
    CP1251_DIFFS.put(0xC2, Arrays.asList("\u0412", "", "Vecyrillic"));
    CP1251_DIFFS.put(0xC3, Arrays.asList("\u0413", "", "afii10020"));
    CP1251_DIFFS.put(0xC4, Arrays.asList("\u0414", "", "afii10021"));
    CP1251_DIFFS.put(0xC5, Arrays.asList("\u0415", "", "afii10022"));
    CP1251_DIFFS.put(0xC6, Arrays.asList("\u0416", "", "afii10024"));
    CP1251_DIFFS.put(0xC7, Arrays.asList("\u0417", "", "afii10025"));
    CP1251_DIFFS.put(0xC8, Arrays.asList("\u0418", "", "afii10026"));
    CP1251_DIFFS.put(0xC9, Arrays.asList("\u0419", "", "afii10027"));
    CP1251_DIFFS.put(0xCA, Arrays.asList("\u041A", "", "afii10028"));
    CP1251_DIFFS.put(0xCB, Arrays.asList("\u041B", "", "afii10029"));
    CP1251_DIFFS.put(0xCC, Arrays.asList("\u041C", "", "afii10030"));
    CP1251_DIFFS.put(0xCD, Arrays.asList("\u041D", "", "afii10031"));
    CP1251_DIFFS.put(0xCE, Arrays.asList("\u041E", "", "afii10032"));
    CP1251_DIFFS.put(0xCF, Arrays.asList("\u041F", "", "afii10033"));
    CP1251_DIFFS.put(0xD0, Arrays.asList("\u0420", "", "afii10034"));
    CP1251_DIFFS.put(0xD1, Arrays.asList("\u0421", "", "afii10035"));
    CP1251_DIFFS.put(0xD2, Arrays.asList("\u0422", "", "afii10036"));
    CP1251_DIFFS.put(0xD3, Arrays.asList("\u0423", "", "afii10037"));
    CP1251_DIFFS.put(0xD4, Arrays.asList("\u0424", "", "afii10038"));
    CP1251_DIFFS.put(0xD5, Arrays.asList("\u0425", "", "afii10039"));
    CP1251_DIFFS.put(0xD6, Arrays.asList("\u0426", "", "afii10040"));
    CP1251_DIFFS.put(0xD7, Arrays.asList("\u0427", "", "afii10041"));
    CP1251_DIFFS.put(0xD8, Arrays.asList("\u0428", "", "afii10042"));
    CP1251_DIFFS.put(0xD9, Arrays.asList("\u0429", "", "afii10043"));
    CP1251_DIFFS.put(0xDA, Arrays.asList("\u042A", "", "afii10044"));
    CP1251_DIFFS.put(0xDB, Arrays.asList("\u042B", "", "afii10045"));
    CP1251_DIFFS.put(0xDC, Arrays.asList("\u042C", "", "afii10046"));
    CP1251_DIFFS.put(0xDD, Arrays.asList("\u042D", "", "afii10047"));
    CP1251_DIFFS.put(0xDE, Arrays.asList("\u042E", "", "afii10048"));
    CP1251_DIFFS.put(0xDF, Arrays.asList("\u042F", "", "afii10049"));
    // This half repeats the run above with the character shifted by 0x20: 0xC0 holds U+0410 and
    // 0xE0 holds U+0430.
    CP1251_DIFFS.put(0xE0, Arrays.asList("\u0430", "", "afii10065"));
    CP1251_DIFFS.put(0xE1, Arrays.asList("\u0431", "", "afii10066"));
    CP1251_DIFFS.put(0xE2, Arrays.asList("\u0432", "", "afii10067"));
    CP1251_DIFFS.put(0xE3, Arrays.asList("\u0433", "", "afii10068"));
    CP1251_DIFFS.put(0xE4, Arrays.asList("\u0434", "", "afii10069"));
    CP1251_DIFFS.put(0xE5, Arrays.asList("\u0435", "", "afii10070"));
    CP1251_DIFFS.put(0xE6, Arrays.asList("\u0436", "", "afii10072"));
    CP1251_DIFFS.put(0xE7, Arrays.asList("\u0437", "", "afii10073"));
    CP1251_DIFFS.put(0xE8, Arrays.asList("\u0438", "", "afii10074"));
    CP1251_DIFFS.put(0xE9, Arrays.asList("\u0439", "", "afii10075"));
    CP1251_DIFFS.put(0xEA, Arrays.asList("\u043A", "", "afii10076"));
    CP1251_DIFFS.put(0xEB, Arrays.asList("\u043B", "", "afii10077"));
    CP1251_DIFFS.put(0xEC, Arrays.asList("\u043C", "", "afii10078"));
    CP1251_DIFFS.put(0xED, Arrays.asList("\u043D", "", "afii10079"));
    CP1251_DIFFS.put(0xEE, Arrays.asList("\u043E", "", "afii10080"));
    CP1251_DIFFS.put(0xEF, Arrays.asList("\u043F", "", "afii10081"));
    CP1251_DIFFS.put(0xF0, Arrays.asList("\u0440", "", "afii10082"));
    CP1251_DIFFS.put(0xF1, Arrays.asList("\u0441", "", "afii10083"));
    CP1251_DIFFS.put(0xF2, Arrays.asList("\u0442", "", "afii10084"));
    CP1251_DIFFS.put(0xF3, Arrays.asList("\u0443", "", "afii10085"));
    CP1251_DIFFS.put(0xF4, Arrays.asList("\u0444", "", "afii10086"));
    CP1251_DIFFS.put(0xF5, Arrays.asList("\u0445", "", "afii10087"));
    CP1251_DIFFS.put(0xF6, Arrays.asList("\u0446", "", "afii10088"));
    CP1251_DIFFS.put(0xF7, Arrays.asList("\u0447", "", "afii10089"));
    CP1251_DIFFS.put(0xF8, Arrays.asList("\u0448", "", "afii10090"));
    CP1251_DIFFS.put(0xF9, Arrays.asList("\u0449", "", "afii10091"));
    CP1251_DIFFS.put(0xFA, Arrays.asList("\u044A", "", "afii10092"));
    CP1251_DIFFS.put(0xFB, Arrays.asList("\u044B", "", "afii10093"));
    CP1251_DIFFS.put(0xFC, Arrays.asList("\u044C", "", "afii10094"));
    CP1251_DIFFS.put(0xFD, Arrays.asList("\u044D", "", "afii10095"));
    CP1251_DIFFS.put(0xFE, Arrays.asList("\u044E", "", "afii10096"));
    // This is the last key; like the Cp1250 table, this map stores nothing above 0xFF.
    CP1251_DIFFS.put(0xFF, Arrays.asList("\u044F", "", "afii10097"));
  }

  /**
   * These four name fields are public, static and not final, so they are set in textual order
   * after both tables are built. The two methods read their current values on each call, so
   * reassigning one changes which names select a table.
   */
  public static String DEFAULT_ENCODING = "ISO-8859-1";
  /**
   * There is no table for this name, so isEncodingOverride returns false for it and
   * getEncodingData returns the empty map.
   */
  public static String EURO_ENCODING = "Cp1252";
  /**
   * In both methods, a case-insensitive match on this name selects CP1250_DIFFS.
   */
  public static String EASTERN_EURO_ENCODING = "Cp1250";
  /**
   * In both methods, a case-insensitive match on this name selects CP1251_DIFFS.
   */
  public static String CYRILLIC_ENCODING = "Cp1251";
}
