// Stand-in for the graphics library's geometry peer contract (com.tridium.gx.GeomPeer).
package com.tridium.gx;

public interface GeomPeer
{
}
