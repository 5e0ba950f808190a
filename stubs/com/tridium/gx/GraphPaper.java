// Stand-in for the graphics library's graph paper paint contract (com.tridium.gx.GraphPaper).
package com.tridium.gx;

public interface GraphPaper
{
}
