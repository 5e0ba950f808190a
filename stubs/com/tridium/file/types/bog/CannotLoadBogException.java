// Stand-in for the framework's bog files (com.tridium.file.types.bog): a bog file that could not be
// read into a component tree.
package com.tridium.file.types.bog;

public class CannotLoadBogException
  extends RuntimeException
{
  public CannotLoadBogException(String ord, Throwable cause) { super("Cannot load bog " + ord + ": " + cause, cause); }
}
