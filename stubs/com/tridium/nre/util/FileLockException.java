// Stand-in for the runtime's file lock helper (com.tridium.nre.util.FileLockException): the file is
// locked by another program.
package com.tridium.nre.util;

public class FileLockException extends RuntimeException
{
  public FileLockException(String msg) { super(msg); }
}
