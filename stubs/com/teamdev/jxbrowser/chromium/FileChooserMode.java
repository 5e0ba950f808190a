// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): what a file chooser of the page picks.
package com.teamdev.jxbrowser.chromium;

public enum FileChooserMode { Open, OpenMultiple, OpenFolder, Save }
