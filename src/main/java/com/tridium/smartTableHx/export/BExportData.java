package com.tridium.smartTableHx.export;

import com.tridium.bql.cursor.BogCursor;
import com.tridium.smartTableHx.TableContents;

import javax.baja.file.BExporter;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Holds the settings for exporting a smart table to a PDF or CSV file.
 */
public class BExportData
        extends BComponent
{
  /**
   * Facets that point the enum ranges below at this module's lexicon for their display text.
   */
  private static BFacets options = BFacets.make("lexicon", Sys.getModuleForClass(BExportData.class).getModuleName());

  /**
   * Ordinal 0 is landscape and 1 is portrait; getLandscape tests for ordinal 0, so the order must
   * not change.
   */
  public static BEnumRange alignmentRange = BEnumRange.make(null,
          new int[]{0, 1},
          new String[]{"landscape", "portrait"},
          2,
          options);

  /**
   * Ordinal 0 is pdf and 1 is csv; isPdf and getMimeType test for ordinal 0.
   */
  public static BEnumRange fileTypeRange = BEnumRange.make(null,
          new int[]{0, 1},
          new String[]{"pdf", "csv"},
          2,
          options);

  /**
   * Ordinals 0 to 2; isSinglePage tests for 1 and isCurrentSelection tests for 2.
   */
  public static BEnumRange exportRangeRange = BEnumRange.make(null,
          new int[]{0, 1, 2},
          new String[]{"all", "currentPage", "currentSelection"},
          3,
          options);

public BExportData() {}
public BExportData(String tableTitle)
{
  setTableTitle(tableTitle);
}
public BExportData(String tableTitle, String style)
{
  this(tableTitle);
  this.setStyle(style);
}
//Properties
/**
 * Slot for the {@code tableTitle} property.
 */
public static final Property tableTitle = newProperty(8, "", BFacets.make("allowNull", false));

/**
* Get the {@code tableTitle} property.
*/
public String getTableTitle() {return getString(tableTitle);}

/**
* Set the {@code tableTitle} property.
*/
public void setTableTitle(String v) {setString(tableTitle, v, null);}

/**
* Slot for the {@code exportRange} property.
*/
public static final Property exportRange = newProperty(0, BDynamicEnum.make(0, exportRangeRange),
        BFacets.make(BFacets.make("range", exportRangeRange), BFacets.make("preferFrozenEditor", true)));

/**
* Get the {@code exportRange} property.
*/
public BDynamicEnum getExportRange() {return (BDynamicEnum) get(exportRange);}

/**
* Set the {@code exportRange} property.
*/
public void setExportRange(BDynamicEnum v) {set(exportRange, v, null);}

        /**
         * Slot for the {@code fileType} property.
         */
        public static final Property fileType = newProperty(0,
                BDynamicEnum.make(0,fileTypeRange),
                BFacets.make(BFacets.make("range",fileTypeRange),BFacets.make("preferFrozenEditor",true))
        );

/**
* Get the {@code fileType} property.
*/
public BDynamicEnum getFileType() {return (BDynamicEnum)get(fileType);}

/**
* Set the {@code fileType} property.
*/
public void setFileType(BDynamicEnum v) {set(fileType, v, null);}

        /**
         * Slot for the {@code alignment} property.
         */
        public static final Property alignment = newProperty( 8,
                BDynamicEnum.make(0,alignmentRange),
                BFacets.make(BFacets.make("range",alignmentRange),BFacets.make("preferFrozenEditor",true))
        );

/**
* Get the {@code alignment} property.
*/
public BDynamicEnum getAlignment() {return (BDynamicEnum)get(alignment);}

/**
* Set the {@code alignment} property.
*/
public void setAlignment(BDynamicEnum v) {set(alignment, v, null);}

        /**
         * Slot for the {@code style} property.
         */
        public static final Property style = newProperty(8,"",BFacets.make("fieldEditor",BPdfStylePickerFE.TYPE.toString()));

/**
* Get the {@code style} property.
*/
public String getStyle() {return getString(style);}

/**
* Set the {@code style} property.
*/
public void setStyle(String v) {setString(style, v, null);}

        /**
         * Slot for the {@code includeHeaders} property.
         */
        public static final Property includeHeaders =
                newProperty(0,true,null);

/**
* Get the {@code includeHeaders} property.
*/
public boolean getIncludeHeaders() {return getBoolean(includeHeaders);}

/**
* Set the {@code includeHeaders} property.
*/
public void setIncludeHeaders(boolean v) {setBoolean(includeHeaders, v, null);}

        /**
         * Slot for the {@code includeBOM} property.
         */
        public static final Property includeBOM =
                newProperty(0,true,null);

/**
* Get the {@code includeBOM} property.
*/
public boolean getIncludeBOM() {return getBoolean(includeBOM);}

/**
* Set the {@code includeBOM} property.
*/
public void setIncludeBOM(boolean v) {setBoolean(includeBOM, v, null);}

        /**
         * Slot for the {@code useCRLF} property.
         */
        public static final Property useCRLF = newProperty(0,false,  BFacets.make(
                        BFacets.make("trueText","%lexicon(file:useCRLF.trueText)%"),
                        BFacets.make("falseText","%lexicon(file:useCRLF.falseText)%")));

/**
* Get the {@code useCRLF} property.
*/
public boolean getUseCRLF() {return getBoolean(useCRLF);}

/**
* Set the {@code useCRLF} property.
*/
public void setUseCRLF(boolean v) {setBoolean(useCRLF, v, null);}

        /**
         * Slot for the {@code delimiter} property.
         */
        public static final Property delimiter = newProperty(0,",",null);

/**
* Get the {@code delimiter} property.
*/
public String getDelimiter() {return getString(delimiter);}

/**
* Set the {@code delimiter} property.
*/
public void setDelimiter(String v) {setString(delimiter, v, null);}

/**
 * Both fields are runtime state, not slots; setTableContents sets them and removeTableContents
 * clears them.
 */
private TableContents tableContents;
private int maxResultsSize;

  /**
   * Find the station's PDF style whose name matches the style property,
   * or a default style if none matches.
   */
  public BPdfStyle getResolvedStyle()
  {
    // Walks every BPdfStyle in the station and returns the first whose name equals the style
    // property.
    BogCursor c = new BogCursor(Sys.getStation(), 10, new Type[]{BPdfStyle.TYPE}, true, null);
    while (c.next())
    {
      BPdfStyle style = (BPdfStyle)c.get();
      if (style.getName().equals(getStyle()))
        return style;
    }
    // A blank or unmatched style name yields a new default style, so the result is never null.
    return new BPdfStyle();
  }

public boolean isPdf()
{
  return getFileType().getOrdinal() == 0;
}

public boolean isSinglePage()
{
  return getExportRange().getOrdinal() == 1;
}

public boolean isCurrentSelection()
{
  return getExportRange().getOrdinal() == 2;
}
/**
 * True only for ordinal 0 (landscape); portrait or any other ordinal gives false.
 */
public boolean getLandscape(){return  getAlignment().getOrdinal() == 0;}

/**
 * When the row count equals maxResultsSize, the result was probably capped, so the title says so.
 * For example, 500 rows with a maximum of 500 gives "Title (Top 500)".
 */
public String getTableTitleDisplay(){
  // After removeTableContents the contents are null and the maximum is -1, so the plain title is
  // returned.
  if(tableContents != null && (tableContents.tr.size() == maxResultsSize)){
    return getTableTitle() + " (Top " + maxResultsSize + ")";
  }
  return getTableTitle();
}

/**
 * Spaces become underscores. For example, "My Table" exported as csv becomes "My_Table.csv", and a
 * capped table gives "My_Table_(Top_500).csv".
 */
public String getFileName()
{
  return TextUtil.replace(getTableTitleDisplay()," ","_") +"."+getExporter().getFileExtension();
}

public String getMimeType()
{
  if(isPdf())
    return "application/pdf";
  else
    return "text/csv";
}
/**
 * Each call returns a new exporter. The csv exporter gets a copy of the current csv settings, so
 * later changes here do not reach it.
 */
public BExporter getExporter()
{
  if(isPdf())
   return new BSmartTableToPdf();
  else {
    BSmartTableToCsv csv = new BSmartTableToCsv();
    csv.setIncludeHeaders(this.getIncludeHeaders());
    csv.setIncludeBOM(this.getIncludeBOM());
    csv.setUseCRLF(this.getUseCRLF());
    csv.setDelimiter(this.getDelimiter());

    return csv;

  }
}
////////////////////////////////////
// Table Contents
///////////////////////////////////
public void setTableContents(TableContents tableContents, int maxResultsSize)
{
  this.tableContents = tableContents;
  this.maxResultsSize = maxResultsSize;
}
public TableContents getTableContents()
{
  return this.tableContents;
}

public int getMaxResultSize()
{
  return maxResultsSize;
}

/**
 * Sets the maximum to -1 so no row count can match it and the title drops its "Top" suffix.
 */
public void removeTableContents()
{
  this.tableContents = null;
  this.maxResultsSize = -1;
}


public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BExportData.class);

}
