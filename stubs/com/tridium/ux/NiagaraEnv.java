// Stand-in for the web framework's page environment (com.tridium.ux.NiagaraEnv): the settings a web
// page's scripts start with (the kind of page, the profile, the user, the theme, extra values),
// written as the script that sets window.niagara.env.
package com.tridium.ux;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.io.HtmlWriter;
import javax.baja.sys.Type;
import javax.baja.web.WebOp;

public class NiagaraEnv
{
  /** The kinds of web page. */
  public enum EnvType { HX, MOBILE, WB, UX }

  public NiagaraEnv(EnvType type) { values.put("type", type.name().toLowerCase()); }

  public NiagaraEnv withProfile(Type profile) { values.put("profile", profile.getTypeSpec().toString()); return this; }
  public NiagaraEnv withWebOp(WebOp op)
  {
    if (op.getUser() != null) values.put("user", op.getUser().getUsername());
    return this;
  }
  public NiagaraEnv withThemeName(String name) { if (name != null) values.put("theme", name); return this; }
  public NiagaraEnv withCustomProperty(String name, Object value) { values.put(name, value); return this; }

  public void toJavaScript(HtmlWriter out) { out.w(toJavaScript()); }

  public String toJavaScript()
  {
    StringBuilder b = new StringBuilder("window.niagara = window.niagara || {}; window.niagara.env = {");
    boolean first = true;
    for (Map.Entry<String, Object> e : values.entrySet())
    {
      if (!first) b.append(',');
      first = false;
      b.append('"').append(e.getKey()).append("\":");
      Object v = e.getValue();
      if (v instanceof Boolean || v instanceof Number) b.append(v);
      else b.append('"').append(String.valueOf(v).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
    }
    return b.append("};").toString();
  }

  private final Map<String, Object> values = new LinkedHashMap<>();
}
