// Stand-in for the graphics library's font peer contract (com.tridium.gx.FontPeer): what a back
// end attaches to a font (metrics); nothing is called through it here.
package com.tridium.gx;

public interface FontPeer
{
}
