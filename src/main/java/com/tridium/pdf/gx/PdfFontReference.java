package com.tridium.pdf.gx;

import com.tridium.pdf.PdfCidFontInfo;
import com.tridium.pdf.PdfException;

import java.io.IOException;

/**
 * The font information needed in order to be able to write the font
 * reference to a pdf document.
 */
public class PdfFontReference extends PdfObject
{
    /**
     * Creates a pdf font reference.
     * @param parent             The pdf document this object is associated with
     * @param objectId           The pdf identifier for this object
     * @param generationNum      The pdf generation number for this object
     * @param type               CJK font type identifier
     * @param cidFontDescPath    Description of the CID font
     */
    public PdfFontReference(PdfDocument parent, int objectId, int generationNum, PdfCidFontInfo.CJK type, String cidFontDescPath)
    {
        // Writes objects objectId, objectId+1 and objectId+2, so callers must reserve three
        // consecutive ids.
        super(parent, objectId, generationNum);

        encoding = PdfCidFontInfo.getEncodingForType(type);
        ordering = PdfCidFontInfo.getOrderingForType(type);
        cidFontInfo = new PdfCidFontInfo(cidFontDescPath);
    }

    /**
     * Override this method to output the contents of this object to the pdf
     * document.
     */
    public void toPdf() throws IOException, PdfException
    {
        // Construction always assigns cidFontInfo, so this check only guards instances whose field
        // was never set.
        if (cidFontInfo == null)
        {
            throw new PdfException("Pdf font reference information is invalid");
        }

        // TODO: calculate valid Font Descriptor /FontBBox array
        String fontBox = "[0 0 0 0]";

        PdfDocument doc = getParent();
        int objectNumber = getObjectId();

        //Dump referenced CID font header
        doc.markOffset(objectNumber);
        doc.writeln(Integer.toString(objectNumber) + " 0 obj");
        // The Type0 base font name is the CID font name with the CMap encoding name appended
        // after a hyphen.
        doc.writeln("<< /Type /Font /Subtype /Type0 /BaseFont /" + cidFontInfo.getFontName() + "-" + encoding +
                " /Encoding /" + encoding + " /DescendantFonts [" + Integer.toString(objectNumber + 1) + " 0 R] >>");
        doc.writeln("endobj");

        //Dump referenced CID font descendant for specified font type
        doc.markOffset(objectNumber + 1);
        doc.writeln(Integer.toString(objectNumber + 1) + " 0 obj");
        // Registry and Supplement are fixed, and /DW 1000 gives every CID a default width of 1000
        // units. Only Ordering varies with the CJK type.
        doc.writeln("<< /Type /Font /Subtype /CIDFontType0 /BaseFont /" + cidFontInfo.getFontName() + " /FontDescriptor " +
                Integer.toString(objectNumber + 2) + " 0 R /CIDSystemInfo << /Registry (Adobe) /Ordering (" + ordering +
                ") /Supplement 4 >> /DW 1000>>");
        doc.writeln("endobj");

        //Dump referenced CID font descriptor for specified font type
        doc.markOffset(objectNumber + 2);
        doc.writeln(Integer.toString(objectNumber + 2) + " 0 obj");
        // StemV, Ascent, Descent and CapHeight are constants. Panose, Flags and FontBBox are
        // looked up from the type stored in cidFontInfo, not from the type passed to the
        // constructor.
        doc.writeln("<< /Type /FontDescriptor /FontName /" + cidFontInfo.getFontName() + " /StemV 93 /Descent -120 /Ascent 880 " +
                "/CapHeight 880 /ItalicAngle 0 /Style<</Panose(" + PdfCidFontInfo.getPanoseForType(cidFontInfo.getType()) + ")>> /Flags " +
                PdfCidFontInfo.getFlagsForType(cidFontInfo.getType()) + " /FontBBox " + PdfCidFontInfo.getFontBoxForType(cidFontInfo.getType()) + ">>");
        doc.writeln("endobj");
    }

    /* Private Data ****************************************************/

    private String encoding = "";
    private String ordering = "";
    private PdfCidFontInfo cidFontInfo;
}
