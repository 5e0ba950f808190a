package com.tridium.ace.app;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * AceComponent is one component of an app file: its id, name, kit and type, its config values
 * by name and its children.
 */
public class AceComponent
  implements Component
{
  public int getId() { return id; }
  public void setId(int id) { this.id = id; }

  public String getName() { return name; }
  public void setName(String name) { this.name = name; }

  /**
   * The type name within the kit.
   */
  public String getType() { return type; }
  public void setType(String type) { this.type = type; }

  public String getTypeName() { return type; }

  public String getKitName() { return kitName; }
  public void setKitName(String kitName) { this.kitName = kitName; }

  /**
   * The config values by name, in the order read.
   */
  public Map<String, ConfigValue> getConfigs() { return configs; }

  public Map<String, ConfigValue> getConfigValues() { return configs; }

  public List<Component> getChildren() { return children; }

  // Private Data
  private int id;
  private String name = "";
  private String type = "";
  private String kitName = "";
  private final Map<String, ConfigValue> configs = new LinkedHashMap<>();
  private final List<Component> children = new ArrayList<>();
}
