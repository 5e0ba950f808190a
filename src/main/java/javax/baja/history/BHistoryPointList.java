/*
 * A component that keeps history point items as child slots, with display settings for sample and
 * visible limits, time window, background colour and grid lines. The addItem action's default
 * argument is a fresh item carrying a name-pattern slot. doAddItem resolves that pattern against
 * the component reached through the item's history extension, removes the pattern slot, and adds
 * the item under the resulting name. When a child item without a line colour is added while
 * running, added gives it one from a fixed palette chosen by child count.
 */
package javax.baja.history;

import javax.baja.gx.BColor;
import javax.baja.naming.SlotPath;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

public class BHistoryPointList extends BComponent {

    /**
     * Defaults to 5000 samples, with an editor range of 100 to 10000.
     */
    public static final Property maxSamples = newProperty( 0, 5000,
          BFacets.makeInt(100,10000));

    public int getMaxSamples() { return getInt(maxSamples); }

    public void setMaxSamples(int v) { setInt(maxSamples,v,null); }

    public static final Property maxVisible = newProperty(6, 5000,
            BFacets.makeInt(100,10000));

    public int getMaxVisible() { return getInt(maxVisible); }

    public void setMaxVisible(int v) { setInt(maxVisible,v,null); }

    /**
     * Defaults to 600 * 1000 ms, which is ten minutes; the facets hide seconds and set a minimum
     * of zero hours.
     */
    public static final Property timeWindow = newProperty( 0, BRelTime.make(600*1000L),
            BFacets.make(
            "showSeconds",BBoolean.make(false),
            "min", BRelTime.makeHours(0)));

    public BRelTime getTimeWindow() { return (BRelTime)get(timeWindow); }

    public void setTimeWindow(BRelTime v) { set(timeWindow,v,null); }

    /**
     * BColor.NULL as the default means no background colour is set; the facet picks the colour
     * field editor.
     */
    public static final Property background = newProperty( 0,BColor.NULL, BFacets.make("fieldEditor", BString.make("wbutil:ColorFE")));

    public BColor getBackground() { return (BColor)get(background); }

    public void setBackground(BColor v) { set(background,v,null); }

    public static final Property showHorizontalGridLines = newProperty( 0,true, null);

    public boolean getShowHorizontalGridLines() { return getBoolean(showHorizontalGridLines); }

    public void setShowHorizontalGridLines(boolean v) {
        setBoolean(showHorizontalGridLines,v,null);
    }

    public static final Property showVerticalGridLines = newProperty( 0,true, null);

    public boolean getShowVerticalGridLines() { return getBoolean(showVerticalGridLines); }

    public void setShowVerticalGridLines(boolean v) { setBoolean(showVerticalGridLines,v,null); }

    /*
    //////////////////////////////////////////////////////
    // Actions
    //////////////////////////////////////////////////////
    */
    
    public static final Action addItem = newAction( 0,new BHistoryPointListItem(), null);

    public void addItem(BHistoryPointListItem arg) { invoke(addItem,arg,null); }


    public Type getType() { return TYPE; }

    public static final Type TYPE = Sys.loadType(BHistoryPointList.class);



    /**
     * The new item is already a child here, so its palette index is count minus one: the third
     * item gives index 2, lightGreen, and the thirteenth gives 12 % 12 = 0, blue again.
     */
    public void added(Property prop, Context cx) {
        super.added( prop, cx );
        if(!isRunning()) return;
        if(prop.getType().is(BHistoryPointListItem.TYPE)){
            BHistoryPointListItem item = (BHistoryPointListItem)get(prop);
            if(item.getLineColor().isNull()){
                BHistoryPointListItem[] historyPointListItems = null;
                if((historyPointListItems = (BHistoryPointListItem[])this.getChildren(BHistoryPointListItem.class)) != null){
                    item.setLineColor(DEFAULT_COLORS[(historyPointListItems.length - 1) % DEFAULT_COLORS.length ]);
                }
            }
        }

    }



    /**
     * A null name, from a history extension that cannot be resolved, ends the action silently. If
     * a slot with the resolved name already exists, the item is dropped without error.
     */
    public void doAddItem(BHistoryPointListItem item){
        String itemName = null;
        if((itemName = resolveItemName(item)) == null) return;

        if(get(itemName) == null) {
            // The pattern slot is only needed to compute the name, so it is removed before the
            // item is stored.
            item.remove(SlotPath.escape(BHistoryPointList.ITEM_SLOT_NAME));
            add(itemName, item);
        }
    }

    public BValue getActionParameterDefault(Action action)
    {
        BHistoryPointListItem item = null;
        BHistoryPointListItem[] historyPointListItems = null;
        try
        {
            if(action == addItem)
            {
                item = new BHistoryPointListItem();
                if((historyPointListItems = (BHistoryPointListItem[])this.getChildren(BHistoryPointListItem.class)) != null){
                    // The item is not yet a child, so the plain count is the right index. This
                    // picks the same colour added would, and added then skips it because the
                    // colour is no longer null.
                    item.setLineColor(DEFAULT_COLORS[historyPointListItems.length % DEFAULT_COLORS.length ]);
                }
                // The default pattern formats to the name of the resolved component's parent.
                item.add(SlotPath.escape(ITEM_SLOT_NAME), BFormat.make(DEFAULT_ITEM_NAME));

                return item;
            }

        } catch(Exception e)
        {
            // On any failure the superclass default is returned instead.
            e.printStackTrace();
        }
          return super.getActionParameterDefault(action);
    }

    public String resolveItemName(BHistoryPointListItem item){

        BComponent component = null;
        BFormat pattern = null;

        pattern = (BFormat)item.get(SlotPath.escape(ITEM_SLOT_NAME));
        try {
            component = (BComponent)item.getHistoryExtension().resolve().get();
        }
        catch (Exception e) {
            return null;
        }

       // Unescaping before escaping keeps an already escaped result from being escaped twice, and
       // still yields a legal slot name.
       return SlotPath.escape( SlotPath.unescape( pattern.format( component ) ) );
    }

    public BIcon getIcon() {
        return icon;
    }

    private static final BIcon icon = BIcon.std("folder.png");


    /**
     * The twelve colours are reused cyclically once more than twelve items exist.
     */
    private static BColor[] DEFAULT_COLORS = {BColor.blue,BColor.red,BColor.lightGreen,BColor.magenta,
                                              BColor.orange,BColor.yellow,BColor.cyan,BColor.olive,
                                              BColor.brown,BColor.green,BColor.indianRed,BColor.salmon};

    private static final String ITEM_SLOT_NAME = "Item Name";
    private static final String DEFAULT_ITEM_NAME = "%parent.name%";

}
