/*
 * Identifies a part by its name and type spec. Equality and hashing use the combined "name:type"
 * string, and ordering sorts by the type's string form first and then by name.
 */
package com.tridium.install;

import com.tridium.install.part.BModulePart;

import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

public class PartSpec implements Comparable<PartSpec>
{
  public PartSpec(String partName, Type partType)
  {
    this(partName, partType.getTypeSpec());
  }
  
  public PartSpec(String partName, BTypeSpec partType)
  {
    // This combined string is the only thing equals, hashCode and toString use, so two specs whose
    // names and type strings match are equal.
    this.spec = partName + ":" + partType.toString();
    this.partName = partName;
    this.partType = partType;
  }
  
  public static PartSpec forModule(String moduleName) 
  { 
    return new PartSpec(moduleName, BModulePart.TYPE); 
  }

  public String getPartName() { return partName; }
  
  public BTypeSpec getPartType() { return partType; }
  
  public boolean equals(Object o) 
  { 
    return o instanceof PartSpec && ((PartSpec)o).spec.equals(spec); 
  }
  
  public String toString() { return spec; }
  
  public int hashCode() { return spec.hashCode(); }

  public int compareTo(PartSpec s)
  { 
    if (this == s) return 0;
    if (getPartType().equals(s.getPartType()))
      return getPartName().compareTo(s.getPartName());
    return getPartType().toString().compareTo(s.getPartType().toString());
  }
  
  private String spec;
  private String partName;
  private BTypeSpec partType;
}
