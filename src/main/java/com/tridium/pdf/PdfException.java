package com.tridium.pdf;

import javax.baja.sys.BajaRuntimeException;

/**
 * Thrown when a PDF object cannot be written.
 */
public class PdfException
  extends BajaRuntimeException
{
  public PdfException(String msg)
  {
    super(msg);
  }
}
