/*
 * Writes micro font files with the AWT font writer and reads them back by pointing the user home
 * at a temporary folder. It then compares the stored widths with AWT metrics. A second test reads
 * a PNG's size through a micro image peer.
 */
package com.tridium.gx.micro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.gx.micro.awt.MicroFontWriter;

import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MicroEnvTest
{
  @Test
  void fontWrittenIsReadBackForMetrics(@TempDir Path home) throws Exception
  {
    // the shared user home's microFont folder is where the reader looks first
    Path dir = Files.createDirectories(home.resolve(".framework/microFont"));
    new MicroFontWriter().generateFontFiles(dir, Font.MONOSPACED, new int[] { 12 }, true, false, false, false, 255);
    String userHome = System.getProperty("user.home");
    // user.home is swapped only around the read and restored in finally, so later code sees the
    // real home even if the read throws.
    System.setProperty("user.home", home.toString());
    MicroFont f;
    try { f = MicroFontReader.read(BFont.make(Font.MONOSPACED, 12)); }
    finally { System.setProperty("user.home", userHome); }
    Font awt = new Font(Font.MONOSPACED, Font.PLAIN, 12);
    int w = java.awt.Toolkit.getDefaultToolkit().getFontMetrics(awt).charWidth('m');
    assertEquals(w, f.characterWidths['m']);
    // The monospaced font gives '.' the same width as 'm'.
    assertEquals(f.characterWidths['.'], f.characterWidths['m']);
    // Two characters of the 12-point font measure twice the width of one, within half a pixel.
    assertEquals(2 * w, MicroEnv.peer(BFont.make(Font.MONOSPACED, 12)).width("ab"), 0.5);
    // Size 13 was not written, and the reader returns null for it.
    assertNull(MicroFontReader.read(BFont.make(Font.MONOSPACED, 13)));
  }

  @Test
  void imageSizeIsReadFromHeader(@TempDir Path dir) throws Exception
  {
    File png = dir.resolve("x.png").toFile();
    ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);
    MicroImagePeer peer = new MicroImagePeer(BImage.make("file:" + png.getAbsolutePath()));
    // The 7 by 5 size used when writing the PNG must come back through syncDimensions.
    peer.syncDimensions();
    assertTrue(peer.isDimensionsLoaded());
    assertEquals(7, peer.getWidth());
    assertEquals(5, peer.getHeight());
  }
}
