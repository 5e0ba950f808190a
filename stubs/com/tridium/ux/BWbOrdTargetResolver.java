// Stand-in for the web framework's ord target resolver (com.tridium.ux.BWbOrdTargetResolver): finds
// what a web request is for.  "/vfile/<module>/<name>.js" (or .css) is the app file of a page kind:
// one virtual file that bundles the page's scripts (or style sheets), in order; "/ord?<ord>" (or an
// "ord" parameter) is an ord, resolved.  Each resolve counts as web activity.
package com.tridium.ux;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.baja.file.BDataFile;
import javax.baja.file.BIFileStore;
import javax.baja.file.FilePath;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BajaRuntimeException;
import javax.servlet.http.HttpServletRequest;

public final class BWbOrdTargetResolver
{
  private BWbOrdTargetResolver() {}

  public static OrdTarget resolve(HttpServletRequest req, BOrd[] coreJs, BOrd[] coreCss, BOrd[] containerJs,
                                  BOrd[] containerCss, Runnable webActivity)
    throws IOException
  {
    if (webActivity != null) webActivity.run();
    String path = req.getRequestURI();
    if (path != null && path.startsWith("/vfile/"))
    {
      boolean css = path.endsWith(".css");
      ByteArrayOutputStream bundle = new ByteArrayOutputStream();
      for (BOrd[] part : css ? new BOrd[][] { coreCss, containerCss } : new BOrd[][] { coreJs, containerJs })
        for (BOrd ord : part)
        {
          InputStream in;
          try { in = ord.openStream(); }
          catch (IOException missing) { continue; }   // a part the modules do not ship is left out
          try (InputStream s = in) { s.transferTo(bundle); }
          bundle.write('\n');
        }
      BDataFile file = new BDataFile(new VirtualFile(path.substring(path.lastIndexOf('/') + 1), bundle.toByteArray()));
      return new OrdTarget(null, file);
    }
    String ord = req.getParameter("ord");
    if (ord == null && req.getQueryString() != null) ord = URLDecoder.decode(req.getQueryString(), StandardCharsets.UTF_8);
    if (ord == null) throw new BajaRuntimeException("No ord in request " + path);
    return BOrd.make(ord).resolve();
  }

  /** The bytes of a virtual file. */
  private static final class VirtualFile implements BIFileStore
  {
    VirtualFile(String name, byte[] bytes) { this.name = name; this.bytes = bytes; }
    public InputStream getInputStream() { return new ByteArrayInputStream(bytes); }
    public OutputStream getOutputStream() throws IOException { throw new IOException(name + " is read-only"); }
    public String getFileName() { return name; }
    public FilePath getFilePath() { return new FilePath("/vfile/" + name); }
    public long getSize() { return bytes.length; }
    public BAbsTime getLastModified() { return created; }
    public boolean isReadonly() { return true; }
    private final String name;
    private final byte[] bytes;
    private final BAbsTime created = BAbsTime.now();
  }
}
