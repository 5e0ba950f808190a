package com.tridium.ace.app;

import com.tridium.ace.kit.Kit;

import java.util.ArrayList;
import java.util.List;

import javax.baja.util.Version;

/**
 * AceApp holds an Ace application as read from an app file: the version of ace it was written
 * by, its kits, its top level components and its links.
 */
public class AceApp
  implements App
{
  public Version getAceVersion() { return aceVersion; }

  public void setAceVersion(Version version) { aceVersion = version; }

  /**
   * Adds a top level component; the first one added is the root of the app.
   */
  public void addComponent(AceComponent comp)
  {
    components.add(comp);
  }

  public List<AceComponent> getComponents() { return components; }

  public Component getRootComponent()
  {
    return components.isEmpty() ? null : components.get(0);
  }

  public List<Kit> getKits() { return kits; }

  public List<Link> getLinks() { return links; }

  // Private Data
  private Version aceVersion;
  private final List<AceComponent> components = new ArrayList<>();
  private final List<Kit> kits = new ArrayList<>();
  private final List<Link> links = new ArrayList<>();
}
