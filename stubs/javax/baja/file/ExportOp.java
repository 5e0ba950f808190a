// Stand-in for the framework's files (javax.baja.file.ExportOp): one export: the object exported, the
// stream it is written to, and the facets (options) of the export, as a context.
package javax.baja.file;

import java.io.OutputStream;

import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;

public class ExportOp extends javax.baja.naming.OrdTarget implements Context
{
  public ExportOp(BObject target, OutputStream out, BFacets facets)
  {
    super((javax.baja.naming.OrdTarget)null, target);
    this.target = target;
    this.out = out;
    this.facets = facets == null ? BFacets.NULL : facets;
  }

  /** An export of the target into out, with no facets. */
  public static ExportOp make(javax.baja.naming.OrdTarget target, OutputStream out) { return new ExportOp(target.get(), out, null); }

  /** The object exported. */
  public BObject get() { return target; }

  public OutputStream getOutputStream() { return out; }

  public BFacets getFacets() { return facets; }

  /** Add the facets (the export's own facets win). */
  public void mergeFacets(BFacets f) { if (f != null) facets = BFacets.make(f, facets); }

  private final BObject target;
  private final OutputStream out;
  private BFacets facets;
}
