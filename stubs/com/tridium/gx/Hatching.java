// Stand-in for the graphics library's hatching paint contract (com.tridium.gx.Hatching).
package com.tridium.gx;

public interface Hatching
{
}
