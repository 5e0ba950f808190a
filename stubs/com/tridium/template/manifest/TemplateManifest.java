// Stand-in for the template module's manifest (com.tridium.template.manifest): what a template file
// holds: its vendor, the files (resources) it carries with the ords they came from, and the
// subtemplates deployed into it with their locations.
package com.tridium.template.manifest;

import java.util.ArrayList;
import java.util.List;

public class TemplateManifest
{
  public TemplateManifest(String vendor) { this.vendor = vendor; }

  /** The resource of the name and type ("px", "image", ...), or null. */
  public Resource getResource(String name, String type)
  {
    for (Resource r : resources) if (r.name.equals(name) && r.type.equals(type)) return r;
    return null;
  }

  public String vendor;
  public final List<Resource> resources = new ArrayList<>();
  public final List<Subtemplate> subtemplates = new ArrayList<>();

  /** A file the template carries: its name, type and the ord it was taken from. */
  public static class Resource
  {
    public Resource(String name, String type, String sourceOrd) { this.name = name; this.type = type; this.sourceOrd = sourceOrd; }
    public String name;
    public String type;
    public String sourceOrd;
  }

  /** A template deployed into this one: its template file's ord and where it sits ("slot:..."). */
  public static class Subtemplate
  {
    public Subtemplate(String ntplFileOrd, String locationOrd) { this.ntplFileOrd = ntplFileOrd; this.locationOrd = locationOrd; }
    public String ntplFileOrd;
    public String locationOrd;
  }
}
