package com.tridium.smartTableHx.export;

import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdQueryList;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BajaRuntimeException;

public class ExportFileQuery implements OrdQuery
{
  public ExportFileQuery(String name)
  {
    // The body must start with "/": /a/b splits into the names a and b, giving depth 2, while a
    // body without the slash throws.
    this.name = name;

    if (!name.startsWith("/")) throw new BajaRuntimeException("malformed exoirt file query " + name);
    this.names = TextUtil.split(name.substring(1), '/');
  }

  public String getScheme() { return "exportFile"; }
  public String getBody() { return name; }

  public boolean isHost() { return false; }
  public boolean isSession() { return false; }
  /**
   * Normalizing shifts the query list to the host at this query's position.
   */
  public void normalize(OrdQueryList list, int i)  { list.shiftToHost(i);  }
  public String toString() { return getScheme() + ":" + getBody(); }

 
  public int depth() { return names.length; }
  public String nameAt(int i) { return names[i]; }


  /**
   * The full body, returned by getBody and toString after the exportFile scheme.
   */
  private String name;
  private String[] names;
}
