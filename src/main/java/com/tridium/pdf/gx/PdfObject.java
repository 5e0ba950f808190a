package com.tridium.pdf.gx;

import java.io.IOException;

/**
 * PdfObject represents a generic object in PDF.
 * <p>
 * A PdfObject consists of an object ID, a generation number, and some
 * data.
 *
 */
public abstract class PdfObject
{
  public PdfObject(PdfDocument parent, int objectId, int generationNum)
  {
    this.parent = parent;
    this.objectId = objectId;
    this.generationNum = generationNum;
  }

  public PdfDocument getParent()
  {
    return parent;
  }

  public int getObjectId()
  {
    return objectId;
  }

  public int getGenerationNum()
  {
    return generationNum;
  }

  /**
   * The base object writes nothing; subclasses that appear in the file override this.
   */
  public void toPdf()
    throws IOException
  {
  }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  private PdfDocument parent;
  private int objectId, generationNum;
}
