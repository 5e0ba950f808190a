package com.tridium.hx;

import javax.baja.hx.BHxProfile;
import javax.baja.hx.HxOp;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The default hx profile: every view may be shown, and the page shows the full path bar.
 */
public class BDefaultHxProfile
  extends BHxProfile
{
  public static final BDefaultHxProfile INSTANCE = new BDefaultHxProfile();

  protected BDefaultHxProfile() {}

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDefaultHxProfile.class);

  /** Write the page's path bar: the path bar view on the op the profile makes for it. */
  public void writePathBar(HxOp app)
    throws Exception
  {
    BHxPathBar.INSTANCE.write(makePathBarOp(app));
  }

  /** The op the page's path bar is written with: a child of the page's op, on the same target. */
  protected HxOp makePathBarOp(HxOp app)
  {
    return app.make("pathbar", app);
  }
}
