/*
 * Feeds each line of the example script, read relative to the working directory, to one Station
 * that prints to a buffer. It then checks the buffer for the multiply result, both error lines and
 * the type printout.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The start program runs the README's example script on the project's multiply block. */
class StationScriptTest
{
  @Test
  void readmeExampleMultipliesAndCarriesOnPastBadLines() throws Exception
  {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    Station st = new Station(new PrintStream(buf, true));
    // The loop has no try, so the test passes only if run reports errors in the output rather than
    // throwing them.
    for (String line : Files.readAllLines(Path.of("examples/multiply.txt"))) st.run(line);
    String out = buf.toString();
    assertTrue(out.contains("out = 12 {ok}"), out);
    assertTrue(out.contains("error: add: no class com.tridium.kitControl.math.BNoSuchBlock"), out);
    assertTrue(out.contains("error: get: no property noSuchSlot"), out);
    assertTrue(out.contains("Multiply property kitControl:Multiply"), out);
  }
}
