/*
 * Holds the UI package's lexicon, plus the keys and formatters for two messages that each pass one
 * argument into the lexicon text.
 */
package com.tridium.ddf.ui;

import com.tridium.ddf.discover.BIDdfDiscoveryObject;

import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * DdfUiLexicon 
 * Centralized external strings (Lexicon) management for UI package.
 */

public class DdfUiLexicon
{
  public static final Lexicon LEX = Lexicon.make(DdfUiLexicon.class);
  public static final String UNSUPPORTED_MANAGER_TYPE_FOR_AUTO_DISCOVERY = "UnsupportedManagerTypeForAutoDiscovery";
  /**
   * Passes the Type object itself as the argument, so the message shows the type's string form.
   */
  public static String unsupportedManagerTypeForAutoDiscovery(Type badType) { return LEX.getText(UNSUPPORTED_MANAGER_TYPE_FOR_AUTO_DISCOVERY, new Object [] {badType});}


    public static final String DISCOVERY_LEAF_NEEDS_MGR_INCLUDE_FACETS = "DiscoveryLeafNeedsMgrIncludeFacets";
    /**
     * Passes the leaf's type spec rather than the leaf itself, so a null leaf fails here.
     */
    public static final String discoveryLeafNeedsMgrIncludeFacets(BIDdfDiscoveryObject discoveryLeaf) { return LEX.getText(DISCOVERY_LEAF_NEEDS_MGR_INCLUDE_FACETS, new Object [] {discoveryLeaf.getType().getTypeSpec()});}
}
