// Stand-in for the framework's tag system (javax.baja.tag): a tag, an id with a data value.
package javax.baja.tag;

import java.util.Objects;

import javax.baja.data.BIDataValue;

public class Tag
{
  public Tag(Id id, BIDataValue value)
  {
    this.id = Objects.requireNonNull(id, "id");
    this.value = Objects.requireNonNull(value, "value");
  }

  public Tag(String qname, BIDataValue value) { this(Id.newId(qname), value); }

  public Id getId() { return id; }
  public BIDataValue getValue() { return value; }

  @Override
  public boolean equals(Object o)
  {
    return o instanceof Tag && ((Tag)o).id.equals(id) && ((Tag)o).value.equals(value);
  }

  @Override
  public int hashCode() { return id.hashCode() * 31 + value.hashCode(); }

  @Override
  public String toString() { return id + "=" + value; }

  private final Id id;
  private final BIDataValue value;
}
