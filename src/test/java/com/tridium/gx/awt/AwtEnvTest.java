/*
 * Encodes a small image as PNG, decodes it through the AWT environment and checks the image peer's
 * size and pixels, then checks that undecodable bytes are refused.
 */
package com.tridium.gx.awt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.tridium.gx.awt.se.AwtSeEnv;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.baja.gx.BImage;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class AwtEnvTest
{
  @Test
  void decodesPngIntoImagePeer() throws Exception
  {
    BufferedImage src = new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB);
    src.setRGB(2, 1, 0xff00ff00);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(src, "png", out);

    BImage img = new AwtSeEnv().makeImage(out.toByteArray());
    AwtImagePeer peer = AwtEnv.peer(img);
    peer.sync();
    assertEquals(3.0, peer.getWidth());
    // Pixels are stored row by row, so pixel (2,1) of a 3-wide image sits at index 1*3+2 = 5.
    assertEquals(0xff00ff00, peer.getPixels()[1 * 3 + 2]);

    assertThrows(IllegalArgumentException.class, () -> new AwtSeEnv().makeImage(new byte[] { 1, 2, 3 }));
  }
}
