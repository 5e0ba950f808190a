// Stand-in for the framework's fox protocol (com.tridium.fox.sys.file): a file on the other side of
// a fox connection, by path.
package com.tridium.fox.sys.file;

import javax.baja.file.FilePath;

public class BFoxFileStore
{
  public BFoxFileStore(Object space, FilePath path)
  {
  }
}
