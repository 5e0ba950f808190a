package com.tridium.hierarchy.fox;

import com.tridium.fox.sys.BFoxChannelRegistry;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.fox.sys.BIFoxProxySpace;
import com.tridium.history.BIHistoryNavSupport;

import javax.baja.hierarchy.BHierarchySpace;
import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.LexiconText;

@NiagaraType(
  agent = {@AgentOn(types = { "fox:FoxSession"})}
)
public class BFoxHierarchySpace
  extends BHierarchySpace
  implements BIFoxProxySpace
{
//region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxHierarchySpace.class);

//endregion Type

//region Fields

  private BOrd ord;
  private BFoxHierarchyChannel channel;
  private BINavNode[] navChildCache;

//endregion Fields

//region Constructors

  /** Public no-arg constructor. */
  public BFoxHierarchySpace()
  {
    super("hierarchy", LexiconText.make("hierarchy", "space.hierarchy"));
  }

//endregion Constructors

//region Overrides

  public BOrd getNavOrd()
  {
    // The ord is built once from the session's nav ord, for example a session ord followed by
    // "|hierarchy:", and reused after that.
    if (this.ord == null)
      this.ord = BOrd.make( getFoxSession().getNavOrd() + "|hierarchy:");
    return this.ord;
  }

  /**
   * Returns the cached nav children, reloading them when not yet cached or
   * when the history nav support is performing a refresh of this space.
   */
  @Override
  public BINavNode[] getNavChildren()
  {
    // During a history nav refresh of this space the children are rebuilt every time; otherwise
    // they are loaded only once.
    if(BIHistoryNavSupport.getHistoryNavSupport() != null && BIHistoryNavSupport.getHistoryNavSupport().performingRefresh(this))
    {
      this.navChildCache = super.getNavChildren();
    }
    else if (this.navChildCache == null)
      this.navChildCache = super.getNavChildren();

    return this.navChildCache;
  }

//endregion Overrides

//region Callbacks

  @Override
  public void init(BFoxSession foxSession)
    throws Exception
  {
    BFoxChannelRegistry channels = foxSession.getConnection().getChannels();
    // The channel is looked up under the same "hierarchy" name the channel passes to its super
    // constructor.
    this.channel = (BFoxHierarchyChannel)channels.get("hierarchy", BFoxHierarchyChannel.TYPE);
  }

  @Override
  public void cleanup(BFoxSession foxSession)
    throws Exception
  {
  }

//endregion Callbacks

//region Accessors

  public BFoxHierarchyChannel channel()
  {
    return channel;
  }

//endregion Accessors

//region Convenience

  public BFoxSession getFoxSession()
  {
    // This only holds while the space is mounted under a fox session, as the agent registration on
    // FoxSession expects.
    return (BFoxSession)getNavParent();
  }

//endregion Convenience
}
