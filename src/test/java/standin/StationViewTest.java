package standin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** The start program's view command builds a workbench view on a component and prints its widget tree. */
class StationViewTest
{
  @Test
  void viewPrintsTheWidgetTree()
  {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    Station st = new Station(new PrintStream(buf, true));
    st.run("add / viewTest javax.baja.util.BFolder");
    st.run("add /viewTest kid javax.baja.util.BFolder");
    st.run("view /viewTest javax.baja.workbench.mgr.folder.BFolderManager");
    st.run("view /viewTest no.such.View");
    String out = buf.toString();
    assertTrue(out.contains("| kid | Folder |"), out);
    assertTrue(out.contains("Button \"new\""), out);
    assertTrue(out.contains("error: view: no class no.such.View"), out);
  }
}
