package com.tridium.smartTableHx.export;

import javax.baja.gx.BImage;
import javax.baja.hx.BHxView;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.io.HtmlWriter;
import javax.baja.nre.util.FileUtil;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;
import javax.baja.util.LexiconModule;

public class BHxExportFileWrapperView extends BHxView
{
  public Type getType() { return TYPE; }
/*+ ------------ END BAJA AUTO GENERATED CODE ------------ +*/
  private static final LexiconModule lex = LexiconModule.make(BHxExportFileWrapperView.class);
  public static final BHxExportFileWrapperView INSTANCE = new BHxExportFileWrapperView();

  protected BHxExportFileWrapperView()
  {
  }

  public void write(HxOp op) throws Exception
  {
    BExportFileWrapper wrapper = (BExportFileWrapper)op.get();
    if (wrapper == BExportFileScheme.errorWrapper)
    {
      HtmlWriter out = op.getHtmlWriter();
      //Write text indicating there was an error processing the file
      out.w("<table>");
      out.w("<tr>");
      out.w("<td valign='top' >");
      HxUtil.makeImageJS(BImage.make(BIcon.make(lex.getText("exportFileWarning.icon", op))), null, null, null, op);
      out.w("</td>");
      out.w("<td valign='top' >");
      out.safe(lex.getText("exportFileWarning.label", op));
      out.w("</td>");
      out.w("</tr>");
      return;
    }
    String fileName = wrapper.getFileName();

    op.setRaw();

    if (wrapper.getContentType().length() > 0)
    {
      op.setContentType(wrapper.getContentType());
    }

    //Set the headers so the browser will prompt for a download
    op.getResponse().setHeader("Content-Disposition", "attachment;filename=\"" + fileName + "\"");
    //For JavaFX web start clients, the first request for an export only records its id
    //and sends an empty response; the file content is sent on a later request.
    if ((op.getUserAgent().isNiagaraAxWebStart() || op.getUserAgent().isNiagara4WebStart()) &&
            op.getUserAgent().toString().toLowerCase().contains("javafx"))
    {
      BUuid lastExport = (BUuid)op.getAttribute("lastExportWrapper");
      if (!wrapper.getUuid().equals(lastExport))
      {
        op.setAttribute("lastExportWrapper", wrapper.getUuid());
        op.getOutputStream().flush();
        op.getOutputStream().close();
        return;
      }
    }
    wrapper.closeOutput();
    try
    {
      FileUtil.pipe(wrapper.getInputStream(), op.getOutputStream());
    }
    finally
    {
      wrapper.closeInput();
    }
    op.getOutputStream().flush();
    op.getOutputStream().close();
  }

  public static final Type TYPE = Sys.loadType(BHxExportFileWrapperView.class);
}
