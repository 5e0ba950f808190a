/*
 * Shows a read-only summary of a data recovery block manager: its status and capacity, plus the
 * used, overhead and free byte counts, drawn both as labels and as a storage bar. doLoadValue
 * builds the widgets once. It reads status and capacity from the component and the three space
 * figures through a "getSpaceRemote" RPC, then registers for component events.
 * handleComponentEvent keeps the widgets current: property changes update capacity and status, and
 * the sizesUpdated topic triggers a fresh RPC for the space figures. The widget fields are shared
 * by both paths and are cleared on deactivation and detachment, so event handling checks each one
 * for null first.
 */
package com.tridium.platDataRecovery.ui;

import com.tridium.fox.util.FoxRpcUtil;
import com.tridium.platDataRecovery.block.BDataRecoveryBlockManager;
import com.tridium.platDataRecovery.block.BDataRecoveryBlockManagerStatus;
import com.tridium.ui.theme.Theme;
import com.tridium.util.ObjectUtil;

import javax.baja.gx.BFont;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BVector;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;
import javax.baja.workbench.view.BWbComponentView;

/**
 * BDataRecoveryBlockManagerView: <br>
 * A {@link BWbComponentView} for the {@link BDataRecoveryBlockManager}
 *
 */
public class BDataRecoveryBlockManagerView
    extends BWbComponentView implements BWbComponentView.Attachable
{
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BDataRecoveryBlockManagerView.class);

  public BDataRecoveryBlockManagerView()
  {
    // Automatic registration is off because doLoadValue registers explicitly after building the
    // widgets, so events are only delivered once the widgets they update exist.
    autoRegisterForComponentEvents = false;
  }

  public void deactivated()
  {
    super.deactivated();
    // Dropping the widget references lets late component events find null fields, which
    // handleComponentEvent tests before touching any widget.
    usedLabel = null;
    freeLabel = null;
    overheadLabel = null;
    statusLabel = null;
    capacityLabel = null;
    myBar = null;
  }

////////////////////////////////////////////////////////////////
// Attachment Callbacks
////////////////////////////////////////////////////////////////
  protected final void doLoadValue(BObject value, Context ctx)
    throws Exception
  {
    BDataRecoveryBlockManager dataRecoveryBlockManager = (BDataRecoveryBlockManager) value;

    // The component is leased before any of its values are read below.
    dataRecoveryBlockManager.lease(Integer.MAX_VALUE);

    // Two columns hold one label and its value, so the status fills a single row.
    BGridPane upperTextPane = new BGridPane();
    upperTextPane.setColumnCount(2);

    addLabelWidgetPair(upperTextPane, text("status"), left(statusLabel = new BLabel()), true);

    BGridPane lowerTextPane = new BGridPane();
    // Eight columns hold four label and value pairs, so capacity, used, overhead and free sit side
    // by side on one row.
    lowerTextPane.setColumnCount(8);

    addLabelWidgetPair(lowerTextPane, text("capacity"), left(capacityLabel = new BLabel()), true);
    addLabelWidgetPair(lowerTextPane, text("used"), left(usedLabel = new BLabel()), true);
    addLabelWidgetPair(lowerTextPane, text("overhead"), left(overheadLabel = new BLabel()), true);
    addLabelWidgetPair(lowerTextPane, text("free"), left(freeLabel = new BLabel()), true);
    // On load the capacity is always suffixed with " B"; later maxCapacity changes take their
    // suffix from the slot's units facet instead.
    capacityLabel.setText(String.valueOf(dataRecoveryBlockManager.getMaxCapacity()) + " B");
    statusLabel.setText(dataRecoveryBlockManager.getCurrentManagerStatus().toString(ctx));

    // The bar is sized from the maximum capacity; its three segment values are set only if the RPC
    // below returns data.
    myBar = new BDataRecoveryStorageBar(dataRecoveryBlockManager.getMaxCapacity());
    myBar.setFreeBarBrush(BDataRecoveryServiceEditor.freeBrush);
    myBar.setUsedBarBrush(BDataRecoveryServiceEditor.usedBrush);
    myBar.setOverheadBarBrush(BDataRecoveryServiceEditor.overheadBrush);

    // The RPC result is an Optional. When it is empty, a new BVector with no slots is used, so the
    // check below fails and the used, overhead and free labels stay blank. A non-empty result must
    // hold BInteger values under the three slot names, or the casts throw and the exception leaves
    // doLoadValue.
    BVector remoteSpace = (BVector) FoxRpcUtil.doSilentRpc(dataRecoveryBlockManager, "getSpaceRemote", new Object[]{new BVector()}).orElseGet(BVector::new);
    if ((remoteSpace != null) && (remoteSpace.getSlotCount() > 0))
    {
      int freeSpace = ((BInteger) remoteSpace.get(freeSpaceSlotName)).getInt();
      int usedSpace = ((BInteger) remoteSpace.get(usedSpaceSlotName)).getInt();
      int overheadSpace = ((BInteger) remoteSpace.get(overheadSpaceSlotName)).getInt();

      myBar.setFreeValue(freeSpace);
      myBar.setUsedValue(usedSpace);
      myBar.setOverheadValue(overheadSpace);
      usedLabel.setText(String.valueOf(usedSpace) + " B");
      overheadLabel.setText(String.valueOf(overheadSpace) + " B");
      freeLabel.setText(String.valueOf(freeSpace) + " B");
    }

    BGridPane mainPane = new BGridPane();
    mainPane.setColumnCount(1);
    mainPane.setRowGap(5.0);

    // Rows stack top to bottom in add order: status, bar, then the four size pairs.
    mainPane.add(UPPER_TEXT_PANE_NAME, upperTextPane);
    mainPane.add(BAR_NAME, left(myBar));
    mainPane.add(LOWER_TEXT_PANE_NAME, lowerTextPane);

    // Registration uses the same Integer.MAX_VALUE argument as the lease above.
    registerForComponentEvents(dataRecoveryBlockManager, Integer.MAX_VALUE);
    setContent(new BBorderPane(left(mainPane)));
  }

  /**
   * Nothing here is editable, so a read-only change needs no widget updates.
   */
  public final void doSetReadonly(boolean readonly) {}

  public void attached(BWbComponentView editor) {}

  public void detached(BWbComponentView editor)
  {
    // Same clearing as deactivated, so a detached view stops updating widgets it no longer shows.
    usedLabel = null;
    freeLabel = null;
    overheadLabel = null;
    statusLabel = null;
    capacityLabel = null;
    myBar = null;
  }

////////////////////////////////////////////////////////////////
// Component Events
////////////////////////////////////////////////////////////////

  @Override
  public final void handleComponentEvent(BComponentEvent evt) {

    try
    {
      // Only events from the loaded component are handled. Events from any other source, or an
      // exception while obtaining it through saveValue, end handling without passing the event to
      // the superclass.
      if (evt.getSourceComponent() != saveValue())
      {
        return;
      }
    }
    catch (Exception e)
    {
      return;
    }

    if (evt.getSlot().isProperty())
    {
      if (evt.getSourceComponent() instanceof BDataRecoveryBlockManager)
      {
        BDataRecoveryBlockManager block = (BDataRecoveryBlockManager) evt.getSourceComponent();
        Property property = evt.getSlot().asProperty();
        Object propertyValue = block.get(property);
        if (property == BDataRecoveryBlockManager.maxCapacity)
        {
          if (myBar != null)
          {
            // The bar is resized to the new capacity; its segment values stay as they are until
            // the next sizesUpdated topic.
            myBar.setStorageSize(((BInteger) propertyValue).getInt());
          }

          if (capacityLabel != null)
          {
            BFacets slotFacets = block.getSlotFacets(BDataRecoveryBlockManager.maxCapacity);
            // Example: a value of 2048 whose units facet has the symbol B shows "2048 B"; with no
            // units facet or a null unit, the label shows just "2048".
            BUnit u = (BUnit)slotFacets.getFacet("units");
            String meta = (u == null || u.isNull()) ? "" : " " + u.getSymbol();
            capacityLabel.setText(String.valueOf(((BInteger) propertyValue).getInt()) + meta);
          }
        }
        // otherwise, if currentManagerStatus slot was the updated slot
        else if (property == BDataRecoveryBlockManager.currentManagerStatus)
        {
          if (myBar != null)
          {
            // Only the flushing status turns the bar's flushing display on; every other status
            // turns it off.
            if (propertyValue == BDataRecoveryBlockManagerStatus.flushing)
            {
              myBar.setFlushing(true);
            }
            else
            {
              myBar.setFlushing(false);
            }
          }

          if (statusLabel != null)
          {
            // Uses the view's current context, whereas loading used the context passed to
            // doLoadValue.
            statusLabel.setText(((BDataRecoveryBlockManagerStatus) propertyValue).toString(getCurrentContext()));
          }
        }
      }
      else
      {
        super.handleComponentEvent(evt);
      }
    }
    else if (evt.getSlot().isTopic())
    {
      if (evt.getSourceComponent() instanceof BDataRecoveryBlockManager)
      {
        Topic topic = evt.getSlot().asTopic();
        // On sizesUpdated the three values are fetched again through the same RPC used on load,
        // under the same empty-result and BInteger rules.
        if (topic == BDataRecoveryBlockManager.sizesUpdated)
        {
          BVector remoteSpace = (BVector) FoxRpcUtil.doSilentRpc(evt.getSourceComponent(), "getSpaceRemote", new Object[]{new BVector()}).orElseGet(BVector::new);
          if ((remoteSpace != null) && (remoteSpace.getSlotCount() > 0))
          {
            int freeSpace = ((BInteger) remoteSpace.get(freeSpaceSlotName)).getInt();
            int usedSpace = ((BInteger) remoteSpace.get(usedSpaceSlotName)).getInt();
            int overheadSpace = ((BInteger) remoteSpace.get(overheadSpaceSlotName)).getInt();

            if (myBar != null)
            {
              myBar.setFreeValue(freeSpace);
              myBar.setUsedValue(usedSpace);
              myBar.setOverheadValue(overheadSpace);
            }
            // Each widget is checked separately because the view may have been deactivated or
            // detached since loading.
            if (freeLabel != null)
            {
              freeLabel.setText(String.valueOf(freeSpace) + " B");
            }
            if (usedLabel != null)
            {
              usedLabel.setText(String.valueOf(usedSpace) + " B");
            }
            if (overheadLabel != null)
            {
              overheadLabel.setText(String.valueOf(overheadSpace) + " B");
            }
          }
        }
        else
        {
          super.handleComponentEvent(evt);
        }
      }
      else
      {
        super.handleComponentEvent(evt);
      }
    }
    else
    {
      super.handleComponentEvent(evt);
    }

  }

////////////////////////////////////////////////////////////////
// Utilities
////////////////////////////////////////////////////////////////

  private static String text(String key)
  {
    // Keys are looked up in the platDataRecovery lexicon with a "DataRecoveryService." prefix, so
    // "status" becomes "DataRecoveryService.status".
    return lex.getText("DataRecoveryService."+key);
  }


  private static void addLabelWidgetPair(BGridPane grid, String text, BWidget widget, boolean bold) {
    // The label's slot name comes from its text: trimmed, cut to 10 characters, escaped for slot
    // paths and made unique against the grid's existing slots. For example, "Overhead Space"
    // becomes "Overhead S" before escaping. The widget itself is added with a null name.
    String fieldName = text.trim();
    if (fieldName.length() > 10)            // truncate really long names
    {
      fieldName = fieldName.substring(0, 10);
    }
    fieldName = ObjectUtil.generateUniqueName(SlotPath.escape(fieldName), new NameContainer(grid));

    grid.add(fieldName, makeLabel(text, bold));
    grid.add(null, widget);
  }

  public static BLabel makeLabel(String text, boolean bold)
  {
    return makeLabel(text, bold, BHalign.left);
  }

  public static BLabel makeLabel(String text, boolean bold, BHalign align)
  {
    // A null text gives an empty label instead of failing.
    BLabel result = new BLabel(text == null ? "" : text, align);
    if (bold)
    {
      result.setFont(BOLD_TEXT_FONT);
    }

    return result;
  }

  private static BWidget left(BWidget content) {
    // Wrapping content in a one-column, left-aligned grid keeps it left-aligned within whatever
    // column it is placed in.
    BGridPane result = new BGridPane(1);
    result.setHalign(BHalign.left);
    result.setColumnAlign(BHalign.left);
    result.add(null, content);
    return result;
  }

  /**
   * Adapts a BComplex to ObjectUtil's name check: a name counts as taken when the complex already
   * has a slot of that name.
   */
  private static final class NameContainer
      implements ObjectUtil.NameContainer {

    public NameContainer(BComplex pComplex) {
      complex = pComplex;
    }

    public boolean contains(String name) {
      return complex.getSlot(name) != null;
    }

    BComplex complex = null;
  }


////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
  private static final BFont BOLD_TEXT_FONT = Theme.widget().getBoldText();
  private static final Lexicon lex = Lexicon.make("platDataRecovery");

  /**
   * Package-private widget fields, set in doLoadValue; they are null before loading and after
   * deactivation or detachment.
   */
  BLabel usedLabel = null;
  BLabel freeLabel = null;
  BLabel overheadLabel = null;
  BLabel statusLabel = null;
  BLabel capacityLabel = null;
  BDataRecoveryStorageBar myBar = null;

  /**
   * Slot names expected in the BVector returned by getSpaceRemote; each must hold a BInteger byte
   * count.
   */
  private static final String freeSpaceSlotName = "freespace";
  private static final String usedSpaceSlotName = "usedspace";
  private static final String overheadSpaceSlotName = "overheadspace";

  /**
   * Names of the three rows added to the main pane.
   */
  private static final String LOWER_TEXT_PANE_NAME = "lowertext";
  private static final String UPPER_TEXT_PANE_NAME = "uppertext";
  private static final String BAR_NAME = "bar";
}
