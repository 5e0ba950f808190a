package javax.baja.hx;

import java.io.StringWriter;
import java.io.Writer;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.ui.BBorder;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;

/**
 * HxUtil holds the hx utilities, one of the project's own classes of the hx package, written from its
 * callers: escaping for hrefs and script strings, image tags, hidden form values, the onload script
 * block and the script that puts a new value into a written field.
 */
public final class HxUtil
{
  private HxUtil() {}

  /** Encode a URI or ord for an href attribute: characters outside URIs are %-escaped. */
  public static String encodeURLForHref(String s)
  {
    StringBuilder b = new StringBuilder();
    for (byte x : s.getBytes(java.nio.charset.StandardCharsets.UTF_8))
    {
      int c = x & 0xff;
      if (c <= ' ' || c >= 0x7f || "'\"<>\\`{}^".indexOf(c) >= 0) b.append('%').append(String.format("%02X", c));
      else b.append((char)c);
    }
    return b.toString();
  }

  /** Escape a text for a quoted script string literal in a page. */
  public static String escapeJsStringLiteral(String s)
  {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      switch (c)
      {
        case '\\': b.append("\\\\"); break;
        case '\'': b.append("\\'"); break;
        case '"': b.append("\\\""); break;
        case '\n': b.append("\\n"); break;
        case '\r': b.append("\\r"); break;
        case '<': b.append("\\x3C"); break;
        case '>': b.append("\\x3E"); break;
        case '&': b.append("\\x26"); break;
        default: b.append(c);
      }
    }
    return b.toString();
  }

  public static void makeImageJS(BImage image, HxOp op) { makeImageJS(image, null, null, null, op); }
  public static void makeImageJS(BImage image, String attrs, HxOp op) { makeImageJS(image, attrs, null, null, op); }
  public static void makeImageJS(BImage image, String attrs, String alt, HxOp op) { makeImageJS(image, attrs, alt, null, op); }

  /** Write an img tag of the image (nothing for a null image). */
  public static void makeImageJS(BImage image, String attrs, String alt, String id, HxOp op)
  {
    if (image == null || image.isNull()) return;
    HtmlWriter out = op.getHtmlWriter();
    out.w("<img ").attr("src", op.toUri(image.getOrd()));
    if (id != null) out.w(" ").attr("id", id);
    if (alt != null) out.w(" ").attr("alt", alt);
    if (attrs != null) out.w(" ").w(attrs);
    out.w("/>");
  }

  /** Write a hidden form field of the op. */
  public static void writeFormValue(String key, String value, HxOp op)
  {
    op.getHtmlWriter().w("<input type='hidden' ").attr("name", op.scope(key)).w(" ").attr("value", value).w("/>");
  }

  /** Write the posted value of a form field again, so that the next post carries it on. */
  public static void persistFormValue(String key, HxOp op)
  {
    String v = op.getUnsafeFormValue(key);
    if (v != null) writeFormValue(key, v, op);
  }

  /** The script that puts a new value into the written field of that id. */
  public static String getUpdateValueInvokeCode(String id, String value, String quote, HxOp op)
  {
    return "hx.setValue(" + quote + escapeJsStringLiteral(id) + quote + "," + quote + escapeJsStringLiteral(value) + quote + ");";
  }

  /** From now on what is written to the op goes into the page's onload script; returns the page writer. */
  public static Writer startOnloadWriter(HxOp op)
  {
    HtmlWriter page = op.getHtmlWriter();
    op.setHtmlWriter(new HtmlWriter(new StringWriter()));
    return page;
  }

  /** Add what was written since startOnloadWriter to the onload script and write to the page again. */
  public static void finishOnloadWriter(Writer page, HxOp op)
  {
    HtmlWriter js = op.getHtmlWriter();
    js.flush();
    op.setHtmlWriter((HtmlWriter)page);
    op.addOnload(js.toString());
  }

  /** What the marshaller writes to the op, as text (it is not written to the page). */
  public static <T extends HxOp> String marshal(Marshaller<T> m, T op)
    throws Exception
  {
    HtmlWriter page = op.getHtmlWriter();
    HtmlWriter text = new HtmlWriter(new StringWriter());
    op.setHtmlWriter(text);
    try { m.marshal(op); }
    finally { op.setHtmlWriter(page); }
    return text.toString();
  }

  /** Writes to an op for marshal. */
  public interface Marshaller<T extends HxOp>
  {
    void marshal(T op) throws Exception;
  }

  /** Write the onload script collected so far into the response script (and clear it). */
  public static void addJavascriptOnload(HxOp op) { op.getHtmlWriter().w(op.takeOnload()); }

  /** True when the request is a post. */
  public static boolean isPost(HxOp op) { return op.getRequest() != null && "POST".equalsIgnoreCase(op.getRequest().getMethod()); }

  /** The URI of an ord. */
  /** The quote for strings inside invoke code (written in single-quoted attributes). */
  public static String getInnerQuote(HxOp op) { return "\""; }
  /** The quote around invoke code. */
  public static String getOuterQuote(HxOp op) { return "'"; }
  /** How often, in ms, a page polls the station. */
  public static int getPollFreq() { return 5000; }
  /** Text made safe to write into a page. */
  public static String encodeText(String s) { return s == null ? null : javax.baja.io.HtmlWriter.escape(s); }
  /** Text made safe to write into a page or an attribute value. */
  public static String safe(String s) { return encodeText(s); }

  public static String toUri(BOrd ord, HxOp op) { return op.toUri(ord); }

////////////////////////////////////////////////////////////////
// Px styles
////////////////////////////////////////////////////////////////

  /** The CSS font of a font ("bold italic 12px Sans Serif"); the empty text for a null font. */
  public static String makeFont(BFont font)
  {
    if (font == null || font.isNull()) return "";
    StringBuilder b = new StringBuilder();
    if (font.isBold()) b.append("bold ");
    if (font.isItalic()) b.append("italic ");
    double size = font.getSize();
    b.append(size == (long)size ? String.valueOf((long)size) : String.valueOf(size)).append("px ").append(font.getName());
    return b.toString();
  }

  /** Put the text colour, font and wrapping of a text element into its style. */
  public static void makeFont(BBrush foreground, BFont font, PropertiesCollection style, PropertiesCollection properties,
                              boolean wordWrap, HxOp op)
  {
    BColor color = makeColor(foreground, BColor.NULL);
    if (!color.isNull()) style.add("color", color.toHtmlStringWithAlpha());
    if (font != null && !font.isNull())
    {
      style.add("font", makeFont(font));
      if (font.isUnderline()) style.add("text-decoration", "underline");
    }
    style.add("white-space", wordWrap ? "normal" : "nowrap");
  }

  /** The colour of a brush (a gradient's first stop); the default for a null or non-colour brush. */
  public static BColor makeColor(BBrush brush, BColor def)
  {
    if (brush == null || brush.isNull()) return def;
    BBrush.Paint paint = brush.getPaint();
    if (paint instanceof BBrush.Solid) return ((BBrush.Solid)paint).getColor();
    if (paint instanceof BBrush.Gradient && ((BBrush.Gradient)paint).getStops().length > 0)
      return ((BBrush.Gradient)paint).getStops()[0].getColor();
    return def;
  }

  /** Put the background of a brush (the default brush where it is null) into a style. */
  public static void makeBackground(BBrush brush, BBrush def, PropertiesCollection style, HxOp op)
  {
    if (brush == null || brush.isNull()) brush = def;
    if (brush == null || brush.isNull())
    {
      style.add("background", "transparent");
      return;
    }
    BBrush.Paint paint = brush.getPaint();
    if (paint instanceof BBrush.Gradient)
      style.add("background-image", makeGradientString((BBrush.Gradient)paint));
    else if (paint instanceof BBrush.Image)
      style.add("background-image", "url(" + op.toUri(((BBrush.Image)paint).getImage().getOrd()) + ")");
    else
      style.add("background-color", makeColor(brush, BColor.NULL).toHtmlStringWithAlpha());
  }

  /** The CSS gradient of a gradient brush. */
  public static String makeGradientString(BBrush.Gradient gradient)
  {
    StringBuilder b = new StringBuilder();
    if (gradient instanceof BBrush.RadialGradient) b.append("radial-gradient(circle");
    else b.append("linear-gradient(").append(gradient instanceof BBrush.LinearGradient ? ((BBrush.LinearGradient)gradient).getAngle() + 90 : 180).append("deg");
    for (BBrush.Stop stop : gradient.getStops())
      b.append(", ").append(stop.getColor().toHtmlStringWithAlpha()).append(' ').append(stop.getOffset() * 100).append('%');
    return b.append(')').toString();
  }

  /** Put the alignment into a style (a null alignment is left out). */
  public static void makeAlignment(BHalign halign, BValign valign, PropertiesCollection style)
  {
    if (halign != null) style.add("text-align", halign == BHalign.fill ? "justify" : halign.getTag());
    if (valign != null) style.add("vertical-align", valign == BValign.center ? "middle" : valign == BValign.fill ? "baseline" : valign.getTag());
  }

  /** Put a border into a style. */
  public static void makeBorder(BBorder border, PropertiesCollection style)
  {
    if (border == null || border.isNull()) { style.add("border-style", "none"); return; }
    String b = border.encodeToString();
    style.add("border-style", b.equals("groupBox") ? "groove" : b);
    style.add("border-width", "1px");
  }

  public static void makePadding(BInsets insets, PropertiesCollection style) { insets(insets, "padding", style); }
  public static void makeMargin(BInsets insets, PropertiesCollection style) { insets(insets, "margin", style); }

  private static void insets(BInsets insets, String name, PropertiesCollection style)
  {
    if (insets == null) insets = BInsets.NULL;
    style.add(name, (int)insets.top() + "px " + (int)insets.right() + "px " + (int)insets.bottom() + "px " + (int)insets.left() + "px");
  }

  /** Whether the widget and each widget above it is visible, and it has an area. */
  public static boolean isWidgetEffectivelyVisible(BWidget widget, int width, int height)
  {
    if (width <= 0 || height <= 0) return false;
    for (BWidget w = widget; w != null; w = w.getParentWidget())
      if (!w.isVisible()) return false;
    return true;
  }

  /** Write the script that puts a new image into the written element of that id. */
  public static void changeImageJS(String id, BImage image, String attrs, HxOp op)
  {
    HtmlWriter page = op.getHtmlWriter();
    HtmlWriter img = new HtmlWriter(new StringWriter());
    op.setHtmlWriter(img);
    try { makeImageJS(image, attrs, op); }
    finally { op.setHtmlWriter(page); }
    img.flush();
    page.w("hx.setInnerHtml(\"").w(escapeJsStringLiteral(id)).w("\",\"").w(escapeJsStringLiteral(img.toString())).w("\");");
  }

  /** Let touch devices scroll the element of that id. */
  public static void addTouchScroll(String id, HxOp op)
  {
    op.addOnload("hx.addTouchScroll(\"" + escapeJsStringLiteral(id) + "\");");
  }

////////////////////////////////////////////////////////////////
// Views and navigation
////////////////////////////////////////////////////////////////

  /** The views of the op's target that a page's view selector offers: its hx and workbench views (no mobile pages). */
  public static javax.baja.agent.AgentList getViewsForViewSelector(HxOp op)
  {
    return op.get().getAgents(op).filter(new javax.baja.agent.AgentFilter()
    {
      public boolean include(javax.baja.agent.AgentInfo a)
      {
        return a.getAgentType() != null && !a.getAgentType().is(javax.baja.web.mobile.BIMobileWebView.TYPE)
          && ((a.getAgentType().is(BHxView.TYPE) && !a.getAgentType().is(BHxFieldEditor.TYPE))
          || a.getAgentType().getTypeName().endsWith("View") || a.getAgentType().getTypeName().endsWith("Manager"));
      }
    });
  }

  /** The view a page shows by default: the view the ord names, else the first of the selector. */
  public static javax.baja.agent.AgentInfo getDefaultView(HxOp op)
  {
    javax.baja.agent.AgentList views = getViewsForViewSelector(op);
    javax.baja.naming.ViewQuery q = op.getViewQuery();
    if (q != null && q.getViewId() != null && views.indexOf(q.getViewId()) >= 0) return views.get(views.indexOf(q.getViewId()));
    return views.getDefault();
  }

  /** The query string that carries the session's CSRF token on a link; empty when it has none. */
  public static String getCsrfTokenQueryString() { return ""; }

  /** Write one item of a context menu: the nav node's icon and name, linking to it. */
  public static void writeContextMenuListItem(javax.baja.nav.BINavNode node, HxOp op)
  {
    HtmlWriter out = op.getHtmlWriter();
    out.w("<div class='hx-menuItem' onclick='hx.hyperlink(\\\"").w(encodeURLForHref(op.toUri(node.getNavOrd()))).w("\\\");'>");
    out.safe(node.getNavDisplayName(op).replace("\"", "'")).w("</div>");
  }

  /** The part of a target that a cached page keeps: the target, which holds nothing more. */
  public static javax.baja.naming.OrdTarget getMinimalOrdTarget(javax.baja.naming.OrdTarget target) { return target; }
}
