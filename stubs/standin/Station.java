// The stand-in station program: starts the stand-in runtime (stubs/javax/baja/sys) and runs a command
// script, one command a line, from the file given as argument or else from standard input, printing
// each result. A line it cannot carry out prints the reason and the run goes on.
//
//   add <parent path> <name> <class>          add a new instance of class under the parent
//   set <path> <property> <value>             value typed as its simple's string form (a path may be a user options
//                                             class, com.tridium.wiresheet.BWsOptions: the options its make() answers)
//   get <path> [property]                     print the value(s)
//   list <path>                               print the child slots with their types
//   invoke <path> <action> [value]            run an action (or a dynamic action property); print what it returns
//                                             (without a value, a struct parameter takes its default)
//   post <path> <action> [value]              post an action (run on a thread of its own, as the framework runs
//                                             asynchronous actions); print nothing it returns
//   link <src path> <src slot> <tgt path> <tgt slot>   link a source slot to a target slot
//   wait <seconds>                            let timers and threads run
//   tags <path>                               print the tags (direct and implied) and relations
//   view <path|ord> <view class>              build the (workbench) view on the component (or on what an ord such
//                                             as "history:/station/Fan" resolves to) and print its widget tree
//   wb <path|ord> <view class> [command...]   the same, the view shown in a workbench shell (background loads are
//                                             waited for); also for view: select:<row> (clicks the row of the
//                                             first table), open:<a/b> (double-clicks the node of the first tree
//                                             at that text path), wait:<seconds>, command names (or button texts)
//   wb <path|ord>                             print the view the last wb showed on it, as it stands now
//   run <path|ord|class> <method> [value...]  call a public method on a component (or on what an ord resolves to), or
//                                             on a class (static, or its INSTANCE); slot paths stand for component values,
//                                             a last Context may be left out
//   menu <ord> [command]                      print the nav tree's popup menu of what the ord resolves to (a
//                                             component's views and actions; a fox session's: ip:localhost|fox:<port>),
//                                             or invoke its named command (an action with its default argument)
//   spy <page path>                           write a spy page, e.g. "spy sysManagers/scheduleManager"
//   hx <path|ord> <view class> [name=value...]  write the hx view's HTML; name=value posts form values that are saved
//                                             (@type=, @body=, @<header>= post an event or command instead)
//   web <path|ord> <view class> [profile]      run a web view's GET on the target (under the web profile class)
//                                             and print the response
//   export <path|ord> <exporter> <file> [view]  run an exporter on the target (or on the view class built on it,
//                                             or shown there by the last wb) into the file, e.g. a PDF exporter
//   history <history id>                      print the records of a history ("/station/point") of the history service
//   rows <ord>                                print the rows of the table the ord resolves to, e.g. "station:|slot:/G|transform:"
//   dialog [button...]                        the dialogs the next commands open print their widget tree, and in each
//                                             the named buttons (by text) it holds are pressed in turn, its links active
//                                             as in a window on screen, before it takes its default answer;
//                                             "dialog" alone: dialogs take their default answer silently again
//   login [user password]                     ords that sign in (a platform: session) take these credentials, as a
//                                             user types them at the login; "login" alone: none again
//   choose [ord]                              the file choosers the next commands open answer the ord (as a file
//                                             picked there); "choose" alone: they are cancelled again
//
// Paths are slot paths from the station root: "/" is the station, "/Drivers/Net" a child, and a path
// may go on into struct properties ("/Drivers/Net/Point/out"). A value with blanks goes in double
// quotes (set /Services/UserService/nadia fullName "Nadia Quist"), else only its first word is taken.
package standin;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;

public class Station
{
  public static void main(String[] args) throws Exception
  {
    Sys.getStation();
    try (BufferedReader in = new BufferedReader(args.length > 0 ? new FileReader(args[0]) : new InputStreamReader(System.in)))
    {
      Station st = new Station(System.out);
      for (String line; (line = in.readLine()) != null; ) st.run(line);
    }
    synchronized (Sys.LOCK) { Sys.getStation().stop(); }   // the station shuts down: its services stop (the history service closes its database)
    System.exit(0);
  }

  public Station(PrintStream out) { this.out = out; }

  /** Runs one command line and prints its result, or the reason it could not be carried out. */
  public void run(String line)
  {
    line = line.trim();
    if (line.isEmpty() || line.startsWith("#")) return;
    String[] a = split(line);
    try
    {
      if (a[0].equals("wait")) { Thread.sleep((long)(Double.parseDouble(a[1]) * 1000)); out.println("waited " + a[1] + "s"); return; }
      synchronized (Sys.LOCK) { command(a); }
    }
    catch (ArrayIndexOutOfBoundsException e) { out.println("error: " + a[0] + ": missing argument"); }
    catch (ClassNotFoundException e) { out.println("error: " + a[0] + ": no class " + e.getMessage()); }
    catch (Throwable e) { out.println("error: " + a[0] + ": " + (e.getMessage() != null ? e.getMessage() : e.toString())); }
  }

  private void command(String[] a) throws Exception
  {
    switch (a[0])
    {
      case "add":
      {
        BComplex parent = resolve(a[1]);
        Object o = Sys.getType(Class.forName(a[3])).getInstance();
        parent.add(a[2], (BValue)o);
        out.println("added " + path(a[1], a[2]) + " " + ((BObject)o).getType());
        break;
      }
      case "set":
      {
        BComplex c = resolve(a[1]);
        Property p = property(c, a[2]);
        String text = a.length > 3 ? a[3] : "";
        BValue old = c.get(p);
        BValue v;
        if (old instanceof BSimple) v = (BValue)((BSimple)old).decodeFromString(text);
        else v = (BValue)Sys.getType(Class.forName(text)).getInstance();
        c.set(p, v);
        out.println(a[2] + " = " + c.get(p).toString(null));
        break;
      }
      case "get":
      {
        BComplex c = resolve(a[1]);
        if (a.length > 2 && c.getProperty(a[2]) == null && a[2].indexOf(':') > 0 && c instanceof javax.baja.tag.Entity)
          out.println(a[2] + " = " + ((javax.baja.tag.Entity)c).tags().get(javax.baja.tag.Id.newId(a[2])).map(String::valueOf).orElse("(no tag)"));
        else if (a.length > 2) out.println(a[2] + " = " + text(c.get(property(c, a[2]))));
        else for (Property p : c.getPropertiesArray()) out.println(p.getName() + " = " + text(c.get(p)));
        break;
      }
      case "list":
      {
        BComplex c = resolve(a[1]);
        for (Slot s : c.getSlotsArray())
        {
          String kind = s.isProperty() ? "property" : s.isAction() ? "action" : "topic";
          String type = s.isProperty() ? c.get((Property)s).getType().toString() : "";
          out.println(s.getName() + " " + kind + " " + type);
        }
        break;
      }
      case "invoke": case "post":
      {
        BComponent c = (BComponent)resolve(a[1]);
        Action act = c.getAction(a[2]);
        if (act == null) throw new IllegalArgumentException("no action " + a[2] + " on " + a[1]);
        BValue arg = null;
        if (a.length > 3)
        {
          BValue def = c.getActionParameterDefault(act);
          if (!(def instanceof BSimple)) throw new IllegalArgumentException("action " + a[2] + " takes no typed value");
          arg = (BValue)((BSimple)def).decodeFromString(a[3]);
        }
        else if (c.getActionParameterDefault(act) instanceof javax.baja.sys.BStruct)
        {
          // a struct parameter takes its default, as an action's dialog left as it is
          arg = c.getActionParameterDefault(act).newCopy();
        }
        if (a[0].equals("post"))
        {
          c.post(act, arg, null);
          out.println(a[2] + " -> posted");
          break;
        }
        BValue r = c.invoke(act, arg, null);
        out.println(a[2] + " -> " + (r == null ? "ok" : text(r)));
        break;
      }
      case "link":
      {
        BComponent src = (BComponent)resolve(a[1]);
        BComponent tgt = (BComponent)resolve(a[3]);
        if (src.getSlot(a[2]) == null) throw new IllegalArgumentException("no slot " + a[2] + " on " + a[1]);
        if (tgt.getSlot(a[4]) == null) throw new IllegalArgumentException("no slot " + a[4] + " on " + a[3]);
        tgt.add("link?", new BLink(src.getAbsoluteOrd(), a[2], a[4], true));
        out.println("linked " + a[1] + "." + a[2] + " -> " + a[3] + "." + a[4]);
        break;
      }
      case "view": case "wb":
      {
        BObject c = target(a[1]);
        if (a[0].equals("wb") && a.length == 2)
        {
          // the view still shown on the target, with what it has taken in since
          if (!(shown instanceof javax.baja.workbench.BWbEditor) || ((javax.baja.workbench.BWbEditor)shown).getCurrentValue() != c)
            throw new IllegalArgumentException("no view shown on " + a[1]);
          out.print(((javax.baja.ui.BWidget)shown).toTreeString());
          break;
        }
        Object view = Class.forName(a[2]).getDeclaredConstructor().newInstance();
        // wb: the view is shown in a workbench shell first (views that load in the background then
        // do), and the threads it starts while loading or running a command are waited for
        java.util.Set<Thread> before = new java.util.HashSet<>(Thread.getAllStackTraces().keySet());
        if (a[0].equals("wb"))
        {
          // the shell runs, as the workbench's does: the view's links (its buttons' to its actions) are active;
          // the workbench is the widget application
          if (javax.baja.ui.BWidget.getApplication() == null) new javax.baja.ui.BWidgetApplication();
          ViewShell shell = new ViewShell(ord(a[1]), c);
          shell.add("view", (javax.baja.ui.BWidget)view);
          shell.start();
          shown = view;
        }
        // loaded as the workbench loads a view: in the signed-in user's context (no facets here)
        loadView(view, c);
        if (a[0].equals("wb")) joinNewThreads(before);
        // view <path> <view class> [command...] : each command named (its button's text or id) is
        // invoked on the view before the tree is printed; dialogs take their defaults;
        // "select:<row>" clicks the row of the view's first table, "wait:<seconds>" lets it work
        for (int i = 3; i < a.length; i++)
        {
          if (a[i].startsWith("wait:")) { Thread.sleep((long)(Double.parseDouble(a[i].substring(5)) * 1000)); continue; }
          if (a[i].startsWith("select:"))
          {
            javax.baja.ui.table.BTable t = firstWidget((javax.baja.ui.BWidget)view, javax.baja.ui.table.BTable.class, x -> true);
            if (t == null) { out.println("no table"); continue; }
            // as the user clicks the row: selected, then the table's controller gets the press and release
            t.getSelection().select(Integer.parseInt(a[i].substring(7)), true);
            javax.baja.ui.table.TableController tc = t.getController();
            if (tc != null)
            {
              tc.mousePressed(new javax.baja.ui.event.BMouseEvent(javax.baja.ui.event.BMouseEvent.MOUSE_PRESSED, t, 0, 0, 0, 1, false));
              tc.mouseReleased(new javax.baja.ui.event.BMouseEvent(javax.baja.ui.event.BMouseEvent.MOUSE_RELEASED, t, 0, 0, 0, 1, false));
            }
            out.println("selected row " + a[i].substring(7));
            continue;
          }
          if (a[i].startsWith("open:"))
          {
            javax.baja.ui.tree.BTree t = firstWidget((javax.baja.ui.BWidget)view, javax.baja.ui.tree.BTree.class, x -> true);
            javax.baja.ui.tree.TreeNode n = t == null ? null : treeNode(t, a[i].substring(5));
            if (n == null) { out.println("no tree node " + a[i].substring(5)); continue; }
            // as the user double-clicks the node's row
            t.yToTreeNode(0);
            t.getController().mousePressed(new javax.baja.ui.event.BMouseEvent(javax.baja.ui.event.BMouseEvent.MOUSE_PRESSED, t, 0, n.getX() + 1, n.getY() + 1, 2, false));
            out.println("opened " + a[i].substring(5));
            continue;
          }
          javax.baja.ui.Command cmd = findCommand((javax.baja.ui.BWidget)view, a[i]);
          javax.baja.ui.BAbstractButton button = cmd == null ? findButton((javax.baja.ui.BWidget)view, a[i]) : null;
          if (cmd == null && button == null) { out.println("no command " + a[i]); continue; }
          before = new java.util.HashSet<>(Thread.getAllStackTraces().keySet());
          if (cmd != null) cmd.invoke(); else button.press();
          if (a[0].equals("wb")) joinNewThreads(before);
          out.println("invoked " + a[i]);
        }
        out.print(((javax.baja.ui.BWidget)view).toTreeString());
        break;
      }
      case "menu":
      {
        // the nav tree's popup menu of what the ord resolves to (its menu agent's, as the workbench's nav tree
        // builds it): printed, or the named command (its text or key) invoked
        BObject target = target(a[1]);
        javax.baja.ui.BMenu menu = javax.baja.workbench.nav.menu.BNavMenuAgent.makeFor(target).makeMenu(null, target);
        if (a.length == 2) { out.print(menu.toTreeString()); break; }
        javax.baja.ui.Command cmd = findCommand(menu, a[2]);
        if (cmd == null || !cmd.isEnabled()) throw new IllegalArgumentException((cmd == null ? "no command " : "disabled: ") + a[2] + " on the menu of " + a[1]);
        cmd.invoke();
        out.println("invoked " + a[2]);
        break;
      }
      case "hx":
      {
        // hx <path> <view class> [name=value...] : write the hx view's HTML; form values are posted
        // and saved (then the view is written again); @type=, @body= and @<header>= make the post an
        // event or command the view processes
        Class<?> cls = Class.forName(a[2]);
        javax.baja.hx.BHxView view;
        try { view = (javax.baja.hx.BHxView)cls.getField("INSTANCE").get(null); }
        catch (NoSuchFieldException e) { java.lang.reflect.Constructor<?> k = cls.getDeclaredConstructor(); k.setAccessible(true); view = (javax.baja.hx.BHxView)k.newInstance(); }
        com.tridium.web.stub.StubWebOp.Request req = new com.tridium.web.stub.StubWebOp.Request();
        for (int i = 3; i < a.length; i++)
        {
          int eq = a[i].indexOf('=');
          String k = a[i].substring(0, eq), v = a[i].substring(eq + 1);
          if (k.equals("@type")) req.contentType = v;
          else if (k.equals("@body")) req.body = v;
          else if (k.startsWith("@")) req.headers.put(k.substring(1), v);
          else req.params.put(k, v);
        }
        javax.baja.naming.OrdTarget target = ord(a[1]).resolve();
        com.tridium.web.stub.StubWebOp web = new com.tridium.web.stub.StubWebOp(target, req);
        javax.baja.hx.HxOp op = new com.tridium.hx.stub.StubHxOp(web);
        if (req.contentType != null || !req.body.isEmpty())
        {
          out.println("processed: " + view.process(op));
          out.print(op.getContent());
          out.println(web.getResponseText());
          break;
        }
        if (!req.params.isEmpty())
        {
          view.save(op);
          out.println("saved");
          op = new com.tridium.hx.stub.StubHxOp(target);
        }
        view.write(op);
        out.println(op.getContent());
        if (op.getOnload().length > 0) out.println("<script>" + String.join("", op.getOnload()) + "</script>");
        break;
      }
      case "web":
      {
        // web <path|ord> <view class> [profile class] : run the web view's GET on the target, under the
        // web profile of the class (none by default), and print the response
        Class<?> cls = Class.forName(a[2]);
        Object view;
        try { view = cls.getField("INSTANCE").get(null); }
        catch (NoSuchFieldException e) { java.lang.reflect.Constructor<?> k = cls.getDeclaredConstructor(); k.setAccessible(true); view = k.newInstance(); }
        javax.baja.naming.OrdTarget target = ord(a[1]).resolve();
        com.tridium.web.stub.StubWebOp web = new com.tridium.web.stub.StubWebOp(target);
        if (a.length > 3)
        {
          javax.baja.web.BWebProfileConfig config = new javax.baja.web.BWebProfileConfig();
          config.setTypeSpec(javax.baja.util.BTypeSpec.make(Sys.getType(Class.forName(a[3])).getTypeSpec().toString()));
          // the config holds the profile's settings at their defaults
          Object profile = config.make();
          try
          {
            for (String n : (String[])profile.getClass().getMethod("listConfig").invoke(profile))
              config.add(n, (javax.baja.sys.BValue)profile.getClass().getMethod("getConfig", String.class).invoke(profile, n));
          }
          catch (NoSuchMethodException e) {}
          web.setProfileConfig(config);
        }
        try { view.getClass().getMethod("doGet", javax.baja.web.WebOp.class).invoke(view, web); }
        catch (java.lang.reflect.InvocationTargetException e) { throw e.getCause() instanceof Exception ? (Exception)e.getCause() : e; }
        out.println(web.getResponseText());
        break;
      }
      case "export":
      {
        // export <path|ord> <exporter class> <file> [view class] : run the exporter on the target (or on
        // the view built on it) into the file
        BObject c = target(a[1]);
        // the view the last wb showed on the target, if of the class, is exported as it stands
        if (a.length > 4 && shown instanceof javax.baja.workbench.BWbEditor && shown.getClass().getName().equals(a[4]) && ((javax.baja.workbench.BWbEditor)shown).getCurrentValue() == c) c = (BObject)shown;
        else if (a.length > 4)
        {
          Object view = Class.forName(a[4]).getDeclaredConstructor().newInstance();
          // shown in a workbench shell on the target's ord, as "wb" shows it
          new ViewShell(ord(a[1]), c).add("view", (javax.baja.ui.BWidget)view);
          loadView(view, c);
          c = (BObject)view;
        }
        javax.baja.file.BExporter x = (javax.baja.file.BExporter)Sys.getType(Class.forName(a[2])).getInstance();
        try (java.io.OutputStream o = new java.io.FileOutputStream(a[3])) { x.export(new javax.baja.file.ExportOp(c, o, null)); }
        out.println("exported " + new java.io.File(a[3]).length() + " bytes to " + a[3]);
        break;
      }
      case "run":
      {
        Object r = runMethod(a);
        if (r instanceof Object[])
        {
          out.println(a[2] + " -> " + ((Object[])r).length + " item(s)");
          for (Object o : (Object[])r) out.println("  " + (o instanceof BObject ? ((BObject)o).toString(null) : String.valueOf(o)));
        }
        else out.println(a[2] + " -> " + (r instanceof BValue ? text((BValue)r) : String.valueOf(r)));
        break;
      }
      case "rows":
      {
        try (javax.baja.collection.TableCursor<?> c = ((javax.baja.collection.BITable<?>)ord(a[1]).get()).cursor())
        {
          for (int n = 0; c.next(); n++)
          {
            StringBuilder row = new StringBuilder("  " + n);
            for (Property p : ((BComplex)c.get()).getPropertiesArray()) row.append(' ').append(p.getName()).append('=').append(text(((BComplex)c.get()).get(p)));
            out.println(row);
          }
        }
        break;
      }
      case "history":
      {
        // history <history id> : print the records of a history of the history service's database
        javax.baja.history.BHistoryService hs = (javax.baja.history.BHistoryService)Sys.getService(javax.baja.history.BHistoryService.TYPE);
        try (javax.baja.history.HistorySpaceConnection conn = hs.getDatabase().getConnection(null))
        {
          javax.baja.history.BIHistory h = conn.getHistory(javax.baja.history.BHistoryId.make(a[1]));
          if (h == null) throw new IllegalArgumentException("no history " + a[1]);
          out.println(a[1] + " -> " + conn.getRecordCount(h) + " record(s)");
          try (javax.baja.sys.Cursor<javax.baja.history.BHistoryRecord> c = conn.scan(h))
          {
            while (c.next()) out.println("  " + c.get().getTimestamp() + " " + c.get().toDataSummary(null));
          }
        }
        break;
      }
      case "spy":
      {
        javax.baja.spy.Spy spy = javax.baja.spy.Spy.resolve(a.length > 1 ? a[1] : "");
        if (spy == null) throw new IllegalArgumentException("no spy page " + a[1]);
        javax.baja.spy.SpyWriter w = new javax.baja.spy.SpyWriter(new java.io.OutputStreamWriter(out));
        spy.write(w);
        w.flush();
        break;
      }
      case "dialog":
      {
        if (defaultResponder == null) defaultResponder = javax.baja.ui.BDialog.responder;
        java.util.List<String> press = java.util.Arrays.asList(a).subList(1, a.length);
        java.util.function.ToIntFunction<javax.baja.ui.BDialog> def = defaultResponder;
        javax.baja.ui.BDialog.responder = a.length == 1 ? def : d ->
        {
          out.print(d.toTreeString());
          boolean started = !d.isRunning();
          if (started) d.start();
          for (String text : press)
          {
            javax.baja.ui.BAbstractButton b = findButton(d, text);
            if (b == null || !b.isEnabled()) continue;
            b.press();
            out.println("pressed " + text);
          }
          if (started) d.stop();
          return def.applyAsInt(d);
        };
        out.println(a.length == 1 ? "dialogs take their default answer" : "dialogs print their tree and press " + press);
        break;
      }
      case "login":
      {
        login = a.length > 2 ? new com.tridium.authn.SimpleAuthenticationClient(new javax.baja.security.BUsernameAndPassword(a[1], a[2])) : null;
        out.println(login == null ? "no credentials" : "credentials of " + a[1]);
        break;
      }
      case "choose":
      {
        javax.baja.naming.BOrd chosen = a.length > 1 ? javax.baja.naming.BOrd.make(a[1]) : null;
        javax.baja.ui.file.BFileChooser.responder = c -> chosen;
        out.println(chosen == null ? "file choosers are cancelled" : "file choosers answer " + chosen);
        break;
      }
      case "tags":
      {
        javax.baja.tag.Entity e = (javax.baja.tag.Entity)resolve(a[1]);
        for (javax.baja.tag.Tag t : e.tags().getAll()) out.println(t.getId() + " = " + t.getValue());
        for (javax.baja.tag.Relation r : e.relations().getAll())
        {
          javax.baja.tag.Entity end = r.getEndpoint();
          Object where = end instanceof BComponent ? ((BComponent)end).getSlotPath() : end;
          out.println(r.getId() + (r.isInbound() ? " <- " : " -> ") + where);
        }
        break;
      }
      default:
        throw new IllegalArgumentException("unknown command");
    }
  }

  /**
   * run: the target is a slot path or an ord (what it resolves to), else a class (its static methods, or its INSTANCE); the first
   * public method of that name whose parameters take the values (a last Context may be left out,
   * it gets null) is run. A value is typed by its parameter: a slot path for a component or struct,
   * a simple's string form, a string or a Java number/boolean; "null" is null.
   */
  private static Object runMethod(String[] a) throws Exception
  {
    Object target = null;
    Class<?> cls;
    if (a[1].startsWith("/") || a[1].indexOf(':') > 0) { target = target(a[1]); cls = target.getClass(); }
    else
    {
      cls = Class.forName(a[1]);
      try { target = cls.getField("INSTANCE").get(null); } catch (NoSuchFieldException e) { target = null; }
    }
    // a service's start is the station's, behind the service's licence check: no script runs it
    if (a[2].equals("serviceStarted")) throw new IllegalArgumentException("serviceStarted is the station's to call");
    int n = a.length - 3;
    Exception failed = null;
    for (java.lang.reflect.Method m : cls.getMethods())
    {
      Class<?>[] pt = m.getParameterTypes();
      if (!m.getName().equals(a[2]) || !(pt.length == n || (pt.length == n + 1 && pt[n] == javax.baja.sys.Context.class))) continue;
      Object[] args = new Object[pt.length];
      try { for (int i = 0; i < n; i++) args[i] = value(pt[i], a[3 + i]); }
      catch (Exception e) { failed = e; continue; }
      boolean isStatic = java.lang.reflect.Modifier.isStatic(m.getModifiers());
      if (!isStatic && target == null) throw new IllegalArgumentException(a[2] + " needs an instance of " + a[1]);
      try { return m.invoke(isStatic ? null : target, args); }
      catch (java.lang.reflect.InvocationTargetException e) { throw e.getCause() instanceof Exception ? (Exception)e.getCause() : e; }
    }
    throw failed != null ? failed : new IllegalArgumentException("no method " + a[2] + " taking " + n + " values on " + cls.getName());
  }

  private static Object value(Class<?> t, String text) throws Exception
  {
    if (text.equals("null")) return null;
    if (BComplex.class.isAssignableFrom(t) || (t.isAssignableFrom(BComplex.class) && text.startsWith("/")))
    {
      BComplex c = resolve(text);
      if (!t.isInstance(c)) throw new IllegalArgumentException(text + " is no " + t.getSimpleName());
      return c;
    }
    if (BSimple.class.isAssignableFrom(t)) return ((BSimple)Sys.getType(t).getInstance()).decodeFromString(text);
    if (t == String.class) return text;
    if (t == int.class || t == Integer.class) return Integer.parseInt(text);
    if (t == long.class || t == Long.class) return Long.parseLong(text);
    if (t == double.class || t == Double.class) return Double.parseDouble(text);
    if (t == boolean.class || t == Boolean.class) return Boolean.parseBoolean(text);
    throw new IllegalArgumentException("cannot type a " + t.getSimpleName() + " value");
  }

  /** Loads the view on the target as the workbench does: in the signed-in user's context (the user service's admin; no facets). */
  private static void loadView(Object view, BObject target) throws Exception
  {
    try { view.getClass().getMethod("loadValue", BObject.class, javax.baja.sys.Context.class).invoke(view, target, new javax.baja.sys.BasicContext(com.tridium.web.stub.StubWebOp.admin(), javax.baja.sys.BFacets.NULL)); }
    catch (java.lang.reflect.InvocationTargetException e) { throw e.getCause() instanceof Exception ? (Exception)e.getCause() : e; }
  }

  private static String text(BValue v) { return v instanceof BComponent ? v.getType().toString() : v.toString(null); }

  /** The first widget of the class in the widget's tree (the widget itself first) that passes the test, or null. */
  private static <T> T firstWidget(javax.baja.ui.BWidget w, Class<T> cls, java.util.function.Predicate<T> test)
  {
    if (cls.isInstance(w) && test.test(cls.cast(w))) return cls.cast(w);
    for (javax.baja.ui.BWidget kid : w.getChildWidgets())
    {
      T t = firstWidget(kid, cls, test);
      if (t != null) return t;
    }
    return null;
  }

  /** The node of the tree at the text path ("a/b": a root "a", its child "b"), its parents expanded; null if none. */
  private static javax.baja.ui.tree.TreeNode treeNode(javax.baja.ui.tree.BTree t, String path)
  {
    javax.baja.ui.tree.TreeNode n = null;
    for (String name : path.split("/"))
    {
      if (n != null) t.setExpanded(n, true);
      int count = n == null ? t.getModel().getRootCount() : n.getChildCount();
      javax.baja.ui.tree.TreeNode next = null;
      for (int i = 0; i < count && next == null; i++)
      {
        javax.baja.ui.tree.TreeNode k = n == null ? t.getModel().getRoot(i) : n.getChild(i);
        if (name.equals(k.getText())) next = k;
      }
      if (next == null) return null;
      n = next;
    }
    return n;
  }

  /** The responder dialogs had before the first "dialog" command. */
  private static java.util.function.ToIntFunction<javax.baja.ui.BDialog> defaultResponder;

  /** A button of the text (one without a command, as a view's own button linked to its action). */
  private static javax.baja.ui.BAbstractButton findButton(javax.baja.ui.BWidget w, String text)
  {
    return firstWidget(w, javax.baja.ui.BAbstractButton.class, b -> text.equals(b.getText()));
  }

  /** Waits (up to 20 seconds) for the threads started since the snapshot, daemons aside, to end. */
  private static void joinNewThreads(java.util.Set<Thread> before) throws InterruptedException
  {
    long end = System.currentTimeMillis() + 20000;
    for (Thread t : Thread.getAllStackTraces().keySet())
      if (!before.contains(t) && !t.isDaemon()) t.join(Math.max(1, end - System.currentTimeMillis()));
  }

  /**
   * The workbench shell a "wb" view is shown in: its active view and ord are the view's; a
   * hyperlink is printed, not followed.
   */
  static class ViewShell extends javax.baja.workbench.BWbShell
  {
    ViewShell(BOrd ord, BObject target) { this.ord = ord; this.target = new javax.baja.naming.OrdTarget(null, target) { public BOrd getOrd() { return ord; } }; }
    public javax.baja.workbench.view.BWbView getActiveView()
    {
      for (javax.baja.ui.BWidget kid : getChildWidgets()) if (kid instanceof javax.baja.workbench.view.BWbView) return (javax.baja.workbench.view.BWbView)kid;
      return null;
    }
    public BOrd getActiveOrd() { return ord; }
    public javax.baja.naming.OrdTarget getActiveOrdTarget() { return target; }
    public void hyperlink(javax.baja.ui.HyperlinkInfo info) { System.out.println("hyperlink " + info.getOrd()); }
    private final BOrd ord;
    private final javax.baja.naming.OrdTarget target;
  }

  /** The command of the first button in the widget tree whose text or command id is the name. */
  private static javax.baja.ui.Command findCommand(javax.baja.ui.BWidget w, String name)
  {
    if (w instanceof javax.baja.ui.BAbstractButton)
    {
      javax.baja.ui.Command c = ((javax.baja.ui.BAbstractButton)w).getCommand();
      if (c != null && (name.equals(((javax.baja.ui.BAbstractButton)w).getText()) || name.equals(c.getKeyBase()))) return c;
    }
    for (javax.baja.ui.BWidget kid : w.getChildWidgets())
    {
      javax.baja.ui.Command c = findCommand(kid, name);
      if (c != null) return c;
    }
    return null;
  }

  private static String path(String parent, String name) { return (parent.endsWith("/") ? parent : parent + "/") + name; }

  /** The ord of an argument: an ord as it is (it has a scheme), else the slot path from the station root. */
  private static BOrd ord(String pathOrOrd)
  {
    return BOrd.make(pathOrOrd.indexOf(':') > 0 ? pathOrOrd : "station:|slot:" + (pathOrOrd.startsWith("/") ? pathOrOrd : "/" + pathOrOrd));
  }

  /** What an argument stands for: what an ord resolves to, else the complex at the slot path. */
  private static BObject target(String pathOrOrd) { return pathOrOrd.indexOf(':') > 0 ? BOrd.make(pathOrOrd).resolve(null, null, login).get() : resolve(pathOrOrd); }
  /** The credentials of the last "login", for ords that sign in; none at first. */
  private static com.tridium.authn.AuthenticationClient login;

  /** The complex at a slot path from the station root. */
  public static BComplex resolve(String path)
  {
    if (path.equals("/")) return Sys.getStation();
    // a user options class (com.tridium.wiresheet.BWsOptions): the options its make() answers, as the
    // workbench's options dialog edits them
    if (path.indexOf('/') < 0 && path.indexOf('.') > 0)
      try { return (BComplex)Class.forName(path).getMethod("make").invoke(null); }
      catch (ReflectiveOperationException e) { throw new IllegalArgumentException(path + " has no options", e); }
    BObject o = BOrd.make("station:|slot:" + (path.startsWith("/") ? path : "/" + path)).get();
    if (!(o instanceof BComplex)) throw new IllegalArgumentException(path + " is not a component or struct");
    return (BComplex)o;
  }

  private static Property property(BComplex c, String name)
  {
    Property p = c.getProperty(name);
    if (p == null) throw new IllegalArgumentException("no property " + name + " on " + c.getType());
    return p;
  }

  /** Splits on blanks; a "quoted text" stays one argument. */
  private static String[] split(String line)
  {
    List<String> list = new ArrayList<>();
    StringBuilder sb = new StringBuilder();
    boolean quoted = false, any = false;
    for (char ch : line.toCharArray())
    {
      if (ch == '"') { quoted = !quoted; any = true; }
      else if (Character.isWhitespace(ch) && !quoted) { if (any) list.add(sb.toString()); sb.setLength(0); any = false; }
      else { sb.append(ch); any = true; }
    }
    if (any) list.add(sb.toString());
    return list.toArray(new String[0]);
  }

  private final PrintStream out;
  private Object shown;
}
