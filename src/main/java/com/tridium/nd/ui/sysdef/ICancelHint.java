package com.tridium.nd.ui.sysdef;

import javax.baja.sys.LocalizableRuntimeException;

/**
 * Implemented by work that polls a cancel flag; CanceledException is unchecked so it can pass out
 * of code that declares no exceptions.
 */
public interface ICancelHint
{
  /**
   * The actual indication of cancel state.
   */
  public boolean isCanceled();
  
  /**
   * Thrown when a cancel request is pending and satified. 
   */
  public static class CanceledException extends LocalizableRuntimeException
  {
    public CanceledException()
    {
      super("platform", "CanceledException");
    }
  }
  
}
