/*
 * Gathers static helpers for Workbench widgets: macro substitution while copying a stream, color
 * interpolation, a batch-rename dialog driven by a find/replace pane, and lookups that locate
 * services, users, sessions, binders and ord targets. The lookups build on each other. findService
 * tries the shell's active ord first, then the widget ancestry via findAncenstorViaWidgetTree,
 * then the component ancestry, and finally the outermost service container. getUserFromContext and
 * getWebProfileFromContext in turn rely on findService. The remaining helpers build error panes,
 * warn before deleting flagged slots and test whether a module exists for a session. WbUtil itself
 * keeps no state beyond the static lexicon and logger.
 */
package com.tridium.workbench.util;

import com.tridium.ui.BFindPane;
import com.tridium.ui.Binder;
import com.tridium.util.CompUtil;
import com.tridium.workbench.propsheet.BPropertyEntry;
import com.tridium.workbench.shell.BErrorPanel;
import com.tridium.workbench.web.browser.BrowserUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BInsets;
import javax.baja.naming.BISession;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIPropertyContainer;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Slot;
import javax.baja.sys.Type;
import javax.baja.ui.BBinding;
import javax.baja.ui.BBorder;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableCellRenderer;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.text.FindPattern;
import javax.baja.ui.util.UiLexicon;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.BServiceContainer;
import javax.baja.util.Lexicon;
import javax.baja.util.Version;
import javax.baja.web.BWebProfileConfig;
import javax.baja.workbench.BWbEditor;
import javax.baja.workbench.BWbProfile;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.BMgrEditDialog;

/**
 * Workbench utility routines.
 */
public class WbUtil
{

  ////////////////////////////////////////////////////////////////
  // Load With Macros
  ////////////////////////////////////////////////////////////////

  /**
   * Copies the input to the output, replacing each $(key) with the
   * matching macro value (or the key itself if there is none).
   */
  public static void loadWithMacros(InputStream in, OutputStream out, Properties macros)
    throws IOException
  {
    // Any byte other than '$' is copied unchanged, and so is a '$' not followed by '('.
    int c;
    // Reads one byte at a time until read returns -1. Example: with macro a=x, the input
    // "$(a)-$(b)" becomes "x-b", because an unknown key is written as its bare name without the
    // "$(" and ")".
    while ((c = in.read()) >= 0)
    {
      if (c != '$') { out.write(c); continue; }

      c = in.read();
      // Only the single byte after '$' is checked, so "$$(a)" is copied unchanged. A '$' at the
      // very end of the stream is written alone, since the -1 is not written.
      if (c != '(') { out.write('$'); if (c >= 0) out.write(c); continue; }

      StringBuffer key = new StringBuffer();
      // Stops at ')' or at end of stream, so an unclosed "$(abc" is still substituted using the
      // key "abc".
      while ((c = in.read()) != ')' && c >= 0)
        key.append((char)c);

      String k = key.toString();
      String val = macros.getProperty(k, k);
      for (int i=0; i<val.length(); ++i)
        out.write(val.charAt(i));
    }
  }


  ////////////////////////////////////////////////////////////////
  // Math utils
  ////////////////////////////////////////////////////////////////

  public static BColor floatToColor(float value, BColor lowColor, BColor midColor, BColor hiColor, float lo, float hi)
  {
    // delta is half the span and mid is the midpoint, so each half of the range gets its own
    // straight-line ramp. Example: lo=0 and hi=100 give delta=50 and mid=50.
    float delta = Math.abs(hi-lo) / 2;
    float mid = lo + delta;
    int r, g, b;
    float m, bb;

    // Values below lo or above hi return the end colors directly. A value exactly at mid takes the
    // upper branch, which also yields midColor there.
    if (value < mid)
    {
      if (value < lo) return lowColor;

      // Each channel follows the line m*value+bb, with slope taken over delta and anchored at
      // (mid, mid channel). It therefore equals midColor at mid and lowColor at mid-delta=lo.
      // Example: low red 0, mid red 200 and range 0..100 give m=4 and bb=0, so a value of 25
      // yields red 100.
      m  = ((float)midColor.getRed() - (float)lowColor.getRed()) / delta;
      bb = (float)midColor.getRed() - (m * mid);
      r  = (int)(m * value + bb);

      m  = ((float)midColor.getGreen() - (float)lowColor.getGreen()) / delta;
      bb = (float)midColor.getGreen() - (m * mid);
      g  = (int)(m * value + bb);

      m  = ((float)midColor.getBlue() - (float)lowColor.getBlue()) / delta;
      bb = (float)midColor.getBlue() - (m * mid);
      b  = (int)(m * value + bb);
    }
    else
    {
      if (value > hi) return hiColor;

      // Same line form anchored at mid, reaching hiColor at mid+delta=hi.
      m  = ((float)hiColor.getRed() - (float)midColor.getRed()) / delta;
      bb = (float)midColor.getRed() - (m * mid);
      r  = (int)(m * value + bb);

      m  = ((float)hiColor.getGreen() - (float)midColor.getGreen()) / delta;
      bb = (float)midColor.getGreen() - (m * mid);
      g  = (int)(m * value + bb);

      m  = ((float)hiColor.getBlue() - (float)midColor.getBlue()) / delta;
      bb = (float)midColor.getBlue() - (m * mid);
      b  = (int)(m * value + bb);
    }

    // The int casts truncate the fractional part of each channel.
    return BColor.make(r, g, b);
  }

  public static BColor mixColors(BColor colorA, BColor colorB, float f)
  {
    // Fractions at or outside 0..1 return an end color unchanged.
    if (f <= 0.0f) return colorA;
    if (f >= 1.0f) return colorB;

    // Linear blend per channel, alpha included. Example: red 0 and red 200 with f=0.25 give 50.
    int r = (int)((float)colorA.getRed() + ((float)colorB.getRed() - (float)colorA.getRed()) * f);
    int g = (int)((float)colorA.getGreen() + ((float)colorB.getGreen() - (float)colorA.getGreen()) * f);
    int b = (int)((float)colorA.getBlue() + ((float)colorB.getBlue() - (float)colorA.getBlue()) * f);
    int a = (int)((float)colorA.getAlpha() + ((float)colorB.getAlpha() - (float)colorA.getAlpha()) * f);
    return BColor.make(r, g, b, a);
  }


  ////////////////////////////////////////////////////////////////
  // BatchReplace
  ////////////////////////////////////////////////////////////////

  public static class BatchReplace
    extends TableModel
    implements BFindPane.Listener
  {
    /**
     * newNames starts as a copy of names, so the table can show old and new side by side while the
     * caller's array stays untouched. Edits in the find pane come back through
     * findPatternModified, and the table reads its rows from this model.
     */
    public BatchReplace(BWidget owner, String[] names)
    {
      this.owner = owner;
      this.oldNames = names;
      this.newNames = names.clone();
      find = new BFindPane(owner, true, true, this);
      table = new BTable(this, new BatchReplaceController());
      table.setCellRenderer(new BatchReplaceRenderer());
    }

    public String[] prompt(String title)
    {
      // Places the table above the find pane, inside a modal dialog bounded between 400x200 and
      // 500x600.
      BEdgePane edge = new BEdgePane();
      edge.setCenter(new BBorderPane(table, BBorder.inset, BInsets.DEFAULT));
      edge.setBottom(new BBorderPane(find, 10.0, 0.0, 0.0, 0.0));

      BConstrainedPane pane = new BConstrainedPane(new BBorderPane(edge));
      pane.setMinSize(400.0, 200.0);
      pane.setMaxSize(500.0, 600.0);
      // 3 = ok/cancel buttons, 1 = ok pressed
      int r = BDialog.open(owner, title, pane, 3);
      // Cancelling returns null, and find.save() is reached only when OK is pressed.
      if (r != 1) return null;

      find.save();
      return newNames;
    }

    public void findPatternModified(FindPattern p, String replace)
    {
      // Every new name is recomputed from its old name on each change, so replacements never stack
      // across successive edits of the pattern.
      for (int i=0; i<newNames.length; ++i)
        newNames[i] = p.replace(oldNames[i], replace);
      updateTable();
    }

    public int getRowCount() { return oldNames.length; }
    public int getColumnCount() { return 2; }
    /**
     * Column 0 holds the old names and column 1 the new ones, headed by texts from the bajaui
     * lexicon.
     */
    public String getColumnName(int col) { return col == 0 ? lexOld : lexNew; }
    public Object getValueAt(int row, int col)
    {
      return col == 0 ? oldNames[row] : newNames[row];
    }

    BWidget owner;
    BFindPane find;
    BTable table;
    String[] oldNames;
    String[] newNames;
    String lexOld = UiLexicon.bajaui().getText("old");
    String lexNew = UiLexicon.bajaui().getText("new");
  }

  static class BatchReplaceController extends TableController
  {
    public boolean isFocusTraversable() { return false; }
  }

  static class BatchReplaceRenderer extends TableCellRenderer
  {
    /**
     * Selected cells reuse the normal foreground and background, so a selection draws no
     * highlight.
     */
    public BBrush getSelectionForeground(TableCellRenderer.Cell c)
    {
      return getForeground(c);
    }

    public BBrush getSelectionBackground(TableCellRenderer.Cell c)
    {
      return getBackground(c);
    }
  }

  /**
   * Search the shell (if available) and the widget and component
   * ancestry for a service of the given type.
   */
  public static BObject findService(
          BWidget w,
          Type t,
          BWbShell shell)
  {
    // First step: resolve "service:<type>" against the shell's active ord. Any exception falls
    // through to the later searches.
    if (shell != null)
    {
      try
      {
        BOrd base = shell.getActiveOrd();
        BOrd ord = BOrd.make(base, "service:" + t);
        return ord.get();
      }
      catch(Exception ex)
      {
      }
    }
    if (w != null)
    {
      // Second step: look for the type on the value, bindings or target of a widget ancestor.
      BObject retValue = findAncenstorViaWidgetTree(w, t);
      if (retValue != null)
      {
        return retValue;
      }

      // see if we can find a component in the ancenstry
      BComponent comp = (BComponent)findAncenstorViaWidgetTree(w, BComponent.TYPE);

      // Third step: take the nearest component reachable through the widgets, then walk its
      // component parents.
      if (comp != null)
      {
        retValue = findAncenstorViaComponentTree(comp, t);
        if (retValue != null)
        {
          return retValue;
        }
      }
    }
    // next we look for any service container we can find
    if (!t.is(BServiceContainer.TYPE))
    {
      // The recursive call asks for BServiceContainer itself, so inside that call this block is
      // skipped and recursion goes only one level deep. That call can still succeed through the
      // shell or widget steps.
      BServiceContainer sc = (BServiceContainer)
        findService(w, BServiceContainer.TYPE, shell);
      if (sc != null)
      {
        // we have a container so lets climb to the top
        BComplex parent = sc;
        // Climbs while each parent is a service container, so the descendant search covers the
        // outermost container.
        do
        {
          parent = parent.getParent();
          if (parent instanceof BServiceContainer)
          {
            sc = (BServiceContainer)parent;
          }
          else
          {
            break;
          }
        }
        while (true);
        // we are now at the top
        Object[] services = CompUtil.getDescendants(sc, t.getTypeClass());
        // Only the first descendant of the type's class is returned, in whatever order
        // CompUtil.getDescendants yields.
        if (services.length > 0)
        {
          return (BObject)services[0];
        }
      }
    }

    // no dice.
    return null;
  }

  public static BObject findAncenstorViaComponentTree(BComponent parent, Type t)
  {
    // The starting component can itself be the match, and the walk ends at a null parent.
    BComponent comp = parent;
    do  // loop through parents and check their types
    {
      if (comp == null)
      {
        break;
      }
      if (comp.getType().is(t))
      {
        return comp;
      }
      comp = (BComponent)comp.getParent();
    }
    while (true);
    // no dice
    return null;
  }



  public static BObject findService(BWidget w, Type t)
  {
    if (w != null)
    {
      // The shell may be null, which only skips the ord-based step.
      return findService(w, t, BWbShell.getWbShell(w));
    }
    else
    {
      return null;
    }
  }



  // Catchall method that finds an ancestor based on a type.
  public static BObject findAncenstorViaWidgetTree(BWidget field, Type t)
  {
    return findAncenstorViaWidgetTree(field, t, false);
  }


  public static BObject findAncenstorViaWidgetTree(
    BWidget field,
    Type t,
    boolean requiresSession)
  {
    if (log.isLoggable(Level.FINE))
    {
      log.fine("Looking for:" + t + " starting with " + field.getType());
    }
    try
    {
      // Walks from the field itself up through its parents, so a match at the nearest level wins.
      // Three widget kinds are inspected: editors, property-sheet entries and manager edit
      // dialogs. Other widgets are passed through.
      BComplex w = field;
      do  // loop through Widget heirarchy
      {
        if (w == null)
        {
          break;
        }
        if (log.isLoggable(Level.FINE))
        {
          log.fine("ancestor iterator: " + w.getType());
        }
        if (w instanceof BWbEditor)
        {
          BWbEditor editor = (BWbEditor)w;
          BObject b = (BObject)editor.getCurrentValue();
          if (b != null)
          {
            // With requiresSession set, a match counts only if its component has a session;
            // otherwise the search continues upward.
            if (b.getType().is(t) &&
              (!requiresSession || b.asComponent().getSession() != null))
            {

              if (log.isLoggable(Level.FINE))
              {
                log.fine("Found ancestor via BWbEditor widget ancestry:" + t);
              }
              return b;
            }
          }
          // When the editor's own value does not match, each binding's target is tried. Bound
          // bindings are read directly, and unbound ones are resolved against the component of the
          // shell's active ord target.
          BBinding[] bindings = editor.getBindings();
          for (int i = 0; i < bindings.length; i++)
          {
            OrdTarget ordTarget = null;

            if (bindings[i].isBound())
            {
              ordTarget = bindings[i].getTarget();
            }
            else
            {
              BOrd o = bindings[i].getOrd();
              if (!o.isNull())
              {
                try
                {
                  // A resolution failure leaves ordTarget null and moves on to the next binding.
                  ordTarget = o.resolve(editor.getWbShell().getActiveOrdTarget().getComponent(),
                    editor.getCurrentContext());
                }
                catch (Exception ignore)
                {
                  // we can safely ignore exceptions
                }
              }
            }
            if (ordTarget != null)
            {
              // The security target is tested first. If it is a complex of another type, its
              // parents are climbed, so a binding to a property nested under a matching component
              // still finds that component.
              BObject binding = (BObject)ordTarget.getSecurityTarget();
              if (binding != null && binding.getType().is(t))
              {
                if (!requiresSession || binding.asComponent().getSession() != null)
                {
                  if (log.isLoggable(Level.FINE))
                  {
                    log.fine("Found ancestor via Binding");
                  }
                  return binding;
                }
              }
              else if (binding != null && binding.isComplex())
              {
                BComplex complex = (BComplex)binding;
                complex = complex.getParent();
                while (complex != null)
                {
                  if (complex != null && complex.getType().is(t))
                  {
                    if (!requiresSession || complex.asComponent().getSession() != null)
                    {
                      if (log.isLoggable(Level.FINE))
                      {
                        log.fine("Found ancestor via Binding parent walk");
                      }
                      return complex;
                    }
                  }
                  complex = complex.getParent();
                }
              }
            }
          }

        }
        else if (w instanceof BPropertyEntry)
        {
          BPropertyEntry entry = (BPropertyEntry)w;
          // Only the entry's own target is checked; there is no parent walk in this branch.
          BObject b = entry.getTarget();
          if (b != null)
          {
            if (b.getType().is(t) &&
              (!requiresSession || b.asComponent().getSession() != null))
            {
              if (log.isLoggable(Level.FINE))
              {
                log.fine("Found ancestor via PropertySheet");
              }
              return b;
            }
          }
        }
        else if (w instanceof BMgrEditDialog)
        {
          BMgrEditDialog dialog = (BMgrEditDialog)w;
          BAbstractManager manager = dialog.getManager();
          // Same order as for editors: the manager's current value first, then its parents.
          BObject b = (BObject)manager.getCurrentValue();
          if (b != null)
          {
            if (b.getType().is(t))
            {
              if (!requiresSession || b.asComponent().getSession() != null)
              {
                if (log.isLoggable(Level.FINE))
                {
                  log.fine("Found ancestor via BMgrEditDialog");
                }
                return b;
              }
            }
            else if (b != null && b.isComplex())
            {
              BComplex complex = (BComplex)b;
              complex = complex.getParent();
              while (complex != null)
              {
                if (complex != null && complex.getType().is(t))
                {
                  if (!requiresSession || complex.asComponent().getSession() != null)
                  {
                    if (log.isLoggable(Level.FINE))
                    {
                      log.fine("Found ancestor via BMgrEditDialog parent walk");
                    }
                    return complex;
                  }
                }
                complex = complex.getParent();
              }
            }
          }
        }
        w = w.getParent();
      }
      while (true);



    }
    catch (Exception E)
    {
      // Any exception ends the search and is logged at SEVERE, and the method returns null as if
      // nothing was found.
      log.log(Level.SEVERE, "Problem searching for widget tree based ancestor", E);
    }
    // no paydirt
    return null;
  }


  public static BUser getUserFromContext(BWidget owner, Context cx)
  {
    try
    {
      if (cx == null)
      {
        return null;
      }

      // A user attached to the context takes priority. Failing that, the "username" facet is
      // looked up in the user service found from owner.
      BUser user = cx.getUser();
      if ((user == null) &&
        (cx.getFacet("username") != null))
      {
        BUserService service = (BUserService)findService(owner, BUserService.TYPE);
        if (service != null)
        {
          service.lease();
        }
        // Gives null when no user service could be found.
        user = (service != null)?service.getUser(((BString)cx.getFacet("username")).getString()):null;
      }
      return user;
    }
    catch (Exception E)
    {
      // Errors, such as a facet that is not a BString, are logged only at FINE and give null.
      if (log.isLoggable(Level.FINE))
      {
        log.log(Level.FINE, "Cannot find user from context", E);
      }
    }
    // no paydirt
    return null;
  }



  public static Type getWebProfileFromContext(BWidget owner, Context cx)
  {
    BUser user = getUserFromContext(owner, cx);
    if (user == null)
    {
      return null;
    }
    try
    {
      // The user and its mixin are leased before being read. The result is the resolved type of
      // the config's type spec, or null when the user has no such mixin or anything throws.
      user.lease();
      BWebProfileConfig config = (BWebProfileConfig)user.getMixIn(BWebProfileConfig.TYPE);
      if (config == null)
      {
        return null;
      }
      config.lease();
      return config.getTypeSpec().getResolvedType();
    }
    catch (Exception E)
    {
      if (log.isLoggable(Level.FINE))
      {
        log.log(Level.FINE, "Cannot find web profile from context", E);
      }
    }
    return null;
  }


  // Finds a session for the editor, falling back to the local host.

  public static BISession findSession(BWbEditor editor)
  {
    // Search order: the session of the editor's current value, then each ord target from the
    // shell's active one down its base chain, then the local host. The result is never null.
    BISession s = editor.getCurrentValueSession();
    if (s == null)
    {
      BWbShell shell = BrowserUtil.findWbShell(editor);
      if (shell != null)
      {
        OrdTarget ordTarget = shell.getActiveOrdTarget();
        // make sure we climb the chain (if we have one)
        for (;ordTarget != null; ordTarget = ordTarget.getBaseOrdTarget())
        {
          // is the root or base of this OrdTarget a running session
          s = BOrd.toSession(ordTarget.get());
          if (s == null)
          {
            // if this is a component (possibly running) then the session might be associated
            BComponent c = ordTarget.getComponent();
            if (c != null)
            {
              s = c.getSession();
            }
          }
          // Stops at the first target in the chain that yields a session.
          if (s != null)
          {
            break;
          }
        }
      }
    }
    if (s == null)
    {
      // guarantees the return of a session
      s = BLocalHost.INSTANCE;
    }
    return s;

  }

  public static Binder getBinder(BComplex widget)
  {
    if (widget == null)
      return null;

    // framework hook that returns the widget's binder
    Binder b = (Binder)widget.fw(302);
    // Returns the first binder found from the widget upward, or null once the walk passes the
    // root.
    if (b != null)
    {
      return b;
    }

    return getBinder(widget.getParent());
  }

  public static OrdTarget getBaseOrdTargetForType(OrdTarget ot, Type t)
  {
    // Checks the given target first, then each base in turn, and returns the nearest match.
    for (; ot != null; ot = ot.getBaseOrdTarget())
    {
      if (ot.get() != null)
      {
        if (ot.get().getType().is(t))
        {
          return ot;
        }
      }
      // A target on an action slot also matches when its owning component is of the type.
      if (ot.getSlotInComponent() instanceof Action)
      {
        if (ot.getComponent() != null)
        {
          if (ot.getComponent().getType().is(t))
          {
            return ot;
          }
        }
      }
    }
    return null;
  }

  public static BWidget makeErrorPane(BWidget owner, String msg, BOrd ord, Throwable cause)
  {
    BWbShell shell = null;
    BWidget errorDisplay = null;
    BWbProfile profile = null;

    // Only a Workbench shell gets the profile's display or a BErrorPanel; otherwise the result is
    // a plain label holding msg.
    if ((owner != null) && (owner.getShell() instanceof BWbShell))
    {
      shell = (BWbShell)owner.getShell();
    }

    if (shell != null)
    {
      profile = shell.getProfile();
      if (profile != null)
        errorDisplay = profile.makeErrorDisplay(shell, msg, ord, cause);

      // The profile may return null, in which case BErrorPanel is the fallback.
      if (errorDisplay == null)
        errorDisplay = new BErrorPanel(shell, "", msg, ord, cause);

      return errorDisplay;
    }

    return new BLabel(msg);
  }

  /**
   * Source of the title and message texts for the deletion warning.
   */
  private static Lexicon lex = Lexicon.make("workbench");

  private static Logger log = Logger.getLogger("wb.util");

  /**
   * Pop up a dialog box notifying the user that they may be deleting a composite
   * property (that has children) when they delete the referenced properties.  Returns
   * -1 if nothing is deleted or the return value of BDialog (ok/cancel) if a
   * a composite slot is deleted.
   */
  public static int compositeDeletionWarning(BWidget parentWidget, BComplex[] slots)
  {
    for (int i = 0; i < slots.length; i++)
    {
      // Each slot is checked as a property of its parent component, so every element needs a
      // parent. The loop stops at the first dialog shown, so the user sees at most one warning.
      int result = compositeDeletionWarning(parentWidget, slots[i].getParent().asComponent(), slots[i].getPropertyInParent());
      if (result != -1)
      {
        return result;
      }
    }
    return -1;
  }

  /**
   * Pop up a dialog box notifying the user that they may be deleting a composite
   * property (that has children) when they delete the referenced properties.  Returns
   * -1 if nothing is deleted or the return value of BDialog (ok/cancel) if a
   * a composite slot is deleted.
   */
  public static int compositeDeletionWarning(BWidget parentWidget, BIPropertyContainer parent, Slot slot)
  {
    return compositeDeletionWarning(parentWidget, parent, new Slot[] { slot });
  }


  public static int compositeDeletionWarning(BWidget parentWidget, BIPropertyContainer parent, Slot[] slots)
  {
    for (int i = 0; i < slots.length; i++)
    {
      int flags = parent.getFlags(slots[i]);
      // Only slots with flag bit 0x1000 trigger the warning. The first such slot opens the dialog,
      // and the remaining slots are not checked.
      if ( (flags & 0x1000) != 0)
      {
        return BDialog.open(parentWidget,
                            lex.getText("compositeDelete.warning.title"),
                            lex.getText("compositeDelete.warning.message"),
                            3, BDialog.WARNING_ICON);
      }
    }
    return -1;
  }

  public static boolean isRemoteModuleAvailable(String module, BISession session)
  {
    BObject oSession = (BObject)session;
    // Asks the session, through a framework hook, for the module's Version.
    Version v = (Version)oSession.fw(404, module, null, null, null);
    if (v == null)
    // if session is not yet established, then
    // see if it is available on the file system
    {
      try
      {
        // Resolves the module's jar under "modules" in the session's file space; any exception
        // means the module is unavailable.
        BOrd file = BOrd.make("file:!modules/" + module + ".jar");
        file.resolve(oSession).get();
      }
      catch (Exception e)
      {
        return false;
      }
      return true;
    }
    else
    {
      // A version that is present but null counts as unavailable.
      if (!v.isNull()) return true;
    }
    return false;
  }
}
