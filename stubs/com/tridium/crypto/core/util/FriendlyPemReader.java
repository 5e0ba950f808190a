// Stand-in for the framework's crypto core (com.tridium.crypto.core.util): reads a PEM file, passing on
// only the armoured blocks (BEGIN ... END with their headers) and dropping the friendly text some tools
// write around them ("Bag Attributes", "subject=", comments).
package com.tridium.crypto.core.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

public class FriendlyPemReader
  extends Reader
{
  public FriendlyPemReader(Reader in)
  {
    this.in = new BufferedReader(in);
  }

  public int read(char[] cbuf, int off, int len) throws IOException
  {
    while (true)
    {
      if (current != null)
      {
        int n = current.read(cbuf, off, len);
        if (n > 0) return n;
        current = null;
      }
      String line = in.readLine();
      if (line == null) return -1;
      String t = line.trim();
      if (t.startsWith("-----BEGIN")) inside = true;
      if (inside) current = new StringReader(t + "\n");
      if (t.startsWith("-----END")) inside = false;
    }
  }

  public void close() throws IOException { in.close(); }

  private final BufferedReader in;
  private StringReader current;
  private boolean inside;
}
