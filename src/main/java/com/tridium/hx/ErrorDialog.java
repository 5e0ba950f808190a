/*
 * Builds a dialog that shows an error message in bold next to an icon, plus an optional details
 * block that the user can show or hide. The constructors either take the message and details
 * directly or derive them from a Throwable. For a Throwable, the message comes from a nice
 * message, then the exception message, then the class name. The details are the full stack trace
 * when the web service allows stack traces, and e.toString() otherwise. writeContent escapes the
 * details, converts newlines to <br/>, and hides the block behind a toggle unless the forceDetails
 * facet is set. The nested subclasses change the icon and the single button: Done for success, or
 * a button that closes the dialog and reloads the page.
 */
package com.tridium.hx;

import java.io.StringWriter;
import java.io.Writer;

import javax.baja.gx.BImage;
import javax.baja.hx.Command;
import javax.baja.hx.Dialog;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.util.Lexicon;
import javax.baja.web.BWebService;

public class ErrorDialog
        extends Dialog
{
    // /////////////////////////////////////////////////////////////
    // Constructors
    // /////////////////////////////////////////////////////////////

    public ErrorDialog(String title, String msg, Command handler)
    {
        // Delegates with null details, so writeContent shows only the message.
        this(title, msg, null, handler);
    }

    public ErrorDialog(String title, String msg, String details, Command handler)
    {
        super(title, handler);
        this.msg     = msg;
        this.details = details;
    }

    public ErrorDialog(String title, String msg, String details)
    {
        super(title, null);
        this.msg     = msg;
        this.details = details;
    }

    public ErrorDialog(String title, Command handler, Throwable e)
    {
        this(title, handler, e, null);
    }

    public ErrorDialog(String title, Throwable e)
    {
        this(title, null, e, null);
    }

    /**
     * Passes msg as niceMessage, so it takes precedence over the exception's own message.
     */
    public ErrorDialog(String title, String msg, Throwable e)
    {
        this(title, null, e, msg);
    }

    public ErrorDialog(String title, Command handler, Throwable e, String niceMessage)
    {
        super(title, handler);

        // Message precedence, for example: IOException("disk full") with a null niceMessage gives
        // "disk full"; with no exception message it gives "java.io.IOException". e must be
        // non-null unless niceMessage is set, and the details code below dereferences e in every
        // case.
        if (niceMessage != null)
        {
            this.msg = niceMessage;
        }
        else if (e.getMessage() != null)
        {
            this.msg = e.getMessage();
        }
        else
        {
            this.msg = e.getClass().getName();
        }

        // The stack trace is printed through an HtmlWriter wrapped around a StringWriter, so the
        // whole trace ends up as one string in details.
        if (((BWebService)Sys.getService(BWebService.TYPE)).getShowStackTrace())
        {
            Writer result = new StringWriter();
            HtmlWriter printWriter = new HtmlWriter(result);
            e.printStackTrace(printWriter);
            this.details = result.toString();
        }
        else
        {
            this.details = e.toString();
        }
    }

    // /////////////////////////////////////////////////////////////
    // Dialog overrides
    // /////////////////////////////////////////////////////////////

    public String getMessage(HxOp op)
    {
        // turn the "&semi:" marker back into ';'
        if (msg != null)
        {
            // The replacement is stored back into the field, so later calls and writeContent see
            // the already restored text.
            msg = TextUtil.replace(msg, "&semi:", ";");
        }
        return msg;
    }

    public Command[] getCommands()
    {
        // Offers only a Cancel command, so an error dialog can only be dismissed.
        return new Command[] { new Dialog.Cancel() };
    }

    public BImage getIcon(HxOp op)
    {
        return BImage.make(errIcon);
    }

    // /////////////////////////////////////////////////////////////
    // Dialog overrides
    // /////////////////////////////////////////////////////////////

    protected void writeContent(HxOp op)
            throws Exception
    {
        // Delegates with scrollable set to true.
        writeContent(true, op);
    }

    public void writeContent(boolean scrollable, HxOp op)
            throws Exception
    {
        // The "hx" lexicon supplies the localized "showDetails" and "hideDetails" labels for the
        // toggle.
        Lexicon lex = Lexicon.make("hx", op);

        HtmlWriter out = op.getHtmlWriter();
        out.w("<table>");
        out.w("<tr>");
        out.w("<td valign='top' >");
        HxUtil.makeImageJS(getIcon(op), null, null, null, op);
        out.w("</td>");
        out.w("<td valign='top'>");

        if (msg != null)
        {
            // turn the "&semi:" marker back into ';'
            msg = TextUtil.replace(msg, "&semi:", ";");
            out.w("<b>").safe(msg).w("</b>");
        }

        if (details != null)
        {
            out.w("<br/>");

            // The facet is read from the op's facets and defaults to false. When it is true, no
            // toggle is written and the details div is shown without a display:none style.
            boolean forceDetails = op.getFacets().getb(FORCE_DETAILS, false);

            if(!forceDetails)
            {
                // Write JS for enabling/disabling the details
                out.w("<span class='error-show-details' id='hx-dialog-error-expand'");
                // The onclick script flips the details div between none and block, swaps the
                // toggle label to match, then calls hx.resizeCurrentDialog so the dialog fits its
                // new content. Inner quotes are &quot; because the attribute value is delimited by
                // single quotes.
                out.w("onclick='var details = document.getElementById(&quot;hx-dialog-error-details&quot;);");
                out.w("var expand = document.getElementById(&quot;hx-dialog-error-expand&quot;);");
                out.w("if(details.style.display == &quot;none&quot;)");
                out.w("{details.style.display=&quot;block&quot;; expand.textContent=&quot;");
                out.safe(lex.getText("hideDetails")).w("&quot;;}else{ ");
                out.w("expand.textContent=&quot;");
                out.safe(lex.getText("showDetails")).w("&quot;;");
                out.w("details.style.display=&quot;none&quot;;}hx.resizeCurrentDialog();'");
                out.w(">");
                out.safe(lex.getText("showDetails")).w("</span>");
            }

            // This fixed id is the one the onclick script looks up. The span above uses a fixed id
            // in the same way.
            out.w("<div id='hx-dialog-error-details'");

            if(!forceDetails)
                out.w(" style='display:none;'");

            out.w(">");
            // Details are escaped into a separate buffer first, so the <br/> tags added next are
            // not escaped. Each "\n" becomes <br/> and "\r" is dropped, so "a\r\nb" becomes
            // "a<br/>b" with a single break.
            StringWriter stringWriter = new StringWriter();
            HtmlWriter htmlWriter = new HtmlWriter(stringWriter);
            htmlWriter.w("<pre><code>");
            htmlWriter.safe(details);
            htmlWriter.w("</code></pre>");
            String ex = TextUtil.replace(stringWriter.toString(), "\n", "<br/>");
            ex = TextUtil.replace(ex, "\r", "");
            out.w(ex);
            out.w("</div>");
        }

        out.w("</td></tr></table>");
    }

    // /////////////////////////////////////////////////////////////
    // Fields
    // /////////////////////////////////////////////////////////////

    Throwable e;
    String msg;
    String details;

    // /////////////////////////////////////////////////////////////
    // Class
    // /////////////////////////////////////////////////////////////

    private static BIcon errIcon = BIcon.std("error.png");

    /**
     * Used to make the details appear without having to click "show details"
     * if you don't want the user to have that option.
     * Set this to true in the FacetList when creating the Error Dialog.
     */
    public static final String FORCE_DETAILS = "forceDetails";

    /**
     * A success variant of the dialog: it shows a success icon and a single Done button in place
     * of Cancel.
     */
    public static class SuccessDialog
            extends ErrorDialog
    {
        public SuccessDialog(String title, Command command, String message,
                String details)
        {
            super(title, message, details, command);
        }

        public BImage getIcon(HxOp op)
        {
            return BImage.make(BIcon.std("job/success.png"));
        }

        public Command[] getCommands()
        {
            return new Command[] { new Done() };
        }

        protected class Done
                extends Dialog.Cancel
        {
            public String getDisplayName(HxOp op)
            {
                // The "done" label is looked up in the lexicon of the module that contains this
                // class.
                return Lexicon.make(getClass()).getText("done");
            }
        }
    }

    /**
     * A success dialog whose Done button also reloads the page, or navigates to the redirect ord
     * when one was given.
     */
    public static class SuccessRefreshDialog
            extends ErrorDialog.SuccessDialog
    {
        public SuccessRefreshDialog(String title, Command command, String message,
                String details)
        {
            super(title, command, message, details);
        }

        public SuccessRefreshDialog(String title, Command command, String message,
                                    String details, BOrd redirect)
        {
            super(title, command, message, details);
            this.redirect = redirect;
        }


        public Command[] getCommands()
        {
            return new Command[] { new DoneRefresh() };
        }

        protected class DoneRefresh
                extends Dialog.Cancel
        {
            public String getDisplayName(HxOp op)
            {
                return Lexicon.make(getClass()).getText("done");
            }

            /**
             * The script always closes the dialog first. It then reloads the page when redirect is
             * null, or sets window.location to the op's URI for the redirect, quoted with &quot;
             * entities.
             */
            public String getInvokeCode(HxOp op) {
                StringBuffer b = new StringBuffer();
                b.append("hx.closeDialog(null,null,null);");
                if (redirect == null)
                    b.append("window.location.reload(true);");
                else
                    b.append("window.location=&quot;").append(op.toUri(redirect)).append("&quot;;");
                return b.toString();
            }
        }

        private BOrd redirect;
    }


    /**
     * Keeps the error icon and message, but its button closes the dialog and reloads the page.
     */
    public static class ErrorRefreshDialog
            extends ErrorDialog
    {
        public ErrorRefreshDialog(String title, Command command, String message)
        {
            super(title, message, null, command);
        }

        public ErrorRefreshDialog(String title, Command command, String message,
                String details)
        {
            super(title, message, details, command);
        }

        /**
         * Routes through the (title, handler, Throwable) constructor, so message and details
         * follow the Throwable rules.
         */
        public ErrorRefreshDialog(String title, Command command, Exception e)
        {
            super(title, command, e);
        }

        public ErrorRefreshDialog(String title, Command command, Throwable e,
                String niceMessage)
        {
            super(title, command, e, niceMessage);
        }

        public Command[] getCommands()
        {
            return new Command[] { new DoneRefresh() };
        }

        protected class DoneRefresh
                extends Dialog.Cancel
        {
            public String getInvokeCode(HxOp op)
            {
                StringBuffer b = new StringBuffer();
                b.append("hx.closeDialog(null,null,null);");
                b.append("window.location.reload(true);");
                return b.toString();
            }
        }
    }

    /**
     * Ready-made facets with forceDetails set to true, for showing details without the toggle.
     */
    public static BFacets forceDetailsFacets = BFacets.make(FORCE_DETAILS, true);
}
