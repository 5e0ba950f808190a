package com.tridium.workbench.propsheet;

import com.tridium.ui.theme.PropertySheetTreeTheme;
import com.tridium.ui.theme.Theme;
import com.tridium.workbench.transfer.TransferUtil;
import com.tridium.workbench.util.ConfigFlagsCommand;

import javax.baja.data.BIDataValue;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.Graphics;
import javax.baja.gx.RectGeom;
import javax.baja.security.BPermissions;
import javax.baja.space.Mark;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIPropertyContainer;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BMenu;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.MouseCursor;
import javax.baja.ui.UndoManager;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.transfer.BTransferWidget;
import javax.baja.ui.transfer.SimpleDragRenderer;
import javax.baja.ui.transfer.TransferContext;
import javax.baja.ui.transfer.TransferEnvelope;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.nav.menu.BNavMenuAgent;

/**
 * BPropertyEntry is the abstract class for an field entry
 * in a BPropertySheet.
 */
public abstract class BPropertyEntry extends BTransferWidget
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPropertyEntry.class);
  
  /**
   * Default constructor.
   */
  BPropertyEntry() {}
  
  /**
   * Initialize entry fields.
   *   sheet - the sheet owning this entry
   *   parentEntry - parent entry (null for the root entry)
   *   property - the property we are editing (null for the root entry)
   *   target - parent[property]  (or the value of the root object)
   */
  BPropertyEntry(BFieldEditorSheet sheet, BComplexEntry parentEntry, Property property, BObject target)
  {
    // intialize fields
    this.sheet = sheet;
    this.property = property;
    this.parentEntry = parentEntry;
    this.target = target;

    // tag icon (0x4000 is the tag flag)
    if (parentEntry == null || parentEntry.target == null || property == null)
    {
      // With no parent slot to read flags from, the root or an unnamed entry counts as a tag
      // purely by whether its value is a BIDataValue.
      isTag = target.getType().is(BIDataValue.TYPE);
    }
    else
    {
      if (parentEntry.target instanceof BIPropertyContainer)
      { 
        // A slot is a tag only when the 0x4000 flag is set on the parent and the property type is
        // also a BIDataValue; either alone is not enough.
        isTag = ((((BIPropertyContainer)parentEntry.target).getFlags(property) & 0x4000) != 0)
          && (property.getType().is(BIDataValue.TYPE)); 
      }
      else
      {
        isTag = (parentEntry.target.asComplex().getFlags(property) & 0x4000) != 0
          && (property.getType().is(BIDataValue.TYPE));
      }
    }
    
    // readonly
    readonly = sheet.isReadonly();
    // Components keep the sheet-level readonly state; only non-component values inherit readonly
    // from their parent entry and the slot's readonly flag.
    if (parentEntry != null && !(target instanceof BComponent))
    {
      if (parentEntry.target instanceof BIPropertyContainer)
      {
        // Bit 1 of the container flags is read here as the readonly flag, the same test
        // Flags.isReadonly makes for a BComplex parent.
        readonly = parentEntry.readonly ||
           (((BIPropertyContainer)parentEntry.target).getFlags(property) & 1) != 0 ||
               sheet.isReadonly();
      }
      else
      {
        readonly = parentEntry.readonly ||
            Flags.isReadonly((BComplex)parentEntry.target, property) || 
                sheet.isReadonly();
      }
    }

    // displayName
    if (property != null)
    {
      if (parentEntry == null)
        displayName = property.getDefaultDisplayName(null);
      else
      {
        if (parentEntry.target instanceof BIPropertyContainer)
          displayName = ((BIPropertyContainer)parentEntry.target).getDisplayName(property, null);
        else
          displayName = parentEntry.target.asComplex().getDisplayName(property, null);
      }
    }
    else
    {
      if (target instanceof BIPropertyContainer)
        displayName = ((BIPropertyContainer)target).getDisplayName(null);
      else
        displayName = target.asComplex().getDisplayName(null);
    }
    // Later code calls font.width(displayName) and displayName.equals, so a null name is turned
    // into an empty string here.
    if (displayName == null) displayName = "";
    
    // initial icon
    reloadIcon();
    
    // init commands
    setCopyEnabled(true);
    setCutEnabled(true);
    setPasteEnabled(true);
    setDuplicateEnabled(true);
    setDeleteEnabled(true);
    setRenameEnabled(true);
  }

  /**
   * Compute the size of this entry and return the label width.
   */
  int computeSizes()
  {
    computeLabelSize();
    computeContentSize();
    // The label width is returned so the sheet can line up content columns across entries.
    return (int)label.width;
  }

  /**
   * Compute the height of an entry based on the cached fonts, etc.
   */
  double computeHeight()
  {
    // The row is as tall as the tallest of text, icon and expander; for example, 14 pixel text
    // with a 16 pixel icon gives 16.
    return Math.max(font.getHeight(), Math.max(ICON_DIM, EXPANDER_DIM));
  }
  
  /**
   * Compute the size of the label based on the cached fonts and icons.
   * Called from computeSizes().
   */
  void computeLabelSize()
  {
    // For example, a 40 pixel name gives 16 + 6 + 40 = 62 pixels of label width.
    label.width  = ICON_DIM + ICON_NAME_GAP + font.width(displayName);
    label.height = computeHeight();
  }

  /**
   * Compute the size of content area for the entry.  This is the area
   * to the right of the label.
   */
  void computeContentSize()
  {
  }
  
  /**
   * This callback is called when positions have been established.
   */
  void positionsComputed()
  {
  }

  @Override
  public void paint(Graphics g)
  {
    // cache theme
    PropertySheetTreeTheme theme = Theme.propertySheetTree();
    boolean isRoot = isRoot();
    double w = getWidth();
    double h = getHeight();

    // fill in background
    g.setBrush(theme.getControlBackground(this));
    g.fillRect(0, 0, w, h);
    if (isRoot)
    {
      g.setBrush(theme.getHeaderBackground(this));
      // The header band of the root reaches 2 pixels past the divider line so the line sits inside
      // the band.
      g.fillRect(0, 0, w, getDividerY() + 2);
    }

    // check if cut pending move
    boolean cut = false;
    if (target.isComponent())
    {
      BComponent comp = (BComponent)target.asComponent();
      cut = comp.isPendingMove();
    }

    // fill in drop mode
    if (dropActive)
    {
      g.setBrush(theme.getDropOkBackground(this));
      g.fillRect(label.x, label.y, label.width, label.height);
    }

    // icon
    double iconY = label.y + (computeHeight() - ICON_DIM)/2;
    // Dirty takes priority over cut, so an unsaved edit stays visible even on a component pending
    // a move.
    if (dirty)
    {
      g.drawImage(dirtyIcon, label.x, iconY);
    }
    else if (cut)
    {
      // The disabled image is built lazily on the first paint in cut state and then reused.
      if (cutIcon == null) cutIcon = icon.getDisabledImage();
      g.drawImage(cutIcon, label.x, iconY);

    }
    else
    {
      g.drawImage(icon,  label.x, iconY);
    }

    // paint expander
    this.paintExpander(g);

    // name
    g.setFont(font);
    double nameX = label.x + ICON_DIM + ICON_NAME_GAP;
    double nameY = label.y + textBaseline;
    if (dropActive)
    {
      g.setBrush(theme.getDropOkForeground(this));
    }
    else if (hyperlinkActive)
    {
      g.setBrush(hyperlinkColor);
    }
    else if (cut)
    {
      g.setBrush(cutColor);
    }
    else
    {
      g.setBrush(isRoot ? theme.getHeaderColor(this) : theme.getTextBrush(this));
    }
    g.drawString(displayName, nameX, nameY);

    // paint specific entry data
    this.paintContent(g);

    // line
    paintDivider(g);
  }
  
  void paintExpander(Graphics g) 
  {
    Theme.propertySheetTree().paintExpander(g, this, expander.x, expander.y, isExpandable(), isExpanded);
  }
  
  void paintContent(Graphics g) 
  {
  }
  
  void paintDivider(Graphics g)
  {
    g.setBrush(Theme.propertySheetTree().getDividerColor(this));
    double divX = expander.x;
    double divY = getDividerY();
    g.strokeLine(divX, divY, getWidth(), divY);
  }  

  private double getDividerY()
  {
    // The divider sits 1 pixel below the taller of the label and the content area.
    return content.y + Math.max(label.height, content.height) + 1;
  }

  ///////////////////////////////////////////////////////////////
  // Icon
  ///////////////////////////////////////////////////////////////
  
  void reloadIcon()
  {
    if (target != null)
    {
      // Tag entries overlay the tag badge on the target icon.
      if (isTag)
        icon = BImage.make(BIcon.make(target.getIcon(), tagIcon));
      else
        icon = BImage.make(target.getIcon());
    }
    
    // Falls back to a default image when there is no target or no image could be made.
    if (icon == null)
      icon = isTag ? defaultTagIcon : defaultIcon;
  }

  ///////////////////////////////////////////////////////////////
  // Tree Structure
  ///////////////////////////////////////////////////////////////  
  
  /**
   * Return if the entry is actually the root entry of the
   * property sheet.
   */
  boolean isRoot()
  {
    BWidget widget = this;
    // Only the entry with no BPropertyEntry among its ancestors is the root; the loop walks all
    // the way up the widget chain.
    while (widget != null)
    {
      widget = widget.getParentWidget();
      if (widget instanceof BPropertyEntry) return false;
    }
    return true;
  }

  ///////////////////////////////////////////////////////////////
  // Theme
  ///////////////////////////////////////////////////////////////  

  public String getStyleSelector() { return "tree property-sheet"; }

  ///////////////////////////////////////////////////////////////
  // Hyperlink
  ///////////////////////////////////////////////////////////////  
  
  public void disableHyperlink(boolean v) { this.disableHyperlink = v; }
  
  boolean isHyperlinkSupported()
  {
    return false;
  }
  
  void hyperlink(BMouseEvent event)
  {
  }

  ///////////////////////////////////////////////////////////////
  // Expand/Collapse
  ///////////////////////////////////////////////////////////////  
  
  boolean isExpandable()
  {
    return true;
  }

  /**
   * Toggle the expansion of the entry.
   */
  void toggleExpansion()
  {
    if (!isExpandable()) return;
    if (isExpanded)
      collapse();
    else
      expand();
  }

  /**
   * Expand the entry
   */
  void expand()
  {
    // already expanded?
    if (isExpanded) return;
    
    // mark as expanded
    isExpanded = true;
    
    // do the expansion work
    doExpand();

    // relayout
    relayout();
    // The synchronous sheet layout must finish before scrollToVisible, or the new size of this
    // entry would not be known yet.
    sheet.relayoutSync();
    RectGeom r = new RectGeom(0.0, 0.0, getWidth(), getHeight());
    scrollToVisible(r);
  }
  
  /**
   * Collapse the entry
   */
  void collapse()
  {
    // already collapsed?
    if (!isExpanded) return;
    
    // mark as collapsed
    isExpanded = false;

    // do the collapse work
    doCollapse();
    
    // relayout
    relayout();
  }

  /**
   * Do the actual expansion work.
   */
  void doExpand()
  {
  }

  /**
   * Do the actual collapse work.
   */
  void doCollapse()
  {
  }
  
  ///////////////////////////////////////////////////////////////
  // Init/Update
  ///////////////////////////////////////////////////////////////

  /**
   * Initialize the entry.
   */
  public abstract void init();
  
  /**
   * Return the object edited by this entry.
   */
  public BObject getTarget() { return target; }

  /**
   * Do an update of the editor widget with the latest value.  
   * Rebuild the entry if the target type has changed
   */
  final void update(BObject target)
  {
    BObject old = this.target;

    // if widget underlying type has effectively changed, 
    // then we rebuild the underlying entry
    if ((old.getType() != target.getType()) ||
        (target.isComponent() && (old != target)))
    {
      // The root has no parent to rebuild it, so a type change on the root is ignored here.
      if (parentEntry != null)
        parentEntry.rebuildEntry(this, target);
    }    
    else
    {
      doUpdate(target);
    }
  }

  /**
   * Do the actual work of update on the fields and subcomponents of entry.
   */
  abstract void doUpdate(BObject target);

  ///////////////////////////////////////////////////////////////
  // Dirty
  ///////////////////////////////////////////////////////////////  

  /**
   * Mark this entry dirty.  This means 
   *   - the value has been changed by the user in an editor
   *   - it needs to be saved back
   *   - we should display it with highlighted icon
   *   
   * Setting an entry to dirty automatically makes all of its
   * parent entries dirty. 
   */
  void setDirty()
  {
    // ignore if already dirty
    if (dirty) return;
    
    // possible init dirty icon
    if (dirtyIcon == null)
    {
      // If a highlighted image cannot be made, the plain icon is used so painting never sees a
      // null dirty icon.
      try { dirtyIcon = icon.getHighlightedImage(); }
      catch (Exception e) { dirtyIcon = icon; e.printStackTrace(); }
    } 
    
    // set flag
    dirty = true;
    
    // propagate to parent entries
    BWidget parent = getParentWidget();
    // Dirty state spreads upward, so every ancestor is saved when a descendant changes.
    if (parent instanceof BPropertyEntry)
      ((BPropertyEntry)parent).setDirty();
    
    // mark sheet modified and repaint entry
    sheet.setModified();
    repaint();
  }

  /**
   * Save the editor value back.  If an exception is thrown
   * it is rethrown as a CannotSaveException.
   */
  final void save(Context cx) throws Exception
  {
    // ignore if not dirty
    if (!dirty) return;
    
    // do actual save
    try
    {
      doSave(cx);
    }
    catch (CannotSaveException e)
    {
      Object[] args = { property.getDefaultDisplayName(null) };
      String msg = UiLexicon.bajaui().getText("plugin.saveProp.error", args) + "  " + e.getMessage();
      // The lexicon message names the property and keeps the original message and
      // stack-suppression setting of the cause.
      throw new CannotSaveException(msg, e.suppressStackTrace(), e);
    }
    catch (Exception e)
    {
      // Any other failure is wrapped so callers only need to handle CannotSaveException.
      Object[] args = { property.getDefaultDisplayName(null) };
      String msg = UiLexicon.bajaui().getText("plugin.saveProp.error", args);
      throw new CannotSaveException(msg, e);
    }
    
    // save my kids
    BPropertyEntry[] kids = getChildEntries();
    // Children are saved after this entry and only reached if this entry was dirty.
    for (int i=0; i<kids.length; ++i)
      kids[i].save(cx);
  }
  
  void doSave(Context cx) throws Exception
  {
  }
  
  /**
   * Clear the dirty state once data has been saved.
   */
  void clearDirty()
  {
    // clear dirty state
    dirty = false;
    
    // propagate to my kids
    BPropertyEntry[] kids = this.getChildEntries();
    // Clearing spreads downward, unlike setDirty which spreads upward.
    for (int i=0; i<kids.length; ++i)
      kids[i].clearDirty();    
  }
  
  ///////////////////////////////////////////////////////////////
  // Children
  ///////////////////////////////////////////////////////////////  

  BPropertyEntry[] getChildEntries()
  {
    return (BPropertyEntry[])getChildren(BPropertyEntry.class);
  }
  
  ///////////////////////////////////////////////////////////////
  // Component Handling
  ///////////////////////////////////////////////////////////////  

  /**
   * Return true if this component is registered for component
   * events with the parent component view.
   */
  public boolean isRegisteredForComponentEvents(BComponent c)
  {
    if (sheet.getParentWbComponentView() != null)
      return sheet.getParentWbComponentView().isRegisteredForComponentEvents(c);
    return false;
  }
  
  ///////////////////////////////////////////////////////////////
  // Events
  ///////////////////////////////////////////////////////////////  

  public void mouseEntered(BMouseEvent event)
  {
    checkMouseOver(event);
  }
  
  public void mouseExited(BMouseEvent event)
  {
    checkMouseOver(null);
  }
  
  public void mouseMoved(BMouseEvent event)
  {
    checkMouseOver(event);
  }

  /**
   * Mouse pressed event.  This will open popups and expand/collapse.
   * Actual hyperlink processing is done on the release.
   */
  @Override
  public void mousePressed(BMouseEvent event)
  {
    if (event.isPopupTrigger())
    {
      // reset hyperlink mode
      checkMouseOver(null);
      
      // popup, don't let release cause hyperlink
      doPopup(event.getX(), event.getY());
      // The release that follows a popup press must not also follow a hyperlink.
      ignoreRelease = true;
    }    
    else if (expander.contains(event.getX(), event.getY()))
    {
      toggleExpansion();
    }
  }

  /**
   * Mouse release event which handles popups and hyperlinks.
   */
  public void mouseReleased(BMouseEvent event)
  {
    // reset cursor (in case we were in hyperlink mode)
    setMouseCursor(MouseCursor.normal);

    // popup
    if (event.isPopupTrigger() )
    {
      checkMouseOver(null);
      doPopup(event.getX(), event.getY());
    }
    else
    {
      // the hyperlink mode is only activated if the mouse is actually
      // over the label, so we don't need to check coordinates here.
      
      if (!ignoreRelease && hyperlinkActive) hyperlink(event);
    }
    
    // Reset on every release, so the suppression covers only one press and release pair.
    ignoreRelease = false;
  }
  
  /**
   * Do the popup menu for the entry.
   */
  void doPopup(double x, double y)
  {
    BMenu popup = null;
    
    // for entry, make a NavMenu for the target
    if (target.isComponent() && target.asComponent().isMounted())
    {
      BComponent comp = (BComponent)target.asComponent();
      popup = BNavMenuAgent.makeFor(comp).makeMenu(this, comp);
    }

    // The NavMenu doesn't have anything for manipulating the flags,
    // so if the parent is a mounted component and the permission
    // is granted, add a config flags command.
    if (parentEntry != null && parentEntry.target.isComponent() && parentEntry.target.asComponent().isMounted())
    {
      BComponent comp = (BComponent)parentEntry.target.asComponent();
      BPermissions perm = comp.getPermissions(null);
      
      if (perm.hasAdminWrite())
      {
        if (popup == null)
        {
          popup = new BMenu();
        }
        else
        {
          // A separator keeps the flags command apart from the nav menu items.
          popup.add(null, new BSeparator());
        }
        popup.add("configFlags", new ConfigFlagsCommand(this, comp, this.property));
      }
    }

    // Guard to prevent empty popup from showing up
    if (popup != null)
    {
      popup.open(this, x, y);
    }
  }
  
  /**
   * Mouse has entered or exited the hyperlink.  Called on mouse
   * moves, and with a null event to reset.
   */
  void checkMouseOver(BMouseEvent event)
  {
    // Entries without hyperlink support never change the cursor or hyperlinkActive.
    if (!isHyperlinkSupported()) return;
    boolean oldHyperlink = hyperlinkActive;
    if (event != null)
    {
      double x = event.getX();
      double y = event.getY();
      hyperlinkActive = label.contains(x, y);
    }
    else
    {
      hyperlinkActive = false;
    }

    // Cursor and repaint change only on a transition, not on every mouse move.
    if (hyperlinkActive != oldHyperlink)
    {
      MouseCursor cursor = hyperlinkActive ? MouseCursor.hand : MouseCursor.normal;
      this.setMouseCursor(cursor);
      this.repaint(label.x, label.y, label.width, label.height);
    }
  }

  ///////////////////////////////////////////////////////////////
  // BITransferable
  ///////////////////////////////////////////////////////////////  

  /**
   * Export the target as transfer data.  Only component
   * targets can be exported.
   */
  public TransferEnvelope getTransferData()
    throws Exception 
  {
    // if current entry is "transient"
    if (!target.isComponent())
      return null;

    return TransferUtil.getTransferData(target);
  }
  
  /**
   * Insert the data into this entry.
   * This will only succeed if the target is a component.
   */
  public CommandArtifact insertTransferData(TransferContext cx) 
    throws Exception
  {
    // if current entry is "transient"
    if (!target.isComponent())
      return null;

    return TransferUtil.insert(this, cx, target, null);
  }
  
  /**
   * Simple transfer commands aren't implemented
   */
  public CommandArtifact removeTransferData(TransferContext cx) 
    throws Exception
  {
    return null;
  }
  
  ///////////////////////////////////////////////////////////////
  // Transfer Commands
  ///////////////////////////////////////////////////////////////
  
  @Override
  public CommandArtifact doDuplicate()
    throws Exception
  {
    // if current entry is "transient"
    if (!target.isComponent())
      return null;
    
    // duplicate the component
    Mark mark = new Mark(target);
    BComponent parent = (BComponent)target.asComponent().getParent();
    // A component with no parent cannot be duplicated into a parent, so nothing happens.
    if (parent == null) return null;
    return TransferUtil.insert(this, 16, mark, parent, null, null);
  }

  @Override
  public CommandArtifact doDelete()
    throws Exception
  {
    // if current entry is "transient"
    if (!target.isComponent())
      return null;
    
    // remove it 
    Mark mark = new Mark(target);
    return TransferUtil.delete(this, mark);
  }

  @Override
  public CommandArtifact doRename()
    throws Exception
  {
    // if current entry is "transient"
    if (!target.isComponent())
      return null;
    
    // rename it
    Mark mark = new Mark(target);
    return TransferUtil.rename(this, mark);
  }

  ///////////////////////////////////////////////////////////////
  // Drag
  ///////////////////////////////////////////////////////////////

  public void mouseDragStarted(BMouseEvent event) 
  {
    // ignore if not within the label
    double x = event.getX();
    double y = event.getY();
    // Only component targets can be dragged, and only by grabbing the label.
    if (!target.isComponent()) return;
    if (!label.contains(x, y)) return;
    
    // let transfer widget handle drag
    SimpleDragRenderer dragRenderer = new SimpleDragRenderer(icon, displayName);
    dragRenderer.font = font;
    // The offsets keep the drag image where it was grabbed relative to the cursor.
    dragRenderer.xCursorOffset = label.x - x;
    dragRenderer.yCursorOffset = label.y - y;
    startDrag(event, TransferEnvelope.make(new Mark(target)), dragRenderer);
  }
  
  public int dragOver(TransferContext cx) 
  {
    // ignore transient targets
    if (!target.isComponent()) return 0;
    
    // highlight the entry we are hovering over
    boolean oldDropActive = dropActive;
    double x = cx.getX();
    double y = cx.getY();
    // The entry repaints only when the highlight state flips.
    dropActive = contains(x, y);
    if (oldDropActive != dropActive) 
      this.repaint();
    
    // not over this entry, no drop
    if (!dropActive) return 0;
    
    // if dragging over the entry we allow drop
    int mask = 48;
    return mask;
  }
  
  public void dragExit(TransferContext cx)
  {
    dropActive = false;
    this.repaint();
  }
  
  public CommandArtifact drop(TransferContext cx) throws Exception
  {
    // if not active drop
    if (!dropActive) return null;
    dropActive = false;
    this.repaint();
 
    // handle drop
    return TransferUtil.insert(this, cx, target, null);
  }

  ///////////////////////////////////////////////////////////////
  // UndoManager
  ///////////////////////////////////////////////////////////////
  
  @Override
  public UndoManager getUndoManager()
  {
    BWbShell wbShell = BWbShell.getWbShell(sheet);
    return wbShell.getUndoManager();
  }

  ///////////////////////////////////////////////////////////////
  // Fields
  ///////////////////////////////////////////////////////////////

  // painting constants
  static final BFont font = Theme.propertySheetTree().getTextFont();
  /**
   * The baseline is the font height minus the descent, measured from the top of the row.
   */
  static final double textBaseline = font.getHeight() - font.getDescent();
  static final double EXPANDER_DIM = Theme.propertySheetTree().getExpanderHeight();
  static final double ICON_DIM  = 16;
  static final double EXPANDER_ICON_GAP = 10;
  static final double ICON_NAME_GAP = 6;
  /**
   * Indent is the expander width plus 4, but never less than 20 pixels.
   */
  static final double INDENT = Math.max(Theme.propertySheetTree().getExpanderWidth() + 4, 20);
  static final BColor hyperlinkColor = BColor.make(0x4444bb);
  static final BColor cutColor = BColor.make(0x606060);  
  static final double MAX_SUMMARY_WIDTH = 250;

  // resources
  static BIcon tagIcon = BIcon.std("badges/tag.png");
  static BImage defaultIcon = BImage.make("module://icons/x16/object.png");
  static BImage defaultTagIcon = BImage.make(BIcon.make(BIcon.std("object.png"), tagIcon));
  static final String lexUnsubscribed = UiLexicon.make("bajaui").getText("propsheet.unsubscribed");
  
  // editor
  BFieldEditorSheet sheet;
  BComplexEntry parentEntry;      // parent entry in the propsheet (null for root)
  Property property;              // property being edited
  String displayName;             // displayName of the prop
  BObject target;                 // parent[slot]
  boolean isTag;                // target is tag value
  BImage icon;
  BImage dirtyIcon;
  BImage cutIcon;
  
  // expansion
  boolean isExpanded;

  // layout positions
  RectGeom expander = new RectGeom(0, 0, EXPANDER_DIM, EXPANDER_DIM - 2);
  RectGeom label    = new RectGeom();
  RectGeom content  = new RectGeom();
  
  // hyperlink
  boolean hyperlinkActive;     // mouse is over link
  
  // drop
  boolean dropActive;

  // popup
  BMenu popup;

  /**
   * Set by setDirty and reset by clearDirty; save does nothing while it is false.
   */
  boolean dirty = false;          // are we dirty
  
  // readonly
  boolean readonly;

  // ignore release after popup
  boolean ignoreRelease = false;
  
  // disable hyperlink
  boolean disableHyperlink = false;
}
