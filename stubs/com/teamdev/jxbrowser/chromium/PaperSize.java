// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): the paper a page is printed on.
package com.teamdev.jxbrowser.chromium;

public enum PaperSize { DEFAULT, ISO_A4, ISO_A3, ISO_A2, ISO_A1, NA_LETTER, NA_LEGAL }
