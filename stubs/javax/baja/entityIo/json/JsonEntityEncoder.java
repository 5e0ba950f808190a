// Stand-in for the framework's entity JSON encoding (javax.baja.entityIo.json): writes tags as one
// JSON object, tag id to the value's string form.
package javax.baja.entityIo.json;

import com.tridium.json.JSONWriter;

import javax.baja.tag.Tag;
import javax.baja.tag.Tags;

public final class JsonEntityEncoder
{
  private JsonEntityEncoder() {}

  /** The entity's tags as one JSON object. */
  public static String encodeToString(javax.baja.tag.Entity entity) throws java.io.IOException
  {
    java.io.StringWriter w = new java.io.StringWriter();
    encodeTags(new com.tridium.json.JSONWriter(w), entity.tags());
    return w.toString();
  }

  /** The relations as one JSON array of objects: relation id, the other end's ord, whether inbound. */
  public static void encodeRelations(JSONWriter out, javax.baja.tag.Relations relations)
  {
    out.array();
    for (javax.baja.tag.Relation r : relations.getAll())
    {
      out.object().key("id").value(r.getId().getQName());
      out.key("e").value(String.valueOf(r.getEndpointOrd()));
      out.key("i").value(r.isInbound());
      out.endObject();
    }
    out.endArray();
  }

  public static void encodeTags(JSONWriter out, Tags tags)
  {
    out.object();
    for (Tag t : tags.getAll()) out.key(t.getId().getQName()).value(String.valueOf(t.getValue()));
    out.endObject();
  }
}
