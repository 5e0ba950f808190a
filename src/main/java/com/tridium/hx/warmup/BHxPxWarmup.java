package com.tridium.hx.warmup;

import com.tridium.hx.stub.StubHxOp;
import com.tridium.util.warmup.BWarmup;
import com.tridium.util.warmup.BWarmupConfig;

import javax.baja.gx.RectGeom;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.hx.px.BHxPxView;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.OrdTarget;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BWebService;

/**
 * BHxPxWarmup is a warmup service handler that renders the configured
 * px targets through the hx px view.
 */
@NiagaraType(agent = @AgentOn(types = { "web:WebWarmupConfig" }))
@NiagaraProperties({ 
  // Iterations has a minimum of 1, so the target list is rendered at least once.
  @NiagaraProperty(name = "iterations",
                   type = "int", 
                   defaultValue = "1",
                   facets = @Facet("BFacets.make(BFacets.MIN, 1)")),
  @NiagaraProperty(name = "targets", 
                   type = "BOrdList", 
                   defaultValue = "BOrdList.make(new BOrd[] { BOrd.make(\"module://hx/rc/warmup/warmup.px\")})",
                   facets = @Facet(name = "BFacets.MULTI_LINE", value = "true")),
  @NiagaraProperty(name = "debug", 
                   type = "boolean", 
                   defaultValue = "false")
  })
public final class BHxPxWarmup
  extends BWarmup
{

  /**
   * Number of times to hit the target sequence. Default is 1.
   * @see #getIterations
   * @see #setIterations
   */  
  public static final Property iterations = newProperty(0, 1, BFacets.make("min", 1));

  /**
   * Slot Ords for this warmup service.
   * @see #getTargets
   * @see #setTargets
   */
  public static final Property targets = newProperty(0, BOrdList.make(new BOrd[]{BOrd.make("module://hx/rc/warmup/warmup.px")}), BFacets.make("multiLine", true));

  /**
   * Issue out debug statements
   * @see #getDebug
   * @see #setDebug
   */
  public static final Property debug = newProperty(0, false, null);

  //region Property "iterations"

  /**
   * Number of times to hit the target sequence. Default is 1.
   * @see #iterations
   */
  public int getIterations() { return getInt(iterations); }

  /**
   * Number of times to hit the target sequence. Default is 1.
   * @see #iterations
   */
  public void setIterations(int v) { setInt(iterations, v, null); }

  //endregion Property "iterations"

  //region Property "targets"

  /**
   * Slot Ords for this warmup service.
   * @see #targets
   */
  public BOrdList getTargets() { return (BOrdList)get(targets); }

  /**
   * Slot Ords for this warmup service.
   * @see #targets
   */
  public void setTargets(BOrdList v) { set(targets, v, null); }

  //endregion Property "targets"

  //region Property "debug"

  /**
   * Issue out debug statements
   * @see #debug
   */
  public boolean getDebug() { return getBoolean(debug); }

  /**
   * Issue out debug statements
   * @see #debug
   */
  public void setDebug(boolean v) { setBoolean(debug, v, null); }

  //endregion Property "debug"

  //region Type

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BHxPxWarmup.class);

  //endregion Type

   private static BWarmup mainInstance;
  
  @Override
  public void started()
    throws Exception
  {
    super.started();

    if (isMainWarmup(BWebService.TYPE, this))
    {
      mainInstance = this;
    }
  }

  public void runWarmup()
    throws Exception
  {
    // Reads the properties on each pass, so edits during a run take effect on the next loop.
    for (int i = 0; i < getIterations(); i++)
    {
      for (BOrd ord : getTargets().toArray())
      {
        // Checked before each target so a user action stops warmup between renders, not only
        // inside one.
        BWarmupConfig.checkInterrupted();

        warmupOrd(ord);
      }
    }
  }

  private void warmupOrd(BOrd ord)
    throws Exception
  {
    OrdTarget target = ord.resolve();

    // No user given, so the op runs as the user service's admin.
    StubHxOp stubOp = new StubHxOp(target);

    String content =
      HxUtil.marshal((HxOp sOp) -> {
        BHxPxView.INSTANCE.write(sOp);
      }, stubOp);

    // Stops before the update pass if the write pass was interrupted.
    BWarmupConfig.checkInterrupted();

    if (getDebug())
    {
      System.out.println("Content for HxView.write for '" + ord + "':\n" + content);
    }

    // Update reuses the same op as write, so it sees state the write pass left behind, and its
    // output is appended after the write output.
    content += HxUtil.marshal((HxOp sOp) -> {
      // Fixed 640 by 400 content area, since there is no browser to report its size.
      sOp.getRequest().setAttribute("contentGeom", new RectGeom(0, 0, 640, 400));
      BHxPxView.INSTANCE.update(sOp);
    }, stubOp);

    if (getDebug())
    {
      System.out.println("Content for HxView.update for '" + ord + "':\n" + content);
    }    
  }

  /**
   * Should be called whenever there is user activity, to shut down
   * warmup in an orderly manner.
   */
  public static void webActivity()
  {
    // No-op until a main instance has started.
    if (mainInstance != null)
    {
      mainInstance.userActivity();
    }
  }
}
