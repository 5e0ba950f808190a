package com.tridium.platform;

import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.naming.ViewQuery;
import javax.baja.nav.BNavContainer;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * BSessionNavNode is a nav node within a session that navigates
 * to a view of the given view type.
 *
 */
public class BSessionNavNode
    extends BNavContainer
{

////////////////////////////////////////////////////////////////
//Niagara Type
////////////////////////////////////////////////////////////////

  /**
   * Returns this object's runtime type.
   */
  public Type getType()
  {
    return TYPE;
  }

  /**
   * This static field holds the BSessionNavNode type.
   */
  public static final Type TYPE = Sys.loadType(BSessionNavNode.class);

////////////////////////////////////////////////////////////////
//Constructor
////////////////////////////////////////////////////////////////

  /**
   * Constructs a new BSessionNavNode.
   *
   * @param session A BISession that is current.  Allows BOrds
   * to resolve correctly.
   * @param viewType A BIView type.
   */
  public BSessionNavNode(BISession session, Type viewType)
  {
    // set our nav name to point to view name
    super(viewType.getModule().getLexicon().get(viewType.getTypeName() + ".navName", viewType.getTypeName()));
    // The nav name is looked up as "<TypeName>.navName" in the view type's module lexicon, falling
    // back to the plain type name.
    this.session=session;
    // Kept so the description uses the same module lexicon as the nav name.
    this.lexicon = viewType.getModule().getLexicon();
    this.viewType = viewType;
  }

////////////////////////////////////////////////////////////////
//BINavNode
////////////////////////////////////////////////////////////////

  /**
   * Gets the associated navigation session.
   *
   * @return BISession
   */
  public BISession    getNavSession()          { return session; }
  /**
   * Gets the type associated with this nav node.
   *
   * @return Type
   */
  public Type getViewType()          { return viewType; }
  /**
   * Gets the ord associated with this nav node.
   *
   * @return BOrd
   */
  public BOrd     getNavOrd()              { return BOrd.make(session.getNavOrd(), new ViewQuery(getViewType().toString())); }
  /**
   * Gets the icon associated with this nav node.
   *
   * @return BIcon
   */
  public BIcon    getNavIcon()             { return viewType.getTypeInfo().getIcon(null); }
  /**
   * Gets the display name associated with this nav node.
   *
   * @param cx Context
   * @return String
   */
  public String   getNavDisplayName(Context cx)
  {
    // The display name comes from the view type, not from the lexicon nav name.
    return viewType.getTypeInfo().getDisplayName(cx);
  }
  /**
   * Gets the long description associated with this nav node.
   *
   * @param cx Context
   * @return String
   */
  public String   getNavDescription(Context cx)
  {
    // Looks up "<TypeName>.viewDesc". A missing entry gives an empty description instead of null.
    String text = lexicon.get(viewType.getTypeName() + ".viewDesc");
    return text == null ? "" : text;
  }

  private BISession session;
  private Type viewType;
  private Lexicon lexicon;
}
