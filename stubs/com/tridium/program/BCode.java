// Stand-in for the program module's code component (com.tridium.program): holds compiled program
// code: the class name, the class file (and its inner classes' files, as dynamic blob slots), the
// code's signature and the modules it depends on ("a; b").
package com.tridium.program;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.baja.sys.BBlob;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BCode
  extends BComponent
{
  public static final Property source = newProperty(0, "", null);
  public static final Property className = newProperty(0, "", null);
  public String getClassName() { return getString(className); }
  public void setClassName(String v) { setString(className, v, null); }
  public static final Property classFile = newProperty(0, BBlob.DEFAULT, null);
  public BBlob getClassFile() { return (BBlob)get(classFile); }
  public void setClassFile(BBlob v) { set(classFile, v, null); }
  public static final Property signature = newProperty(0, BBlob.DEFAULT, null);
  public BBlob getSignature() { return (BBlob)get(signature); }
  public void setSignature(BBlob v) { set(signature, v, null); }
  public static final Property dependencies = newProperty(0, "", null);
  public String getDependencies() { return getString(dependencies); }
  public void setDependencies(String v) { setString(dependencies, v, null); }

  /** A new class name, unique to this code. */
  public static String generateClassName() { return "Code" + UUID.randomUUID().toString().replace("-", ""); }

  /** Keeps the class file of an inner class (named as its class). */
  public void addInnerClassFile(String name, BBlob file) { add(name, file, 1); }

  /** The inner classes' files: the dynamic blob slots. */
  public Property[] getInnerClassFiles()
  {
    List<Property> l = new ArrayList<>();
    for (Property p : getDynamicPropertiesArray()) if (get(p) instanceof BBlob) l.add(p);
    return l.toArray(new Property[0]);
  }

  public void clearInnerClassFiles() { for (Property p : getInnerClassFiles()) remove(p); }

  /** The names of the modules the code depends on. */
  public String[] parseDependencies()
  {
    List<String> l = new ArrayList<>();
    for (String s : getDependencies().split(";")) if (!s.trim().isEmpty()) l.add(s.trim());
    return l.toArray(new String[0]);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCode.class);
}
