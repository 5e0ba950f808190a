package com.tridium.platform.daemon.message;

import com.tridium.net.HttpUtil;

import javax.baja.file.FilePath;

/**
 * DaemonMessage that represents a request for the contents of a file packaged in a jar file.
 */
public class GetJarContentMessage
  extends DaemonMessage
{
  ////////////////////////////////////////////////////////////////
  //  Constructors
  ////////////////////////////////////////////////////////////////

  /**
   * Construct with a jar file path and entry path to read data from.
   */
  public GetJarContentMessage(FilePath jarPath, FilePath entryPath)
  {
    // Only paths absolute from system home can be mapped under the jars URI; any other path is
    // rejected here.
    if (!jarPath.isSysHomeAbsolute())
      throw new IllegalArgumentException("Cannot retrieve jar contents: " +
        "not system home absolute '" + jarPath.getBody() + "'");

    // Each jar path name and then each entry path name is appended URL-encoded, e.g. jar "a/b.jar"
    // and entry "x" give "/jars/niagara/a/b.jar/x".
    path = new StringBuffer("/jars/niagara");

    for(int i=0; i<jarPath.depth(); ++i)
    {
      path.append('/');
      path.append(HttpUtil.encodeUrl(jarPath.nameAt(i)));
    }

    for(int i=0; i<entryPath.depth(); ++i)
    {
      path.append('/');
      path.append(HttpUtil.encodeUrl(entryPath.nameAt(i)));
    }
  }

  ////////////////////////////////////////////////////////////////
  //  Overrides
  ////////////////////////////////////////////////////////////////

  /**
   * The URI to place in the HTTP request.
   */
  public String getMessageString()
  {
    return path.toString();
  }

  ////////////////////////////////////////////////////////////////
  //  Attributes
  ////////////////////////////////////////////////////////////////

  private StringBuffer path;
}
