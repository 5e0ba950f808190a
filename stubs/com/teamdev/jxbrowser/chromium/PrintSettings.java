// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): how a print job prints.
package com.teamdev.jxbrowser.chromium;

public class PrintSettings
{
  public void setLandscape(boolean landscape) { this.landscape = landscape; }
  public boolean isLandscape() { return landscape; }
  public void setPaperSize(PaperSize size) { paperSize = size; }
  public PaperSize getPaperSize() { return paperSize; }
  public void setPrintToPDF(boolean toPdf) { this.toPdf = toPdf; }
  public boolean isPrintToPDF() { return toPdf; }
  public void setPDFFilePath(String path) { pdfPath = path; }
  public String getPDFFilePath() { return pdfPath; }

  private boolean landscape, toPdf;
  private PaperSize paperSize = PaperSize.DEFAULT;
  private String pdfPath;
}
