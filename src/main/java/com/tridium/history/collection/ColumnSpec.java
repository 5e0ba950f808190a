/*
 * Describes one column of the streaming history format by name, display name and facets; write and
 * read use the same field order, so a spec read back matches the one written.
 */
package com.tridium.history.collection;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.sys.BFacets;

/**
 * Column specification used by streaming history format.
 *
 */
public class ColumnSpec
{
  public ColumnSpec(String name, String displayName, BFacets facets)
  {
    this.name = name;
    this.displayName = displayName;
    // Null facets become BFacets.NULL, so write never sees null.
    this.facets = facets == null ? BFacets.NULL : facets;
  }

  public final String name;
  public final String displayName;
  public final BFacets facets;

  public void write(DataOutput out)
    throws IOException
  {
    out.writeUTF(name);
    out.writeUTF(displayName);
    // A boolean marks whether facets follow; NULL facets are written as false.
    if (facets.isNull()) out.writeBoolean(false);
    else
    {
      out.writeBoolean(true);
      out.writeUTF(facets.encodeToString());
    }
  }

  public static ColumnSpec read(DataInput in)
    throws IOException
  {
    String name = in.readUTF();
    String displayName = in.readUTF();
    boolean hasFacets = in.readBoolean();
    BFacets facets = null;
    // Absent facets stay null here, and the constructor turns that into BFacets.NULL.
    if (hasFacets) facets = (BFacets)BFacets.DEFAULT.decodeFromString(in.readUTF());
    return new ColumnSpec(name, displayName, facets);
  }

}
