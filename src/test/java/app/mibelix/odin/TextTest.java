/*
 * Tests the text engine with Robolectric's native graphics. It registers DejaVu Sans, read from
 * the system font path, into face slot 1. It measures a sentence on one line and wrapped at 100,
 * then renders it into a 4-byte-per-pixel buffer twice the measured size.
 */
package app.mibelix.odin;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextTest extends AppTest {
  @Test
  public void registeredFaceMeasuresWrapsAndRenders() throws Exception {
    assertTrue(SelahNative.ctRegister(1, Files.readAllBytes(Paths.get("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"))));
    byte[] text = "In the beginning was the Word".getBytes(StandardCharsets.UTF_8);
    float[] line = SelahNative.ctMeasure(text, 1, 20, 1, 0);
    float[] wrapped = SelahNative.ctMeasure(text, 1, 20, 1, 100);
    assertTrue(line[0] > 100 && line[1] > 20);
    // Wrapping at 100 narrows the block and makes it taller than two single lines, less 2 of
    // slack.
    assertTrue(wrapped[0] < line[0] && wrapped[1] > 2 * line[1] - 2);

    int w = 2 * (int) line[0], h = 2 * (int) line[1];
    ByteBuffer out = ByteBuffer.allocate(w * h * 4);
    assertTrue(SelahNative.ctRender(text, 1, 20, 1, line[0], line[1], 2, out, w, h));
    int lit = 0;
    // Counts every non-zero byte, so any touched channel of any pixel counts.
    for (byte b : out.array()) if (b != 0) lit++;
    assertTrue(lit > 100);
  }

  @Test
  public void badFaceSlotBytesOrBufferAreRefused() {
    // Slot 4 with a one-byte font, slot 0 with null bytes, and a zero-width target buffer are all
    // refused.
    assertFalse(SelahNative.ctRegister(4, new byte[1]));
    assertFalse(SelahNative.ctRegister(0, null));
    assertFalse(SelahNative.ctRender(new byte[1], 0, 20, 1, 10, 10, 1, ByteBuffer.allocate(4), 0, 1));
  }
}
