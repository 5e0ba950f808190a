/*
 * Workbench sidebar that shows a to-do list widget as its content and, while running, holds a
 * subscription on the options component loaded for the to-do list. The subscription is opened in
 * started and released in stopped, so the two calls pair up around the widget's life. A one-column
 * table model maps an array of task components to rows showing each task's summary. A command
 * sends the shell to the to-do list tool.
 */
package com.tridium.workbench.tools;

import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.options.BOptions;
import javax.baja.ui.table.TableModel;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.sidebar.BWbSideBar;

public class BTodoListSideBar extends BWbSideBar {
    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BTodoListSideBar.class);

///////////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////////

    static BImage taskIcon = BImage.make("module://icons/x16/task.png");
    /**
     * Static, like taskIcon, so every sidebar instance shares the same image; it is used as the
     * Link command's icon.
     */
    static BImage linkIcon = BImage.make("module://icons/x16/arrowRight.png");

///////////////////////////////////////////////////////////////////
// Constructors
///////////////////////////////////////////////////////////////////

    //need public zero arg constructor
    public BTodoListSideBar() { setContent(new BTodoList(2)); }

///////////////////////////////////////////////////////////////////
// BWidget
///////////////////////////////////////////////////////////////////

    @Override
    public void started() { subscriber.subscribe(task); }

    /**
     * Releases the subscription taken in started on the same task component, so it stops receiving
     * events once the widget stops.
     */
    @Override
    public void stopped() { subscriber.unsubscribe(task); }

///////////////////////////////////////////////////////////////////
// Model
///////////////////////////////////////////////////////////////////

    class Model extends TableModel {
        /**
         * Row i is tasks[i], so row count, subject and cell value all index this one array; it
         * must be non-null before the table asks for rows.
         */
        BComponent[] tasks;//current list of tasks
        @Override
        public int getRowCount() { return tasks.length; }
        @Override
        public int getColumnCount() { return 1; }
        @Override
        public String getColumnName(int col) { return ""; }
        @Override
        public Object getSubject(int row) { return tasks[row]; }
        /**
         * The single column shows the component's summary property; col is ignored because
         * getColumnCount is 1.
         */
        @Override
        public Object getValueAt(int row, int col) { return tasks[row].get("summary"); }
        @Override
        public BImage getRowIcon(int row) { return taskIcon; }
    }

///////////////////////////////////////////////////////////////////
// Subscriber
///////////////////////////////////////////////////////////////////

    class MySubscriber extends Subscriber
    {
        /**
         * Receives events for the subscribed options component; the body takes no action, so
         * changes there do not refresh the sidebar.
         */
        @Override
        public void event(BComponentEvent event)
        {

        }
    }

///////////////////////////////////////////////////////////////////
// Commands
///////////////////////////////////////////////////////////////////

    class Link extends Command {

        public Link(BWidget owner) {
            // Empty text; the command is shown by the icon from getIcon.
            super(owner, "");
        }

        @Override
        public BImage getIcon() { return linkIcon; }

        @Override
        public CommandArtifact doInvoke() {

            BWbShell shell = BTodoListSideBar.this.getWbShell();
            // Opens the to-do list tool at the root slot path in the current shell.
            shell.hyperlink(BOrd.make("tool:wbutil:TodoListTool|slot:/"));
            // No artifact is returned, so the command leaves nothing to undo.
            return null;
        }

    }

///////////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////////

    BComponent task = BOptions.load("wbutil-TodoList", BOptions.TYPE);
    /**
     * One subscriber per sidebar, used by both started and stopped so unsubscribe releases the
     * same subscription.
     */
    MySubscriber subscriber = new MySubscriber();
    Model model;
}
