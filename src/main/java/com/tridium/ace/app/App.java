package com.tridium.ace.app;

import com.tridium.ace.kit.Kit;

import java.util.List;

/**
 * App is an interface to a decoded Ace application: the kits it uses, its component tree and its
 * links.
 */
public interface App
{
  /**
   * Retrieves the top level component of the app, or null when it has none.
   */
  public Component getRootComponent();

  /**
   * Retrieves the kits used by the app.
   */
  public List<Kit> getKits();

  /**
   * Retrieves the links between the app's components.
   */
  public List<Link> getLinks();
}
