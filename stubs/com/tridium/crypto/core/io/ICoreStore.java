// Stand-in for the framework's crypto core (com.tridium.crypto.core.io): a store kept in a file.
package com.tridium.crypto.core.io;

public interface ICoreStore
{
  long getLastModified() throws Exception;
  boolean isReadOnly() throws Exception;
  void load() throws Exception;
  void save() throws Exception;
}
