/*
 * Describes the columns of a history record and round-trips them through a string. make takes the
 * record's properties in order, and the string form is recordType;name:type,name:type, which
 * decodeFromString parses back into the same columns.
 */
package javax.baja.history;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHistorySchema describes the layout of a history's records: the record
 * type and the name and type of each column, in order.  Its string form is
 * "recordType;name:type,name:type...".
 */
public final class BHistorySchema
  extends BSimple
{
  public static final BHistorySchema DEFAULT = new BHistorySchema("", new String[0], new String[0]);

  /** The schema of a record: its type and its properties as columns. */
  public static BHistorySchema make(BHistoryRecord rec)
  {
    Property[] props = rec.getPropertiesArray();
    String[] names = new String[props.length];
    String[] types = new String[props.length];
    for (int i = 0; i < props.length; i++)
    {
      names[i] = props[i].getName();
      // The column type comes from the value this record currently holds.
      types[i] = rec.get(props[i]).getType().getTypeSpec().toString();
    }
    return new BHistorySchema(rec.getType().getTypeSpec().toString(), names, types);
  }

  private BHistorySchema(String recordType, String[] names, String[] types)
  {
    this.recordType = recordType;
    this.names = names;
    this.types = types;
  }

  public String getRecordType() { return recordType; }
  public int getColumnCount() { return names.length; }
  public String getColumnName(int index) { return names[index]; }
  public String getColumnType(int index) { return types[index]; }

  public String encodeToString()
  {
    // For record type r with columns a:x and b:y this writes r;a:x,b:y. With no columns only r; is
    // written, as for DEFAULT.
    StringBuilder s = new StringBuilder(recordType).append(';');
    for (int i = 0; i < names.length; i++)
    {
      if (i > 0) s.append(',');
      s.append(names[i]).append(':').append(types[i]);
    }
    return s.toString();
  }

  public BObject decodeFromString(String s) throws IOException
  {
    // The split is at the first semicolon, and a string without any semicolon is rejected.
    int semi = s.indexOf(';');
    if (semi < 0) throw new IOException("Invalid history schema: " + s);
    List<String> n = new ArrayList<>();
    List<String> t = new ArrayList<>();
    String cols = s.substring(semi + 1);
    // Without this check, an empty column part such as r; would split into one empty column, fail
    // the colon test and throw.
    if (!cols.isEmpty())
    {
      for (String col : cols.split(","))
      {
        // Each column splits at its first colon, so a:b:c gives name a and type b:c.
        int colon = col.indexOf(':');
        if (colon < 0) throw new IOException("Invalid history schema column: " + col);
        n.add(col.substring(0, colon));
        t.add(col.substring(colon + 1));
      }
    }
    return new BHistorySchema(s.substring(0, semi), n.toArray(new String[0]), t.toArray(new String[0]));
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistorySchema.class);

  private final String recordType;
  private final String[] names;
  private final String[] types;
}
