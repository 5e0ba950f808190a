package com.tridium.history.ui;

import javax.baja.sys.Action;
import javax.baja.sys.BFloat;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.util.Lexicon;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BOutlierParamsFE is a field editor for the parameters
 * modeled by BOutlierParams.
 */
public class BOutlierParamsFE
    extends BWbFieldEditor
  {
    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

    //region Action "updateState"

    /**
     * Slot for the {@code updateState} action.
     *
     * @see com.tridium.history.ui.BOutlierParamsFE#doUpdateState()
     */
    public static final Action updateState = newAction(4,null);

    /**
     * Invoke the {@code updateState} action.
     *
     * @see com.tridium.history.ui.BOutlierParamsFE#doUpdateState()
     */
    public void updateState()
    {
      invoke(updateState,null,null);
    }

    //endregion Action "updateState"

    //region Type

    @Override
    public Type  getType()
    {
      return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BOutlierParamsFE.class);

    //endregion Type

    /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/


    /**
     * Default constructor.
     */
    public BOutlierParamsFE()
    {
      // Child order matters: doLayout adds its gaps by position among the non-null children,
      // counting from the check box at index 0.
      add(null, enabledCheck);
      add(null, winSize);
      add(null, new BLabel(lex.getText("percentStdDev")));
      add(null, percentDev);
      add(null, new BLabel("%"));

      // wire up the check box so that we get events when it changes
      add(null, new BLink(enabledCheck, BCheckBox.actionPerformed, setModified));

      add(null, new BLink(enabledCheck,BCheckBox.actionPerformed,updateState));

      // wire up the fieldeditors so that we notified on their changes
      add(null, new BLink(winSize, BWbFieldEditor.pluginModified, setModified));
      add(null, new BLink(percentDev, BWbFieldEditor.pluginModified, setModified));
    }

    /**
     * Lays all children in one row: width is their sum plus 13 for the fixed gaps, height is the
     * tallest child.
     */
    public void computePreferredSize()
    {
      double w = 0;
      double h = 0;
      BWidget[] kids = getChildWidgets();
      for (int i = 0; i < kids.length; i++)
      {
        kids[i].computePreferredSize();
        w += kids[i].getPreferredWidth();
        h = Math.max(h, kids[i].getPreferredHeight());
      }
      // The 13 covers doLayout's gaps after the check box, the label and the percent field (2 + 8
      // + 2) plus 1 spare; the trailing gap of 1 after the percent sign is inside it too.
      w += 9 + 2 + 2;  // extra space for some at the front, and some after the check box
      setPreferredSize(w, h);
    }

    ///////////////////////////////////////////////////////////////////
    // BWidget
    ///////////////////////////////////////////////////////////////////

    public void doLayout(BWidget[] kids)
    {
      double x = 0;
      double h = getHeight();
      int count = 0;
      for (int i = 0; i < kids.length; i++)
        if (!kids[i].isNull())
        {
          BWidget w = kids[i];
          w.computePreferredSize();
          w.setBounds(x, (h - w.getPreferredHeight()) / 2,
              w.getPreferredWidth(), w.getPreferredHeight());
          x += w.getPreferredWidth();
          // Gaps depend on the count of non-null widgets laid out so far, not on the array index,
          // so null children do not shift them.
          if (count == 0)
            x += 2;  // add some space after the check box
          if (count == 2)
            x += 8;  // add some space after the label but before the field editor
          if(count==3)
            x+=2;
          if(count==4)
            x+=1;
          count++;
        }
    }

    ///////////////////////////////////////////////////////////////////
    // BFieldEditor
    ///////////////////////////////////////////////////////////////////

    public void doLoadValue(BObject value, Context context)
    {
      // our control value is an BOutlierParams object.

      // set our basic controls based on the summary properties
      enabledCheck.setSelected(((BOutlierParams)value).getEnabled());
      winSize.loadValue(BInteger.make(((BOutlierParams)value).getWindowSize()), context);
      percentDev.loadValue(
        BFloat.make(((BOutlierParams)value).getPercentStdDev()), context);

      // Applies the enabled state so the window fields are read-only when filtering is off.
      updateState();
    }

    public BObject doSaveValue(BObject value, Context context)
      throws CannotSaveException
    {
      // Writes the values into the passed object and returns that same instance.
      BOutlierParams result = (BOutlierParams)value;

      try
      {
        result.setEnabled(enabledCheck.isSelected());
        result.setWindowSize(((BInteger)winSize.saveValue(context)).getInt());
        result.setPercentStdDev(((BFloat)percentDev.saveValue(context)).getFloat());

        return result;
      }
      catch (CannotSaveException e)
      {
        throw e;
      }
      catch (Exception e)
      {
        throw new CannotSaveException(e);
      }
    }

    public void doSetReadonly(boolean ro)
    {
      enabledCheck.setEnabled(!ro);
      winSize.setReadonly(ro || !enabledCheck.isSelected());
      percentDev.setReadonly(ro || !enabledCheck.isSelected());
    }


    /**
     * A field is editable only if the whole editor is writable and the check box is selected.
     */
    public void doUpdateState()
    {
      boolean enabled=enabledCheck.isSelected();
      winSize.setReadonly(isReadonly()||!enabled);
      percentDev.setReadonly(isReadonly()||!enabled);
    }


    ///////////////////////////////////////////////////////////////////
    // Attributes
    ///////////////////////////////////////////////////////////////////

    private static Lexicon lex = Lexicon.make("history");
    /**
     * The check box caption uses the windowSize text, so the check box also labels the window size
     * field that follows it.
     */
    private BCheckBox enabledCheck = new BCheckBox(lex.getText("windowSize"));
    private BWbFieldEditor winSize = BWbFieldEditor.makeFor(BInteger.DEFAULT);
    private BWbFieldEditor percentDev = BWbFieldEditor.makeFor(BFloat.DEFAULT);
  }
