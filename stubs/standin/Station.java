// The stand-in station program: starts the stand-in runtime (stubs/javax/baja/sys) and runs a command
// script, one command a line, from the file given as argument or else from standard input, printing
// each result. A line it cannot carry out prints the reason and the run goes on.
//
//   add <parent path> <name> <class>          add a new instance of class under the parent
//   set <path> <property> <value>             value typed as its simple's string form
//   get <path> [property]                     print the value(s)
//   list <path>                               print the child slots with their types
//   invoke <path> <action> [value]            run an action; print what it returns
//   link <src path> <src slot> <tgt path> <tgt slot>   link a source slot to a target slot
//   wait <seconds>                            let timers and threads run
//
// Paths are slot paths from the station root: "/" is the station, "/Drivers/Net" a child, and a path
// may go on into struct properties ("/Drivers/Net/Point/out").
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
        if (a.length > 2) out.println(a[2] + " = " + text(c.get(property(c, a[2]))));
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
      case "invoke":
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
      default:
        throw new IllegalArgumentException("unknown command");
    }
  }

  private static String text(BValue v) { return v instanceof BComponent ? v.getType().toString() : v.toString(null); }

  private static String path(String parent, String name) { return (parent.endsWith("/") ? parent : parent + "/") + name; }

  /** The complex at a slot path from the station root. */
  public static BComplex resolve(String path)
  {
    if (path.equals("/")) return Sys.getStation();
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
}
