package com.tridium.workbench.util;

/**
 * IProgressReporter is an interface implemented by
 * components with a meaningful concept of percentage complete. 
 */
public interface IProgressReporter
{

////////////////////////////////////////////////////////////////////////
// Progress
////////////////////////////////////////////////////////////////////////

  /**
   * Return the percentage completion value of this progress reporter as
   * a double which must be between the range 0.0 (meaning not started) 
   * and 1.0 (meaning finished).  This implies the progress should be a 
   * compound measure of both progress and total for a given task. This 
   * method can return -1.0f to indicate no progress is currently being recorded.
   */
  public double getProgress();
  
}
