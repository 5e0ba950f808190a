// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): a reload would post the form again.
package com.teamdev.jxbrowser.chromium;

public class ReloadPostDataParams
{
}
