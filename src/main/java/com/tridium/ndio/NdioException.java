package com.tridium.ndio;

////////////////////////////////////////////////////////////////
// Ndio Exception
////////////////////////////////////////////////////////////////

/**
 * NdioException
 * for failed device resets and data read/write exceptions
 */
public class NdioException extends Exception
{
  public NdioException()
  {
  }
  
  public NdioException(String msg)
  {
    super(msg);
  }
}
