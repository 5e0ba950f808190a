/*
 * Shows an NTP server vector as a stacked list of per-server editor rows, with an optional header
 * row on top and a toolbar of add, delete, move up and move down commands below. Loading leases
 * the vector and picks the row editor type from a fieldEditor facet, the constructor argument or a
 * registry default. It then builds one row per BNtpServer child and links each row's focus and
 * modified events back to this editor. The focused row, tracked in focusedEditor, decides which
 * commands are enabled. Saving empties the vector and syncs it with the rows' server strings in
 * on-screen order, and validation rejects rows that report the same server property name.
 */
package com.tridium.platform.ui.ntp;

import com.tridium.platform.ntp.BNtpServer;
import com.tridium.platform.ntp.BNtpServerVector;
import com.tridium.platform.ui.util.CommandUtil;

import java.util.HashSet;
import java.util.Set;

import javax.baja.agent.AgentFilter;
import javax.baja.gx.BImage;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BToolBar;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BFocusEvent;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.BTypeSpec;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * Hidden actions let row editors' focus events and the enabled-state refresh run as slot
 * invocations through linkTo and invoke.
 */
@NiagaraType  
@NiagaraSlots(        
  actions =
  {
    @NiagaraAction(name = "handleFocusChange", parameterType = "bajaui:FocusEvent", defaultValue = "new BFocusEvent()",
       flags = Flags.HIDDEN),
    @NiagaraAction(name = "setEnabledStates",
       flags = Flags.HIDDEN)               
  }
)

public class BNtpServerVectorFE 
  extends BWbFieldEditor
{ 

  // Each row editor's focusEvent is linked to this action in addElement, so every focus gain or
  // loss reaches doHandleFocusChange.
  public static final Action handleFocusChange = newAction(Flags.HIDDEN, new BFocusEvent(), null);
  /** Invoke handleFocusChange(). */
  public void handleFocusChange(BFocusEvent parameter) { invoke(handleFocusChange, parameter, null); }
  // Invoked at the end of doLoadValue; its body, doSetEnabledStates, only re-enables Add according
  // to the read-only state.
  public static final Action setEnabledStates = newAction(Flags.HIDDEN, null);
  /** Invoke setEnabledStates(). */
  public void setEnabledStates() { invoke(setEnabledStates, null, null); }

////////////////////////////////////////////////////////////////
// Type

public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BNtpServerVectorFE.class);

////////////////////////////////////////////////////////////////
// Construction
  
  public BNtpServerVectorFE()
  { 
    // With no row type given, feFactory stays null and getFeFactory resolves one lazily from the
    // registry.
    this(null);
  }      
            
  public BNtpServerVectorFE(Type elementFeType)
  {        
    if (elementFeType!=null)
    {
      // An explicit row type fixes the factory up front, though a fieldEditor facet seen in
      // doLoadValue still replaces it.
      feFactory = (BNtpServerFE)elementFeType.getInstance();
    } 
    
    // Each command is kept in a field so focus and read-only handling can toggle it later, and
    // every command starts disabled in its constructor.
    BFlowPane toolbarPane = new BFlowPane(BHalign.center);
    {
      BToolBar toolbar;
      toolbarPane.add( null, toolbar = new BToolBar(), null );
      BButton button;
      toolbar.add( "add", button = new BButton(addCommand = new AddCommand()), null);
      button.setButtonStyle(BButtonStyle.toolBar);      
      toolbar.add( "delete", button = new BButton(deleteCommand = new DeleteCommand()), null);
      button.setButtonStyle(BButtonStyle.toolBar);
      toolbar.add( "up", button = new BButton(upCommand = new UpCommand()), null);
      button.setButtonStyle(BButtonStyle.toolBar);
      toolbar.add( "down", button = new BButton(downCommand = new DownCommand()), null);
      button.setButtonStyle(BButtonStyle.toolBar);      
    }
    
    // A one-column grid stacks the rows pane above the toolbar; contentPane holds the optional
    // header as its first child, then one editor per server.
    BGridPane outerGrid = new BGridPane(1);
    outerGrid.add(null, contentPane = new BGridPane(1));  
    outerGrid.add(null, toolbarPane);
    
    outerGrid.setHalign(BHalign.left);
    outerGrid.setColumnAlign(BHalign.center);    
    setContent(outerGrid);
  }

  
////////////////////////////////////////////////////////////////
// BWbFieldEditor
  
  public void doValidate(Context cx) throws Exception
  {
    // Rows start at index 1 when a header exists, because the header is contentPane's first child.
    // Each row validates itself before the duplicate check, so its own errors surface first.
    BWidget[] children = contentPane.getChildWidgets();
    int firstChild = header==null?0:1;
    Set<String> propNames = new HashSet<String>();
    for (int i=firstChild; i<children.length; i++)
    {             
      BNtpServerFE fe = (BNtpServerFE)children[i]; 
      fe.doValidate(cx);
      String propName = fe.getServerPropertyName(cx);
      // Two rows reporting the same property name fail here even if their other fields differ.
      if (propNames.contains(propName))
      {
        throw new LocalizableRuntimeException("platform", "NtpServerVectorFE.duplicateServer");
      }
      propNames.add(propName); 
    }        
  }
  
  protected void doLoadValue(BObject value, Context cx) throws Exception
  { 
    try 
    {
      vector = (BNtpServerVector)value;
      // Leased with the largest int timeout so the vector stays leased while this editor holds it.
      vector.lease(Integer.MAX_VALUE);
      
      if ((cx!=null) && (cx.getFacet("fieldEditor")!=null))
      {
        // The facet value is read as a type spec string and overrides any row type passed to the
        // constructor.
        BTypeSpec spec = BTypeSpec.make(cx.getFacet("fieldEditor").toString());
        feFactory = (BNtpServerFE)spec.getInstance();
      }           
  
      // doSetReadonly sets readonlyInitialized, so once a read-only state has been applied, later
      // loads stop deriving it from the vector's READONLY slot flag in its parent.
      if (!readonlyInitialized) 
      {
        BComplex parent = vector.getParent();
        if (parent != null) 
        {
          setReadonly(((parent.loadSlots().getFlags(vector.getPropertyInParent()) & Flags.READONLY) > 0));    
        }
      }             
  
      // Every load rebuilds from scratch: the header is recreated and inserted before any rows are
      // added.
      contentPane.removeAll();
      header = getFeFactory().makeHeader();
      if (header!=null) 
      {
        contentPane.add(null, header, 0);
      }
      SlotCursor<Property> c = vector.loadSlots().getProperties();

      // Only BNtpServer-typed properties become rows, and other child slots of the vector are
      // skipped.
      while (c.next(BNtpServer.class)) 
      {               
        addElement((BNtpServer)c.get());
      }
      setEnabledStates();    
    } 
    catch (Exception e) 
    {
      e.printStackTrace();
      throw e;
    }
  }

  @Override
  protected BObject doSaveValue(BObject value, Context cx) 
    throws Exception
  {
    // Works on the passed value, not the loaded vector field. For example, with a header and two
    // rows A and B, the array has length 2 and holds A's string then B's, so the saved order is
    // the displayed order.
    BNtpServerVector vector = (BNtpServerVector)value;
    vector.lease();
    vector.removeAll();
    
    BWidget[] children = contentPane.getChildWidgets();
    int firstChild = header==null?0:1;
    String[] serverStrings = new String[children.length - firstChild];
    for (int i = firstChild; i < children.length; i++) 
    {      
      BWbFieldEditor fe = (BWbFieldEditor)children[i];      
      BObject fieldValue = (BNtpServer)fe.saveValue(cx);
      serverStrings[i - firstChild] = ((BNtpServer)fieldValue).getServerString();      
    }
    vector.sync(serverStrings);        
    return vector;
  }

  @Override 
  protected void doSetReadonly(boolean readonly) 
  {
    readonlyInitialized = true;
    super.doSetReadonly(readonly);      
    // Delete needs both edit permission and a focused row, while Add needs only edit permission;
    // every row editor then gets the same read-only state.
    deleteCommand.setEnabled(!readonly && focusedEditor!=null);
    addCommand.setEnabled(!readonly);
    BWidget[] children = contentPane.getChildWidgets();   
    int firstChild = header==null?0:1;
    for (int i = firstChild; i < children.length; i++)
    {
      ((BWbFieldEditor)children[i]).setReadonly(readonly);
    }
  }
  
  // Needs vector to be loaded first because it reads the element type, then takes the registry's
  // default BNtpServerFE agent for that type.
  protected BNtpServerFE getFeFactory()
  {
    if (feFactory==null)
    {
      feFactory = (BNtpServerFE)Sys.getRegistry().getAgents(vector.getElementType())
                                    .filter(AgentFilter.is(BNtpServerFE.TYPE))
                                    .getDefault().getInstance(); 
    }
    return feFactory;
  }
  
////////////////////////////////////////////////////////////////
// Custom methods
  public void addElement(BNtpServer value) 
  {                                    
    // The factory serves only as a prototype, and each row gets a fresh instance of its type.
    BNtpServerFE editor = (BNtpServerFE)getFeFactory().getType().getInstance();
    if (header!=null)
    {
      // Each row is handed the shared header widget.
      editor.useHeader(header);
    }
    if (value != null)
    {               
      editor.loadValue(value);
    }         
    // The 0 is the slot flags, so new rows go at the end, after the header.
    contentPane.add(null, editor, 0);
    editor.setReadonly(isReadonly());
    // Relayout and the preferred-size recompute make the new row visible immediately.
    getContent().relayout();
    getContent().computePreferredSize();          
    // Row focus changes drive Delete and arrow enablement, and edits inside a row mark this whole
    // editor modified.
    linkTo(null, editor, BWbFieldEditor.focusEvent, handleFocusChange);
    linkTo(null, editor, BWbFieldEditor.pluginModified, setModified);
    // Every added row marks the editor modified, including rows added while loading.
    setModified();    
  }
     
  

  // Row editor prototype; null until set by the constructor, a facet or getFeFactory.
  private BNtpServerFE feFactory = null;
  private BNtpServerVector vector = null;
  private BWidget header = null;
  private BGridPane contentPane;
  // The row that currently has focus; null disables Delete and both arrows.
  private BWbFieldEditor focusedEditor = null;
  private Command addCommand;
  private Command deleteCommand;
  private Command upCommand;
  private Command downCommand;
  // Becomes true once doSetReadonly has run and stops doLoadValue from reading the slot flags
  // again.
  boolean readonlyInitialized = false;  



// Focus events are ignored in read-only mode, so command states stay as doSetReadonly left them. A
// focus loss clears focusedEditor only if it belongs to the tracked row, so a late loss from an
// earlier row cannot wipe a newer gain.
public void doHandleFocusChange(BFocusEvent evt)
{   
  try 
  {
    if (isReadonly())
    {
      return;  
    }
        
    if (evt.getId() == BFocusEvent.FOCUS_LOST)
    {
      if (focusedEditor == evt.getWidget())
      {
        focusedEditor = null;
      }
    } 
    else if (evt.getId() == BFocusEvent.FOCUS_GAINED)
    {
      focusedEditor = (BWbFieldEditor)evt.getWidget();
    }      
    setArrowCommandEnabledStates();
    deleteCommand.setEnabled(focusedEditor != null);
  } 
  catch (Exception e)
  {
    e.printStackTrace();
  }
}

public void doSetEnabledStates()
{
  addCommand.setEnabled(!isReadonly());  
}

  
  // Returns the properties from the first non-frozen one to the end. For example, [f1, f2, d1, d2]
  // with f1 and f2 frozen gives [d1, d2], and an all-frozen list gives an empty array.
  public static Property[] getDynamicPropertiesArray(BObject obj, boolean autoLoad) 
  {
    if (autoLoad) 
    {
      obj.asComplex().loadSlots();
    }
    Property[] allProps = obj.asComplex().getPropertiesArray();
    for(int i=0; i<allProps.length; i++)
    {
      if(!allProps[i].isFrozen())
      {        
        Property[] result = new Property[allProps.length - i];
        System.arraycopy(allProps, i, result, 0, result.length);
        return result;
      }
    }
    // if we get to here, then all props are frozen. Return an empty array.
    return new Property[0];
  }  
  
  private class AddCommand extends Command
  {
    public AddCommand()
    {
      super(BNtpServerVectorFE.this, "", BImage.make(BIcon.std("add.png")),  null, "");
      setEnabled(false);
    }

    public CommandArtifact doInvoke()
    {  
      // The new row starts from a fresh instance of the vector's element type, so it carries that
      // type's defaults.
      addElement((BNtpServer)vector.getElementType().getInstance());
      setArrowCommandEnabledStates();
      return null;
    }
  }

  private class DeleteCommand extends Command
  {
    public DeleteCommand()
    {
      super(BNtpServerVectorFE.this, "", BImage.make(BIcon.std("delete.png")),  null, "");
      setEnabled(false);
    }

    public CommandArtifact doInvoke()
    {
      try
      {
        if (focusedEditor == null)
        {
          return null;
        }
        
        // Removal is by property, so this walks contentPane's editor slots to find the one holding
        // the focused row.
        SlotCursor c = contentPane.loadSlots().getProperties();        
        while( c.next( BWbFieldEditor.class ) )
        {                              
          if ( c.get() == focusedEditor )
          {                           
            contentPane.remove( c.property() );
            focusedEditor = null;
            deleteCommand.setEnabled(false);
            // Delete is reachable only when not read-only, so re-enabling Add here agrees with
            // doSetReadonly.
            addCommand.setEnabled(true);
            setModified();
            setArrowCommandEnabledStates();
            relayout();            
            return null;
          }
        }       
      }
      catch( Throwable t )
      {
        CommandUtil.error( this, t );
      }

      return null;
    }
  }
  
  
  

  // The child count includes the header. With a header and one row, length is 2, so the checks
  // run, but that row is both first and last and both arrows end disabled. With one child or no
  // focus, both are off.
  private void setArrowCommandEnabledStates()
  {
    BWidget[] children = contentPane.getChildWidgets();
    if ((children.length>1) && (focusedEditor!=null))
    {
      int firstChild = header==null?0:1;
      upCommand.setEnabled(children[firstChild] != focusedEditor);
      downCommand.setEnabled(children[children.length-1] != focusedEditor);
    }
    else
    {
      upCommand.setEnabled(false);
      downCommand.setEnabled(false);
    }
  }  
  
  
  private class UpCommand extends Command
  {
    public UpCommand()
    {
      super(BNtpServerVectorFE.this, "", BImage.make(BIcon.std("arrowUp.png")),  null, "");
      setEnabled(false);
    }

    public CommandArtifact doInvoke()
    {
      try
      {
        // The header takes the first dynamic slot, and Up is disabled for the first row. That
        // keeps i-1 in range and means a row is never swapped above the header.
        Property[] props = getDynamicPropertiesArray(contentPane, true/*autoLoad*/);
        
        for(int i=0; i<props.length; i++)
        {
          if(focusedEditor == contentPane.get(props[i]))
          {
            Property temp = props[i];
            props[i] = props[i-1];
            props[i-1] = temp;
            contentPane.reorder(props);
            setModified();
            setArrowCommandEnabledStates();
            return null;
          }
        }
      }
      catch( Throwable t )
      {
        CommandUtil.error( this, t );
      }
      
      return null;
    }
  }  

  private class DownCommand extends Command
  {
    public DownCommand()
    {
      super(BNtpServerVectorFE.this, "", BImage.make(BIcon.std("arrowDown.png")),  null, "");
      setEnabled(false);
    }

    public CommandArtifact doInvoke()
    {
      try
      {
        // Down is disabled for the last row, which keeps i+1 within the array.
        Property[] props = getDynamicPropertiesArray(contentPane, true/*autoLoad*/);
        
        for(int i=0; i<props.length; i++)
        {
          if(focusedEditor == contentPane.get(props[i]))
          {
            Property temp = props[i];
            props[i] = props[i+1];
            props[i+1] = temp;
            contentPane.reorder(props);
            setModified();
            setArrowCommandEnabledStates();
            return null;
          }
        }
      }
      catch( Throwable t )
      {
        CommandUtil.error( this, t );
      }
      
      return null;
    }
  }  }
