// Stand-in for the framework's component sync (javax.baja.sync.SyncDecoder): reads the sync ops that
// SyncEncoder writes (the elements "o" of a buffer element), their values through the format's
// plugin; an op's component is found by its handle in the space of the buffer it is decoded into.
package javax.baja.sync;

import javax.baja.io.ValueDocDecoder;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Flags;

public class SyncDecoder
  extends ValueDocDecoder
{
  public SyncDecoder(IDecoderPlugin plugin) throws Exception
  {
    super(plugin);
  }

  /** The op of the current element "o" (read to its end), its component in the buffer's space. */
  public SyncOp decodeOp(SyncBuffer buffer) throws Exception
  {
    IDecoderPlugin in = getPlugin();
    com.tridium.nre.util.IElement e = in.elem();
    int depth = in.depth();
    String kind = e.get("k", "");
    String handle = e.get("h", null);
    String name = e.get("n", null);
    String newName = e.get("nn", null);
    String flags = e.get("f", null);
    String facets = e.get("x", null);
    String mask = e.get("m", null);
    BComponent c = handle == null ? null : buffer.findByHandle(handle, true);
    if (c == null) throw in.err("No component of handle " + handle);
    BValue value = null;
    while (true)
    {
      int tok = in.next();
      if (tok == TOK_EOF) throw in.err("Unexpected end of sync buffer");
      if (tok == TOK_END_ELEM && in.depth() == depth) break;
      if (tok == TOK_ELEM) value = decode();
    }
    int f = flags == null ? 0 : Flags.decodeFromString(flags);
    BFacets x = facets == null ? BFacets.NULL : (BFacets)BFacets.NULL.decodeFromString(facets);
    switch (kind.isEmpty() ? 0 : kind.charAt(0))
    {
      case SetOp.ID: return new SetOp(c, name, value);
      case AddOp.ID: return new AddOp(c, name, value, f, x);
      case RemoveOp.ID: return new RemoveOp(c, name);
      case RenameOp.ID: return new RenameOp(c, name, newName);
      case SetFlagsOp.ID: return new SetFlagsOp(c, name, f);
      case SetFacetsOp.ID: return new SetFacetsOp(c, name, x);
      case FireTopicOp.ID: return new FireTopicOp(c, name, value);
      case SetCategoryMaskOp.ID: return new SetCategoryMaskOp(c, mask);
      case LoadOp.ID: return new LoadOp(c, Integer.parseInt(e.get("d", "0")));
      default: throw in.err("Unknown sync op " + kind);
    }
  }
}
