// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): the page asks before it is left.
package com.teamdev.jxbrowser.chromium;

public class UnloadDialogParams
{
}
