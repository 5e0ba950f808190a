package com.tridium.box;

import com.tridium.box.json.BoxWriter;

import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBoxChannel provides the interface used for Ni BEF channels.
 *
 */
public abstract class BBoxChannel
  extends BComponent
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBoxChannel.class);

  /**
   * Given the following
   *
   * + `this`: An instance of a BBoxChannel
   * + `key`: The request key for a Box service method call
   * + `op`: Operation instance created by the BoxService to represent
   *     that an operation is being handled over the channel.
   *
   * Only operate on the `key` if `this` channel is bound to the specified
   * `key`. If bound, retrieve the data and/or perform the operation,
   * construct the response object into `writer`, and return `true`.
   * Otherwise return `false` permitting other channels to attempt to
   * operate.
   */
  public abstract boolean service(String key, Object requestBody, BoxWriter writer, BoxOp op)
    throws Exception;

  /**
   * Return the name of the channel.
   */
  public abstract String getChannelName();

//////////////////////////////////////////////////////////////////////////
// Component
//////////////////////////////////////////////////////////////////////////

  protected final BBoxService getBoxService()
  {
    // The cast holds because isParentLegal accepts only a BBoxService as parent.
    return (BBoxService)getParent();
  }

  public final boolean isParentLegal(BComponent parent)
  {
    // A channel can be placed only under a BBoxService, which is what getBoxService relies on.
    return parent instanceof BBoxService;
  }

  @Override
  public final BIcon getIcon()
  {
    return icon;
  }
  private static final BIcon icon = BIcon.std("window.png");

  @Override
  public boolean isNavChild()
  {
    // Channels are kept out of the navigation tree.
    return false;
  }
}
