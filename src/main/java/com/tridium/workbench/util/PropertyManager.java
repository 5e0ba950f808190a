/*
 * Keeps string settings in a java.util.Properties map tied to one file, with int, double and
 * boolean accessors that store values as text. Callers load before reading and save after changes;
 * load and save failures are silently ignored.
 */
package com.tridium.workbench.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class PropertyManager
{
  public PropertyManager(File file, String name)
  {
    this.file = file;
    this.name = name;
  }
  
  public void loadProperties()
  {
    try (FileInputStream in = new FileInputStream(file))
    {
      props.load(in);
    }
    catch(Exception e) {}
  }
  
  public void saveProperties()
  {
    try (FileOutputStream out = new FileOutputStream(file))
    {
      // The name is written as the comment header at the top of the file.
      props.store(out, name);
    }
    catch(Exception e) {}
  }
  
  /**
   * A missing key gets the default put into the map, so the next save writes it out.
   */
  public String get(String key, String def)
  {
    String s = props.getProperty(key);
    if (s != null) return s;
    props.put(key, def);
    return def;
  }
    
  public int geti(String key, int def)
  {
    // A stored value that is not an integer throws NumberFormatException, because the default
    // applies only when the key is absent.
    return Integer.parseInt(get(key, String.valueOf(def)));
  }
  
  public double getd(String key, double def)
  {
    return Double.parseDouble(get(key, String.valueOf(def)));
  }
  
  public boolean getb(String key, boolean def)
  {
    // Any stored text other than "true", ignoring case, gives false.
    return new Boolean(get(key, String.valueOf(def))).booleanValue();
  }
  
  public void set(String key, String value)
  {
    props.put(key, value);
  }
  
  public void seti(String key, int value)
  {
    props.put(key, String.valueOf(value));
  }
  
  public void setd(String key, double value)
  {
    props.put(key, String.valueOf(value));
  }
  
  public void setb(String key, boolean value)
  {
    props.put(key, String.valueOf(value));
  }
  
  private File file;
  private String name;
  private Properties props = new Properties();
}
