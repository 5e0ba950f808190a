/*
 * Shows a list of history items as a grid of rows, each holding a brush swatch, a label, a
 * chart-type dropdown and move up, move down and delete buttons. It also accepts dragged histories
 * whose record type is a trend record and adds them to the model. The model holds the data;
 * setModel makes this widget its owner, and each modelChanged call rebuilds every child widget
 * from scratch. Row widgets are named with their row index ("swatch_2", "list_2"), and findIndex
 * parses that suffix to map swatch edits and the updateChartType action back to model items. When
 * the model is empty, paint draws a centered lexicon message instead of child content.
 */
package com.tridium.history.ui.chart;

import com.tridium.ui.theme.Theme;
import com.tridium.workbench.colorchooser.BBrushSwatch;
import com.tridium.workbench.colorchooser.BColorChooser;

import java.util.ArrayList;
import java.util.List;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.history.BIHistory;
import javax.baja.history.BTrendRecord;
import javax.baja.space.Mark;
import javax.baja.sys.Action;
import javax.baja.sys.BLink;
import javax.baja.sys.BModule;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDropDown;
import javax.baja.ui.BLabel;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.MouseCursor;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.list.BList;
import javax.baja.ui.list.DefaultListModel;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.transfer.BTransferWidget;
import javax.baja.ui.transfer.TransferContext;
import javax.baja.ui.transfer.TransferEnvelope;
import javax.baja.ui.transfer.TransferFormat;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;

/**
 * BHistoryList is a list widget that displays a list of HistoryItems
 * along with their user selectable properties.  this class currently
 * sets the brush and the chart type.
 */
public class BHistoryList extends BTransferWidget
  {
///////////////////////////////////////////////////////////////
// Constructor
///////////////////////////////////////////////////////////////
  /**
   * Default constructor installing a {@link HistoryListModel}
   */
    public BHistoryList() { this(new HistoryListModel()); }
  /**
   * Construct with list model.
   */
    public BHistoryList(HistoryListModel model) { setModel(model); }

///////////////////////////////////////////////////////////////
// Models
///////////////////////////////////////////////////////////////
  /**
   * Get the list model.
   */
    public HistoryListModel getModel() { return this.model; }

  /**
   * Set the list model.
   */
    public void setModel(HistoryListModel model)
      {
        // Detach the previous model from this widget; on the first call from the constructor the
        // field is still null, so this step is skipped.
        if (this.model != null) this.model.setOwner(null);
        this.model = model;
        this.model.setOwner(this);
        // Rebuilding right after installing the model keeps the "content" child in step with the
        // model just set.
        modelChanged();
      }

  /**
   * Model changed callback.
   */
    public void modelChanged()
      {
        // Every change rebuilds all rows rather than patching them, because row names encode
        // positions that shift on reorder or delete.
        rebuild();
      }

///////////////////////////////////////////////////////////////
// Transfer
///////////////////////////////////////////////////////////////

    @Override
    public TransferEnvelope getTransferData() { return null; }

    @Override
    public CommandArtifact drop(TransferContext cx)
    {
      // Every mark value is cast to BIHistory, and any other value throws ClassCastException;
      // dragOver returns 0 for such marks.
      Mark mark = (Mark)cx.getEnvelope().getData(TransferFormat.mark);
      BIHistory[] histories = new BIHistory[mark.size()];
      for (int i = 0; i < histories.length; i++)
      {
        histories[i] = (BIHistory) mark.getValue(i);
      }

      model.add(histories);
      return null;
    }

    @Override
    public CommandArtifact insertTransferData(TransferContext cx)
    {
      // Same conversion as drop: the mark values become one BIHistory array that is added to the
      // model in a single call.
      Mark mark = (Mark)cx.getEnvelope().getData(TransferFormat.mark);
      BIHistory[] histories = new BIHistory[mark.size()];
      for (int i = 0; i < histories.length; i++)
      {
        histories[i] = (BIHistory) mark.getValue(i);
      }

      model.add(histories);
      return null;
    }

    /**
     * Nothing is removed by transfer; rows leave the list through the Delete command or other
     * model calls.
     */
    @Override
    public CommandArtifact removeTransferData(TransferContext cx)
    {
      return null;
    }
///////////////////////////////////////////////////////////////
// Drag And Drop
///////////////////////////////////////////////////////////////

  /**
   * Drag over: only trend record histories are accepted.
   */
    public int dragOver(TransferContext cx)
    {
      // Refuses the whole drag (returns 0) as soon as one value is not a history or its record
      // type does not resolve to BTrendRecord or a subtype; an empty mark passes the loop and
      // returns 16.
      Mark mark = (Mark)cx.getEnvelope().getData(TransferFormat.mark);
      int valCount = mark.size();
      for (int i = 0; i < valCount; i++)
      {
        if (!(mark.getValue(i) instanceof BIHistory)) return 0;
        BIHistory history = (BIHistory) mark.getValue(i);
        BTypeSpec recTypeSpec = history.getRecordType();
        Type type = recTypeSpec.getResolvedType();
        if (!type.is(BTrendRecord.TYPE)) return 0;
      }
      return 16;
    }


///////////////////////////////////////////////////////////////
// Layout
///////////////////////////////////////////////////////////////

    @Override
    public void computePreferredSize()
    {
      // Empty list: the message width and the font height, plus 10 each, so a 120-wide, 14-high
      // message gives 130 by 24; otherwise the content's preferred size plus 15 in height.
      double pw = 0, ph = 0;
      if (model.size() == 0) 
      { 
        BFont font = Theme.widget().getTextFont();
        pw = font.width(lexEmpty) + 10;
        ph = font.getHeight() + 10;
      }
      else
      {
        // rebuild always leaves a child named "content", either a BNullWidget or the bordered
        // grid, so this lookup finds one.
        BWidget w = (BWidget)get("content"); 
        w.computePreferredSize();
        pw = w.getPreferredWidth();
        ph = w.getPreferredHeight() + 15;
      }      

      setPreferredSize(pw, ph);
    }

    @Override
    public void doLayout(BWidget[] layout)
    {
      // Nothing to lay out when empty, since the only child is a BNullWidget and paint draws the
      // message.
      if (model.size() == 0)
      {
        return; // our paint method manages the message
      }
      else
      {
        BWidget w = (BWidget)get("content"); 
        w.computePreferredSize();
        // Content spans the full width but only its preferred height, leaving any extra space
        // below it empty.
        w.setBounds(0, 0, getWidth(), w.getPreferredHeight());
      }
    }
    
    @Override
    public void paint(Graphics g)
    { 
      if (model.size() == 0)
      {  
        BFont font = Theme.widget().getTextFont();
        double w = getWidth();
        double h = getHeight();
        // Centers the text: for a width of 200 and a text width of 80, x = 60; y is the top of the
        // text, and the baseline is drawn one ascent lower.
        double x = (w - font.width(lexEmpty))/2;
        double y = (h - font.getAscent())/2;
        g.setFont(font);
        g.setBrush(BColor.black);
        g.drawString(lexEmpty, x, y + font.getAscent());
      }
      else
      {
        super.paint(g);      
      }
    }

///////////////////////////////////////////////////////////////
// Build
///////////////////////////////////////////////////////////////
  /**
   * Rebuild the widget when the model changes.
   * This means destroying existing panes, controls, links 
   * and everything else and recreating from scratch.
   */
    private void rebuild()
      {
        // handle empty list
        if (model.size() == 0)
        {
          // The empty case still adds a "content" child so later lookups by that name succeed.
          removeAll();
          add("content", new BNullWidget());
          return;
        }
            
        // Four columns per row: swatch, label, chart dropdown and command buttons; column 3, the
        // buttons, takes any extra width.
        BGridPane grid = new BGridPane(4);
        grid.setColumnAlign(BHalign.fill);
        grid.setStretchColumn(3);
        grid.setColumnGap(10); 
        // Links are collected first and added only after removeAll, which clears every child of
        // this widget, old links included.
        List<BLink> links = new ArrayList<>();
 
        for(int i=0; i<model.size(); ++i)
          {
            HistoryItem item = model.get(i);

            BBrushSwatch swatch = new BBrushSwatch(item.getBrush());
            swatch.setPreferredSize(16, 16);
            swatch.setController(new SwatchController());
            
            BListDropDown list = makeChartList(item.getChartType());
            // Each dropdown's valueModified event fires the updateChartType action, which reaches
            // doUpdateChartType with the event.
            links.add(new BLink(list, BDropDown.valueModified, updateChartType));            
      
            BGridPane cmds = new BGridPane(3);
            cmds.setHalign(BHalign.right);
            cmds.setColumnGap(0);
            // Each command keeps the HistoryItem itself, not its index, and hands that item to the
            // model's moveUp, moveDown or remove.
            cmds.add(null, makeButton(new MoveUp(this, item)));
            cmds.add(null, makeButton(new MoveDown(this, item)));
            cmds.add(null, makeButton(new Delete(this, item)));

            // Only the swatch and the dropdown are named, with the row index i as suffix, because
            // their handlers call findIndex; the label and buttons stay unnamed.
            grid.add("swatch_" + i, swatch);
            grid.add(null, new BLabel(item.toString(), BHalign.left));
            grid.add("list_" + i, list);
            grid.add(null, cmds);
          }
        
        // Old children are removed only after the new grid is fully built.
        removeAll();
        add("content", new BBorderPane(grid, BInsets.make(5)));    
        for(int i=0; i<links.size(); ++i) add(null, links.get(i));
      }
    /**
     * Create the dropdown list with the different chart types
     */
    private BListDropDown makeChartList(BTypeSpec current)
    {
      BListDropDown list = new BListDropDown();
      BList innerList = list.getList();
      innerList.setModel(new ListModel());
      innerList.addItem(new Item(HistoryItem.LineChart, lex.getText("chartBuilder.chartType.line"), iconLine));
      innerList.addItem(new Item(HistoryItem.AreaChart, lex.getText("chartBuilder.chartType.area"), iconArea));
      innerList.addItem(new Item(HistoryItem.BarChart, lex.getText("chartBuilder.chartType.bar"), iconBar));
      innerList.addItem(new Item(HistoryItem.StackedBarChart, lex.getText("chartBuilder.chartType.stackedBar"), iconStackBar));
      innerList.addItem(new Item(HistoryItem.DiscreteLineChart, lex.getText("chartBuilder.chartType.discreteLine"), iconDisLine));
      innerList.addItem(new Item(HistoryItem.DiscreteAreaChart, lex.getText("chartBuilder.chartType.discreteArea"), iconDisArea));
      innerList.addItem(new Item(HistoryItem.PieChart, lex.getText("chartBuilder.chartType.pie"), iconPie));
      // Indexes 0 to 6 follow the addItem order above; a spec matching none of the seven leaves
      // the line chart entry selected.
      int sel = 0;
      if(current.equals(HistoryItem.LineChart)) sel = 0;
      else if(current.equals(HistoryItem.AreaChart)) sel = 1;
      else if(current.equals(HistoryItem.BarChart)) sel = 2;
      else if(current.equals(HistoryItem.StackedBarChart)) sel = 3;
      else if(current.equals(HistoryItem.DiscreteLineChart)) sel = 4;
      else if(current.equals(HistoryItem.DiscreteAreaChart)) sel = 5;
      else if(current.equals(HistoryItem.PieChart)) sel = 6;
      list.getList().setSelectedIndex(sel); 
      
      return list;
    }
    
  /**
   * Make a command button.
   */
    private BButton makeButton(Command command)
      {
        BButton button = new BButton(command, false, true);
        button.setBackground(Theme.widget().getWindowBackground());
        button.setButtonStyle(BButtonStyle.toolBar);
        return button;
      }
  /**
   * Controller for the swatch brush chooser.
   */
    private class SwatchController extends BBrushSwatch.Controller
    {
      /**
       * Does nothing, so the color chooser opens only on mouse release.
       */
      @Override
      public void mousePressed(BMouseEvent event)
      {
      }
      @Override
      public void mouseReleased(BMouseEvent event)
      { 
        // show color dlg
        BColor color = BColor.red;
        // Red is the default preselected color; a solid brush's own color replaces it, and any
        // other paint keeps red.
        BBrush oldBrush = swatch.getBrush();
        if(oldBrush.getPaint() instanceof BBrush.Solid)
        {
          color = ((BBrush.Solid)oldBrush.getPaint()).getColor();
        }
        // A null result means the dialog was closed without a choice, and neither swatch nor model
        // changes.
        color = BColorChooser.openInDialog(swatch, color);
        if (color!=null)
        {
          BBrush brush = color.toBrush();
          swatch.setBrush(brush);
          swatch.repaint();
          // The swatch name gives the row, so "swatch_3" updates model item 3.
          int i = findIndex(swatch.getName());
          model.get(i).setBrush(brush);
        }
      } 
      
      @Override
      public void mouseEntered(BMouseEvent event)
      {
        BWidget widget = event.getWidget();
        widget.setMouseCursor(MouseCursor.dropper);
      }      
      @Override
      public void mouseExited(BMouseEvent event)
      {
        BWidget widget = event.getWidget();
        widget.setMouseCursor(MouseCursor.normal);
      }
    }
///////////////////////////////////////////////////////////////
// Inner classes
///////////////////////////////////////////////////////////////
  /**
   * List model
   */
    class ListModel extends DefaultListModel
    {
      @Override
      public BImage getItemIcon(int index)
      {
        // The icon comes straight from the stored item, so each chart type shows the icon passed
        // to its Item.
        DefaultListModel.Item item = (DefaultListModel.Item)getItem(index);
        return item.icon;
      }
    }

    /**
     * Item for the list model
     */
    class Item extends DefaultListModel.Item
    {
      /**
       * spec is the chart type returned on selection; label is the localized text that toString
       * returns.
       */
      BTypeSpec spec;
      String label;

      public Item(BTypeSpec spec, String label, BImage icon)
      {
        super(icon, label);
        this.label = label;
        this.spec = spec;
      }

      @Override
      public String toString()
      {
        return label;
      }
    }
    
  /**
   * Set the chart type of the list row from its dropdown selection.
   */
    public void doUpdateChartType(BWidgetEvent event)
      {
        BListDropDown list = (BListDropDown)event.getWidget();
        // The selected entry's spec becomes the chart type of the row parsed from the dropdown
        // name, so "list_2" updates item 2.
        Item item          = (Item)list.getList().getSelectedItem();
        BTypeSpec spec     = item.spec;
        
        int i = findIndex(list.getName());
        model.get(i).setChartType(spec);
      }
 
    /**
     * Move up command
     */
    class MoveUp
      extends Command
      {
        public MoveUp(BWidget owner, HistoryItem item)
        {
          // Command text comes from this module's lexicon under the given key.
          super(owner, module, "chartBuilder.command.moveUp");
          this.item = item;
        }
        public CommandArtifact doInvoke()
        { 
          model.moveUp(item);
          return null;
        }
          
        private HistoryItem item;
      }
      /**
       * Move down command
       */
      class MoveDown
      extends Command
      {
        public MoveDown(BWidget owner, HistoryItem item)
        {
          super(owner, module, "chartBuilder.command.moveDown");
          this.item = item; 
        }
        public CommandArtifact doInvoke()
        {
          model.moveDown(item);
          return null;
        }
          
        private HistoryItem item;
      }
      
      /**
       * Delete command
       */
      class Delete
      extends Command
      {
        public Delete(BWidget owner, HistoryItem item)
        {
          super(owner, module, "chartBuilder.command.delete");
          this.item = item; 
        }
        public CommandArtifact doInvoke()
        {
          model.remove(item);
          return null;
        }
          
        private HistoryItem item;
      }

///////////////////////////////////////////////////////////////
// Utils
///////////////////////////////////////////////////////////////
    /**
     * Find the index of an item given the id.
     *
     * i.e list_1 will find the item at index 1
     */
    private int findIndex(String name)
    {
      // Parses everything after the first underscore, so "list_12" gives 12; a name without an
      // underscore makes indexOf return -1, and the whole name is parsed, throwing
      // NumberFormatException unless it is numeric.
      int i = name.indexOf("_");
      return Integer.parseInt(name.substring(i + 1));
    }

///////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////
  static BImage iconLine = img("line.png");
  static BImage iconArea = img("area.png");
  static BImage iconBar = img("bar.png");
  static BImage iconStackBar = img("bar.png");
  static BImage iconDisLine = img("discreteLine.png");
  static BImage iconDisArea = img("discreteArea.png");
  static BImage iconPie = img("pie.png");

  static BImage img(String fileName){
    return BImage.make("module://" + "icons/x16/charts/" + fileName);
  }
  static BModule module = Sys.getModuleForClass(BHistoryList.class);
  static Lexicon lex = Lexicon.make("history");
  /**
   * Read once at class load; both computePreferredSize and paint measure and draw this empty-list
   * message.
   */
  static String  lexEmpty = lex.getText("chartBuilder.noSelections");
  private HistoryListModel model;  
  /**
   * The action carries a BWidgetEvent argument; invoking it runs doUpdateChartType.
   */
  public static final Action updateChartType = newAction(4, new BWidgetEvent());
  public void updateChartType(BWidgetEvent event) { invoke(updateChartType, event, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryList.class);

  }
