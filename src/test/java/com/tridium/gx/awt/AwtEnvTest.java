package com.tridium.gx.awt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.gx.awt.se.AwtSeEnv;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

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
    assertEquals(0xff00ff00, peer.getPixels()[1 * 3 + 2]);

    assertThrows(IllegalArgumentException.class, () -> new AwtSeEnv().makeImage(new byte[] { 1, 2, 3 }));
  }

  @Test
  void anAnimatedGifChangesFrameAfterItsDelay() throws Exception
  {
    // two frames of 2x1 pixels looping for ever: red for 50 ms, then blue for 10 s
    byte[] gif = Base64.getDecoder().decode("R0lGODlhAgABAJAAAP8AAAAA/yH/C05FVFNDQVBFMi4wAwEAAAAh+QQABQAAACwAAAAAAgABAAACAgQKACH5BADoAwAALAAAAAACAAEAAAICTAoAOw==");
    AwtImagePeer peer = AwtEnv.peer(new AwtSeEnv().makeImage(gif));
    peer.animate();
    assertEquals(0xffff0000, ((BufferedImage)peer.image()).getRGB(1, 0));
    Thread.sleep(100);
    assertTrue(peer.animate());
    assertEquals(0xff0000ff, ((BufferedImage)peer.image()).getRGB(1, 0));
  }

  @Test
  void aDisabledIconIsGreyedToHalfItsAlpha() throws Exception
  {
    BufferedImage src = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
    src.setRGB(0, 0, 0xff00ff00);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(src, "png", out);

    BImage disabled = new AwtSeEnv().makeImage(out.toByteArray()).getDisabledImage();
    assertEquals(0x7f00ff00, AwtEnv.peer(disabled).getPixels()[0]);
  }
}
