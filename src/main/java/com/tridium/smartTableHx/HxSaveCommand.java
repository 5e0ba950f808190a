/*
 * Provides two Hx commands for saving a view. The outer command does no server work; it only
 * writes the script call hx.save() so the client runs its save routine. The nested
 * HxPreSaveCommand does the server-side save. It registers an onload hook that gives
 * hx.preSaveEvent the op path and this command's id. When invoked, it calls the view's save and
 * turns any failure into a SEVERE log entry plus a JSON-encoded exception in the response.
 */
package com.tridium.smartTableHx;

import com.tridium.box.BBoxService;
import com.tridium.json.JSONWriter;

import java.util.logging.Level;

import javax.baja.hx.BHxView;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.io.HtmlWriter;

////////////////////////////////////////////////////////////////
//  HxSaveCommand
////////////////////////////////////////////////////////////////

/**
 * Command which triggers the client-side save.
 */
public class HxSaveCommand
  extends SmartCommand
{

  public HxSaveCommand(BHxView view)
  {
    super(view, smartTableHxLexModule);
  }

////////////////////////////////////////////////////////////////
// HxCommand methods
////////////////////////////////////////////////////////////////

  public String getName(HxOp op)
  {
    return "save";
  }

  public BCommandEnablePolicy getEnablePolicy()
  {
    // Enabled whatever the current selection or view state.
    return BCommandEnablePolicy.always;
  }

  public void handle(HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    // Writes script rather than markup; the client's hx.save() is what carries the save forward.
    out.w("hx.save();");
  }


/////////////////////////////////////////////////////////////////////////
// HxPreSaveCommand
/////////////////////////////////////////////////////////////////////////

  /**
   * HxPreSaveCommand is responsible for saving the view, and
   * encoding an error to present in the HxView for any error
   * that occurred.
   */
  public static class HxPreSaveCommand
    extends SmartCommand
  {

    public HxPreSaveCommand(BHxView view)
    {
      super(view);
    }

    public String getName(HxOp op)
    {
      return "preSave";
    }

    @Override
    public BCommandEnablePolicy getEnablePolicy()
    {
      return BCommandEnablePolicy.always;
    }

    @Override
    public void addOnload(HxOp op)
      throws Exception
    {
      String q = HxUtil.getInnerQuote(op);
      // The path and command id are wrapped in the quote character HxUtil supplies for this op, so
      // the client event knows which view and command to call back.
      op.addOnload("hx.preSaveEvent(" + q + op.getPath() + q + ", " + q + getId() + q + ");");
    }

    @Override
    public void handle(HxOp op)
      throws Exception
    {
      try
      {
        // The view's own save does the server-side work for the pre-save step.
        getView().save(op);
      }
      catch(Exception e)
      {
        BHxView.log.log(Level.SEVERE, "Unable to presave request", e);
        JSONWriter out = new JSONWriter(op.getHtmlWriter());
        // The exception is encoded as JSON into the response instead of being rethrown, so the
        // client receives an error it can show in the view.
        BBoxService.encodeException(out, e, op);
      }
    }

  }

}
