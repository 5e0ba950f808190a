// Stand-in for the UI toolkit's native shell peer (com.tridium.ui.ShellPeer, host code): the window
// system's side of a shell; the stand-in toolkit has no window system, so none exists.
package com.tridium.ui;

public interface ShellPeer
{
}
