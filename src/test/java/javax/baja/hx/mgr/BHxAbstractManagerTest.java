/*
 * Drives a small manager against a folder in the station through web ops built on stub requests.
 * The manager's model offers New, Edit and Delete commands and folders as its only new type. The
 * same manager handles three ops: write renders the rows, process handles a posted delete command,
 * and save handles a form that creates components. Every op resolves the hxMgr slot, so the folder
 * must be added first, and cleanUp removes it after each test.
 */
package javax.baja.hx.mgr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.baja.hx.HxOp;
import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;

import com.tridium.web.stub.StubWebOp;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The manager lists the children of its target; a posted "delete,<row>" removes that row, a saved New adds components. */
class BHxAbstractManagerTest
{
  @AfterEach
  void cleanUp()
  {
    // The check lets a test that failed before adding the folder finish cleanup without a second
    // error.
    if (Sys.getStation().get("hxMgr") != null) Sys.getStation().remove("hxMgr");
  }

  static class BTestManager extends BHxAbstractManager
  {
    protected HxMgrModel makeModel()
    {
      return new HxMgrModel()
      {
        protected HxMgrCommand[] makeCommands()
        {
          return new HxMgrCommand[] { new HxMgrCommand.New(), new HxMgrCommand.Edit(), new HxMgrCommand.Delete() };
        }
        // Folder is index 0 of this list, which the form below selects with type=0.
        public Type[] getNewTypes() { return new Type[] { BFolder.TYPE }; }
      };
    }

    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BTestManager.class);
  }

  private static HxOp op(StubWebOp.Request req)
  {
    // Every op targets slot hxMgr, so the folder must be in the station before op is called.
    return new HxOp(new StubWebOp(BOrd.make("station:|slot:/hxMgr").resolve(), req));
  }

  @Test
  void writesRowsAndDeletesThePostedRow()
    throws Exception
  {
    BFolder folder = new BFolder();
    Sys.getStation().add("hxMgr", folder);
    folder.add("a", new BFolder());
    folder.add("b", new BFolder());
    BTestManager mgr = new BTestManager();

    HxOp op = op(new StubWebOp.Request());
    mgr.write(op);
    String html = op.getContent().toString();
    // The two children a and b give the count of 2 objects.
    assertTrue(html.contains("<span style='float:right'>2 objects</span>"), html);
    // The quote entities show that the inline command call is written HTML-escaped.
    assertTrue(html.contains("mgr.invokeCommand(&quot;delete&quot;, true, event);"), html);

    StubWebOp.Request post = new StubWebOp.Request();
    post.contentType = "application/x-niagara-AbstractMgr-InvokeCommand";
    // The body is a command id and a row index; row 0 is a, the first child added.
    post.body = "delete,0";
    assertTrue(mgr.process(op(post)));
    assertNull(folder.get("a"));
    // Only b is left.
    assertEquals(1, folder.getChildComponents().length);

    StubWebOp.Request form = new StubWebOp.Request();
    form.params.put("command", "new");
    form.params.put("type", "0");
    // Asks New for two components of type 0, a folder, so the child count goes from one to three.
    form.params.put("num", "2");
    mgr.save(op(form));
    assertEquals(3, folder.getChildComponents().length);
  }
}
