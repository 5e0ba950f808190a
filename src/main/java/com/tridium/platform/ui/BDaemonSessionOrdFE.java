package com.tridium.platform.ui;

import com.tridium.platform.daemon.BDaemonScheme;
import com.tridium.workbench.ord.BHostOrdFE;

import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BGridPane;

/**
 * Host ord field editor for daemon sessions, with an extra port field.
 *
 */
public class BDaemonSessionOrdFE extends BHostOrdFE
{
  /*---------------------------------------------------------------------------
   // Type 
   ---------------------------------------------------------------------------*/
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BDaemonSessionOrdFE.class);
   
/*---------------------------------------------------------------------------
   // C'Tors 
   ---------------------------------------------------------------------------*/

/*
* Default Session FE
*/
  public BDaemonSessionOrdFE() {this(false);}

/*
* Session FE with params
*
* @param portEditableOnReadonly - whether the port stays editable when readonly
*/
  public BDaemonSessionOrdFE(boolean portEditableOnReadonly)
  {
    this.portEditableOnReadonly = portEditableOnReadonly;
  }
  
   protected BWidget buildContent()
   {
      BWidget content = super.buildContent();
      
      //Add the port field
      port = new BTextField(Integer.toString(getDefaultPort()), 6);
      
      // Edits in the port field mark the editor modified, and Enter in it fires the editor action.
      linkTo(port, BTextField.textModified, setModified);
      linkTo(port, BTextField.actionPerformed, actionPerformed);

      BGridPane addrInput = new BGridPane(2);
      addrInput.setHalign(BHalign.fill);
      addrInput.add(null,new BLabel("   " + bajaUiLex.getText("auth.host")) );
      addrInput.add(null,content);
      addrInput.add(null,new BLabel("   " + bajaUiLex.getText("auth.port")) );
      addrInput.add(null,port);
      addrInput.relayout();
      // The preferred width is computed up front and used as a minimum so the host and port fields
      // are not squeezed.
      addrInput.computePreferredSize();
      double minWidth = addrInput.getPreferredWidth();

      BConstrainedPane pane = new BConstrainedPane(addrInput);
      pane.setMinWidth(minWidth);
      
      return pane;
   }

   protected BAbstractButton.MenuController getHistoryMenuController()
   {
      return null;
   }
   
  /**
   * @see javax.baja.ui.BFieldEditor#doLoadValue
   */
   protected void doLoadValue(BObject v, Context cx)
   {
      super.doLoadValue(v, cx);
      
      //Now parse out the port field
      BOrd ord = (BOrd)v;
      // Starts from the default port; only a daemon query after the host part overrides it, and a
      // null or empty ord leaves the default.
      String portString = Integer.toString(getDefaultPort());
      if (null != ord && !ord.isNull())
      {
         //parse query to find the port.
         OrdQuery[] queries = ord.parse();
         for (int i = 1; i < queries.length; i++)
         {
            if (queries[i] instanceof BDaemonScheme.DaemonQuery)
            {
               BDaemonScheme.DaemonQuery query = (BDaemonScheme.DaemonQuery)queries[i];
               portString = Integer.toString(query.getPort());
               break;
            }
         }
      }
      
      port.setText(portString);
      
      // When a host is already loaded and was not picked from the history menu, the editor turns
      // read-only while the port stays editable.
      if (cx.getFacet("MruControllerSelect") == null 
          && bodyField != null
          && bodyField.getText() != null
          && bodyField.getText().length() != 0)
      {
         //A host is already loaded and it was not picked from the
         //history menu, so the host part may not be changed.
         portEditableOnReadonly = true; 
         setReadonly(true);
      }
   }
   
  /**
   * @see javax.baja.ui.BFieldEditor#doSaveValue
   */
   protected BObject doSaveValue(BObject v, Context cx)
   {  
     
        StringBuffer body = new StringBuffer();
        //Do we have a named host?
        String text = bodyField.getText();
        if (null != text && !text.equals(""))
          body.append(bodyField.getText());
        
        String portString = port.getText();
        //get port
        int daemonPort = Integer.parseInt(portString); 
        
        // The default port is left out of the ord, so 3011 saves as the bare host, while 4911 adds
        // "|platform:4911".
        if (daemonPort != getDefaultPort())
        {
           body.append('|').append(getDefaultOrdScheme()).append(':').append(portString);
        }
        
        //construct and save.
        BOrd daemonSession = BOrd.make(hostScheme + ":" + body.toString());
        // History is saved only while autoSaveHistory is set; the connection handler turns it off
        // while it reads the address.
        if (autoSaveHistory) saveHistory(daemonSession);
        return daemonSession;
  }

  /*
   * When the drop down is modified reset the port to the default value.
   */
  public void doDropDownModified()
  {
     super.doDropDownModified();
     
     // Picking another host from the drop-down drops any custom port back to the default.
     port.setText(Integer.toString(getDefaultPort()));
  }

  protected int getDefaultPort()
  { 
     return 3011; 
  }
  
  protected String getDefaultOrdScheme()
  {
     return "platform";
  }
}
