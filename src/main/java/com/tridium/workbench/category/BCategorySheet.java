/*
 * Lets the user set the category mask of a BICategorizable object, or have it inherit one. On
 * load, the refresh and save buttons are bound to the shell's commands. The check list is loaded
 * with the object's own mask, or the applied mask when its own mask is null, and with the parent's
 * applied mask as the trump mask shown while inherit is on. On save, inherit yields the NULL mask,
 * and an explicit choice must not be null. For a BVirtualComponent the mask is written into the
 * category service's ord map and the service is updated; any other object gets setCategoryMask
 * directly.
 */
package com.tridium.workbench.category;

import com.tridium.fox.util.FoxRpcUtil;
import com.tridium.ui.theme.Theme;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.baja.category.BCategoryMask;
import javax.baja.category.BCategoryService;
import javax.baja.category.BICategorizable;
import javax.baja.category.BOrdToCategoryMap;
import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.nre.util.Array;
import javax.baja.security.BPermissions;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.BTitlePane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.Lexicon;
import javax.baja.util.Version;
import javax.baja.virtual.BVirtualComponent;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.CannotSaveException;

/**
 * BCategorySheet allows you to select a category mask
 * from the available categories.
 *
 */
public class BCategorySheet
  extends BCategoryViewSupport
{
 public Type getType() { return TYPE; }

 public static final Type TYPE = Sys.loadType(BCategorySheet.class);
 
  public BCategorySheet()
  {
    autoRegisterForComponentEvents = false;

    // Passing this as view support makes the sheet supply the permission checks and receive the
    // loaded categories array.
    list = new BCategoryCheckList( this );
    // Row toggles in the list mark the whole sheet modified through this link.
    linkTo(list, pluginModified, setModified);

    BCheckBox box = new BCheckBox(inherit);
    box.setFont(Theme.widget().getBoldText());

    BGridPane right = new BGridPane(0);
    right.setValign(BValign.top);
    right.setColumnAlign(BHalign.fill);
    right.add("a", box);
    right.add("b", new BButton(selectAll));
    right.add("c", new BButton(deselectAll));
    right.add("d", new BButton(gotoService));

    BGridPane bottom = new BGridPane(3);
    bottom.setUniformColumnWidth(true);
    bottom.setColumnAlign(BHalign.fill);
    bottom.add("refresh", refresh);
    bottom.add("save", save);
    
    BEdgePane pane = new BEdgePane();
    pane.setCenter(list);
    pane.setRight(right);
    pane.setBottom(bottom);
    
    setContent(new BTitlePane(lex.getText("category.sheet.title"), pane));
  }

////////////////////////////////////////////////////////////////
// Load
////////////////////////////////////////////////////////////////    

  @Override
  public void doLoadValue(BObject obj, Context cx) throws Exception
  {
    super.doLoadValue(obj, cx);
    
    BWbShell shell = getWbShell();

    if (shell != null) 
    {
      // With a shell present, the placeholder buttons take on the shell's refresh and save
      // commands; without one they are disabled.
      refresh.setCommand(shell.getRefreshCommand(), true, true);
      save.setCommand(shell.getSaveCommand(), true, true);
    } 
    else 
    {
      refresh.setEnabled(false);
      save.setEnabled(false);
    }

    this.categorizable = (BICategorizable)obj;

    BCategoryMask mask          = categorizable.getCategoryMask();
    BCategoryMask appliedMask   = categorizable.getAppliedCategoryMask();

    // For nav nodes the trump mask comes from the parent's applied mask, so inherit mode shows
    // what the object would inherit. If the parent is not categorizable, the object's own applied
    // mask is kept.
    if ( categorizable instanceof BINavNode )
    {
      Object parent = ((BINavNode)obj).getNavParent();

      if ( parent instanceof BICategorizable )
      {
        appliedMask = ((BICategorizable)parent).getAppliedCategoryMask();
      }
    }

    // A null own mask means inherit. The selected flags then start from the applied mask, so
    // turning inherit off begins from the inherited set.
    inherit.setSelected(mask.isNull());
    if (mask.isNull()) mask = appliedMask;
    list.load(shell, mask, appliedMask);

  }

////////////////////////////////////////////////////////////////
// Save
////////////////////////////////////////////////////////////////    

  public BObject doSaveValue(BObject obj, Context cx) throws Exception
  {
    BCategoryMask mask = null;
    if (inherit.isSelected()) 
      mask = BCategoryMask.NULL;
    else
    {
      mask = list.save();  
      // A null mask means inherit, so an explicit choice that yields one is rejected.
      if (mask.isNull() )
        throw new CannotSaveException(lex.getText("category.mustBeInOne"));
    }

    if( categorizable instanceof BVirtualComponent )
    {
       // The service is resolved relative to the active ord and leased before its ord map is read.
       BCategoryService service = (BCategoryService) BOrd.make( getWbShell().getActiveOrd(), "service:baja:CategoryService").get();
       service.lease(1);
       BOrdToCategoryMap ordMap = service.getOrdMap();
       int len = ordMap.size();

       // Copying into a map lets this object's entry be replaced or removed by key, with one mask
       // per ord.
       Map<BOrd, BCategoryMask> map = new HashMap<BOrd, BCategoryMask>();

       for (int i=0; i<len; ++i)
       {
         map.put(ordMap.getOrd(i),ordMap.getCategoryMask(i));
       }

       BOrd ord = (((BVirtualComponent)this.categorizable)).getCategorizableOrd().relativizeToSession();

       // Choosing inherit deletes the object's entry instead of storing a null mask.
       if(mask == null || mask.isNull() )
       {
         map.remove(ord);
       }
       else
       {
         map.put(ord, mask);
       }

      Array<BOrd>   ords   = new Array<BOrd>(BOrd.class);
      Array<BCategoryMask> masks = new Array<BCategoryMask>(BCategoryMask.class);

      Iterator<BOrd> it = map.keySet().iterator();

      while(it.hasNext())
      {
        BOrd o = it.next();
        BCategoryMask m = map.get(o);
        // Entries with null masks are left out of the rebuilt map. The new order follows HashMap
        // iteration, not the old map.
        if(m != null && !m.isNull())
        {
          ords.add(o);
          masks.add(m);
        }
      }

      // trim gives arrays of exact length, which are cast to the typed arrays that make() takes.
      service.setOrdMap(BOrdToCategoryMap.make((BOrd[])ords.trim(), (BCategoryMask[])masks.trim()) );

      update(service, cx);
    }
    else
    {
      ((BComponent)categorizable).setCategoryMask(mask, cx);
    }

    // The same object is returned; the change was applied by side effect above.
    return obj;
  }

////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////  
  
  class InheritToggle extends ToggleCommand
  {
    InheritToggle(BWidget owner) {super(owner, lex, "category.inherit");}
    
    public void setSelected(boolean selected)
    {
      super.setSelected(selected);
      list.setTrump(selected);
      setModified();
    }
  }
  
  class SelectAllCommand extends Command
  {
    SelectAllCommand(BWidget owner) { super(owner, UiLexicon.bajaui().module, "commands.selectAll"); }
    
    public CommandArtifact doInvoke() 
    { 
      list.selectAll(); 
      setModified();
      return null; 
    }
  }

  class DeselectAllCommand extends Command
  {
    DeselectAllCommand(BWidget owner) { super(owner, UiLexicon.bajaui().module, "commands.deselectAll"); }
    
    public CommandArtifact doInvoke() 
    { 
      list.deselectAll(); 
      setModified();
      return null; 
    }
  }

  class GotoServiceCommand extends Command
  {
    GotoServiceCommand(BWidget owner) { super(owner, lex, "category.gotoService"); }
    
    public CommandArtifact doInvoke() 
    { 
      // Does nothing until a load has supplied a service.
      if (list.service != null)
        getWbShell().hyperlink(list.service.getNavOrd());
      return null; 
    }
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////  
  
  static final Lexicon lex = Lexicon.make(BCategorySheet.class);

  /**
   * Asks the service's session for its remote version; a failure leaves version null. updateRpc is
   * used only when the user has operator read and the version is 4.8 or later. Otherwise update()
   * is called if the user has admin invoke, and errors there are ignored. With neither permission
   * nothing happens.
   */
  static void update(BCategoryService service, Context cx)
  {
    Version version = null;

    try
    {
      version = (Version)((BObject)service.getSession()).fw(404,
        "baja", null, null, null);
    }
    catch (Exception e)
    {
      // remote version unavailable
    }

    BPermissions p = service.getPermissions(cx);

    // try .updateRpc() if in a 4.8+ remote station, and user has operator read access

    if (p.hasOperatorRead() && (version != null) && !version.isNull() && (version.compareTo(new Version("4.8")) >= 0))
    {
      FoxRpcUtil.doSilentRpc(service,"updateRpc", new Object[0]);
    }
    // else try old update() method if admin invoke permission
    else if (p.hasAdminInvoke())
    {
      try
      { service.update();
      }
      catch (Exception e)
      { /* silent */
      }
    }
  }
  
  BICategorizable categorizable;
  BCategoryCheckList list;
  /**
   * Commands are created once as fields, with the sheet as owner, and shared by the buttons built
   * in the constructor.
   */
  InheritToggle inherit = new InheritToggle(this);
  Command selectAll     = new SelectAllCommand(this);
  Command deselectAll   = new DeselectAllCommand(this);
  Command gotoService   = new GotoServiceCommand(this);
  /**
   * These buttons only carry labels until doLoadValue binds them to the shell's commands or
   * disables them.
   */
  BButton refresh = new BButton(UiLexicon.bajaui().getText("commands.refresh.label"));
  BButton save = new BButton(UiLexicon.bajaui().getText("commands.save.label"));
}
