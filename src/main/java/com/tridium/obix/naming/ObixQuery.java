/*
 * Holds the raw body of an obix ord together with its path names; when the names are not supplied,
 * they are split from the body on first use. It reports neither host nor session, normalization
 * leaves it unchanged, and every Path method reads the lazily filled names array.
 */
package com.tridium.obix.naming;

import com.tridium.obix.util.ObixUtils;

import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdQueryList;
import javax.baja.naming.Path;

/**
 * ObixQuery is an implementation of OrdQuery w/ a body format
 * used by any ord beginning with a prefix of <code>obix:/</code>.
 */
public class ObixQuery
  implements OrdQuery, Path
{

  public ObixQuery(String body)
  {
    this(body, null);
  }

  /**
   * names may be null; check() then derives them from body on the first Path call. The obix
   * scheme's parse passes both, so the body is split only once.
   */
  public ObixQuery(String body, String[] names)
  {
    this.body  = body;
    this.names = names;
  }
  
////////////////////////////////////////////////////////////////
// OrdQuery
////////////////////////////////////////////////////////////////
  
  public boolean isHost() { return false; }
  
  public boolean isSession() { return false; }  
  
  public void normalize(OrdQueryList list, int index) {}

  public String getScheme() { return "obix"; }
  
  public String getBody() { return body; }
  
  public String toString() { return getScheme() + ':' + body; }
  
////////////////////////////////////////////////////////////////
// Path
////////////////////////////////////////////////////////////////  
  
  public int depth() { check(); return names.length; }
  
  public String[] getNames() 
  {    
    check(); return names; 
  }

  public Path getParentPath()
  {
    check();
    StringBuffer buf = new StringBuffer();
    // Rebuilds a body from all names but the last, each prefixed with a slash, so names a, b, c
    // give /a/b. A path with one name or none leaves the buffer empty and yields null.
    int len = names.length-1;
    for (int i=0; i<len; ++i)
      buf.append('/').append(names[i]);
    if (buf.length()==0) return null;
    // The parent starts without names; they are split again from the rebuilt body when first
    // needed.
    return new ObixQuery(buf.toString());
  }

  /**
   * Throws ArrayIndexOutOfBoundsException when depth is not below the number of names.
   */
  public String nameAt(int depth) { check(); return names[depth]; }
  
////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////
  
  private void check()
  {
    // Only fills names when absent, so names passed to the constructor are never recomputed.
    if (names==null)
      names = ObixUtils.toPathArray(body);
  }
  
  String body;
  
  /**
   * Null until supplied or filled by check, and returned by reference from getNames.
   */
  String[] names;

}
