package javax.baja.pdf;

import java.io.OutputStream;

import javax.baja.file.ExportOp;
import javax.baja.naming.OrdTarget;

/**
 * One PDF export: the export's object, stream and facets, and the page size. The page size is
 * given in inches; getWidth and getHeight give it in PDF points (1/72 inch).
 */
public class PdfOp
  extends ExportOp
{
  public PdfOp(ExportOp op, double width, double height)
  {
    super(op.get(), op.getOutputStream(), op.getFacets());
    this.width = width;
    this.height = height;
    this.base = op.getBaseOrdTarget() != null ? op.getBaseOrdTarget() : op;
  }

  /** The target the export started from: that of the export op, else the export op itself. */
  public OrdTarget getBaseOrdTarget() { return base; }

  /**
   * A PDF export of the target into out, on a US letter page (8.5 by 11 inches).
   */
  public static PdfOp make(OrdTarget target, OutputStream out)
  {
    return new PdfOp(new ExportOp(target.get(), out, null), 8.5, 11.0);
  }

  /** Page width in points. */
  public int getWidth() { return (int)Math.round(width * POINTS_PER_INCH); }

  /** Page height in points. */
  public int getHeight() { return (int)Math.round(height * POINTS_PER_INCH); }

  private static final double POINTS_PER_INCH = 72;

  private final double width;
  private final double height;
  private final OrdTarget base;
}
