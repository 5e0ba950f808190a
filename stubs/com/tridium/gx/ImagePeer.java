// Stand-in for the graphics library's image peer contract (com.tridium.gx.ImagePeer): what a back
// end attaches to an image (pixels, size, load state); nothing is called through it here.
package com.tridium.gx;

public interface ImagePeer
{
}
