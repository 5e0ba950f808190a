/*
 * Shows a component's wire sheet as a workbench view by placing a wire sheet pane inside a "Wire
 * Sheet" title pane, which becomes the view content. Every other method finds that pane again
 * through getWireSheetPane and hands it the work: menus, toolbar, selection, loading, deactivation
 * and component events.
 */
package javax.baja.wiresheet;

import com.tridium.wiresheet.BWireSheetPane;

import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BMenu;
import javax.baja.ui.BToolBar;
import javax.baja.ui.BWidget;
import javax.baja.ui.util.BTitlePane;
import javax.baja.workbench.view.BWbComponentView;

/**
 * Workbench component view that shows a component's wire sheet.
 */
public class BWireSheet
        extends BWbComponentView
{

    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BWireSheet.class);

    public BWireSheet() {            
        autoRegisterForComponentEvents = false;
        BWireSheetPane pane = new BWireSheetPane();
        setContent(new BTitlePane("Wire Sheet", pane));
        // Drag-and-drop transfer goes to the pane's canvas, not to the title pane around it.
        setTransferWidget(pane.getCanvas());   
    }

    public BWireSheetPane getWireSheetPane() {
        BWidget content = getContent();
        if (content instanceof BTitlePane) {
            // This depends on the layout built in the constructor. A title pane holding anything
            // else fails this cast with a ClassCastException.
            return (BWireSheetPane)((BTitlePane) content).getContent();                    
        }
        throw new IllegalStateException("Cannot find wiresheet pane!");
    }


    @Override
    public BMenu[] getViewMenus() {        
        return getWireSheetPane().commands.getViewMenus();        
    }
    
    @Override
    public BToolBar getViewToolBar() {
        return getWireSheetPane().commands.getViewToolBar();
    }
    
    /**
     * Hook that returns the supplied menu unchanged; subclasses can override it to change the
     * background popup.
     */
    public BMenu makeBackgroundPopup(BMenu defaultMenu) {
        return defaultMenu;
    }
        
    public BMenu makeComponentPopup(BMenu defaultMenu, BComponent node) {
        return defaultMenu;
    }    
    
    public BComponent[] getSelectedComponents()
    {
      return getWireSheetPane().selection.getComponents();   
    }

    public void setSelectedComponents(BComponent[] comps)
    {
       getWireSheetPane().selection.setComponents(comps);
    }

    public void deactivated() {
        getWireSheetPane().deactivated();
    }
    
    public void doLoadValue(BObject arg, Context cx) {
        getWireSheetPane().doLoadValue(arg, cx);
    }

    public void handleComponentEvent(BComponentEvent event)
    {
        // The event is queued with invokeLater instead of being handled during this call.
        BWidget.invokeLater(() -> getWireSheetPane().controller.handleComponentEvent(event));
    }
}
