/*
 * Shows the frame records that a box analyzer component publishes in a workbench table, one row
 * per record, with a row icon and background chosen by record type. handleComponentEvent picks out
 * the analyzer's newFrame firings and hands each record to the UI thread, which appends it, trims
 * the list to the analyzer's view log limit and refreshes the table. A pause toggle drops incoming
 * frames, a clear command empties the list, and double-clicking a row opens a dialog with that
 * record's full property values. The model, renderer, controller and writeExport all read the
 * shared records array.
 */
package com.tridium.box.analyzer.ui;

import com.tridium.box.BBoxRecordType;
import com.tridium.box.analyzer.BBoxAnalyzer;
import com.tridium.box.analyzer.BBoxFrameRecord;
import com.tridium.ui.UiEnv;

import java.io.PrintWriter;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BImage;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BAccelerator;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BToggleButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableCellRenderer;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.util.BTitlePane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.view.BWbComponentView;

public final class BBoxAnalyzerView extends BWbComponentView
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType( BBoxAnalyzerView.class );

  ///////////////////////////////////////////////////////////////////
  // Constructors
  /////////////////////////////////////////////////////////////////// 
  
  public BBoxAnalyzerView()
  { 
    // Field initializers run before this body, so table, model and renderer already exist here.
    table.setCellRenderer( renderer );
    table.setMultipleSelection( false );
    table.setController( new Controller() );
    
    BEdgePane pane = new BEdgePane();
    pane.setCenter( BTitlePane.makePane( lex.getText( "box.analyzer.view.title" ), table ) );
    
    BGridPane actionPane = new BGridPane( 3 );
    actionPane.setColumnGap( 10.0 );
    actionPane.add( null, new BToggleButton( new PauseCmd( this ) ) );
    actionPane.add( null, new BButton( new ClearCmd( this ) ) );
    
    pane.setBottom( new BBorderPane( actionPane, 5, 5, 5, 5 ) );
    setContent( pane );
  }
  
  ///////////////////////////////////////////////////////////////////
  // BWidget
  ///////////////////////////////////////////////////////////////////  

  protected void doLoadValue( BObject value, Context cx ) throws Exception
  {
    // Loading a value resumes capture by clearing the pause flag; records already in the list are
    // kept.
    pause = false;
  }  
  
  ///////////////////////////////////////////////////////////////////
  // Page Events
  /////////////////////////////////////////////////////////////////// 
  
  public void handleComponentEvent( BComponentEvent event )
  {
    // event id 5 is the firing of the analyzer's newFrame slot
    if( event.getSourceComponent() == getAnalyzer() && 
      event.getId( ) == 5 &&
      event.getSlot( ) == BBoxAnalyzer.newFrame )
    {
      // Frames that arrive while paused are discarded, not buffered, so they never show up after
      // resuming.
      if( pause ) 
        return;
      
      final BBoxFrameRecord record = (BBoxFrameRecord)event.getValue();
      if( record == null ) 
        return;
      
      // The event handler only captures the record; the list change and table refresh happen later
      // on the UI thread.
      UiEnv.get().invokeLater( new Runnable()
      {
        public void run()
        {
          // After the append, the oldest entries at index 0 are dropped until the size fits the
          // limit; e.g. with 100 rows and the limit lowered to 50, the next frame makes 101 rows
          // and 51 are removed.
          records.add( record );
          while( records.size() > getAnalyzer().getViewLogLimit() ) records.remove( 0 );
          updateTable();
        }
      } );
    }
  }
  
  ///////////////////////////////////////////////////////////////////
  // Controller
  ///////////////////////////////////////////////////////////////////
  
  private class Controller extends TableController
  {
    /**
     * The row index is used directly as an index into records, so table rows must stay in list
     * order.
     */
    protected void cellDoubleClicked( BMouseEvent event, int row, int column )
    {
      BGridPane pane = new BGridPane( 2 );

      BBoxFrameRecord rec = (BBoxFrameRecord)records.get( row );
      Property[] props = rec.getFrozenPropertiesArray();
      
      for( int i=0; i<props.length; i++ )
      {
        // Each property gives a label and value pair in the two-column grid, using the untruncated
        // form (ui false).
        pane.add( null, new BLabel( props[i].getDefaultDisplayName( null ) + ": " ,BHalign.left ) );
        pane.add( null, new BLabel( getValFromProp( rec, props[i], false ).toString() ,BHalign.left ) );
      }

      BConstrainedPane constPane = new BConstrainedPane( new BScrollPane( pane ) ); 
      constPane.setMinSize( 550.0, 600.0 );
      BDialog.open( BBoxAnalyzerView.this, lex.getText( "box.analyzer.view.dlg.title" ), constPane, 1 );
    }
  }
  
  ///////////////////////////////////////////////////////////////////
  // Model
  ///////////////////////////////////////////////////////////////////
  
  private class Model extends TableModel
  {
    public int getColumnCount() { return props.length; }
    
    public String getColumnName( int col ) 
    { 
      return props[col].getDefaultDisplayName( null );
    }
    
    public int getRowCount() { return records.size(); }
    
    public Object getValueAt( int row, int col ) 
    {
      // Cells use the ui form of the value, and strings over maxCellStrSize are cut; e.g. a
      // 250-character string becomes its first 199 characters plus "...", 202 characters in all.
      BValue val = getValFromProp( records.get( row ), props[col], true );
      
      if( val instanceof BString )
      {
        BString valStr = (BString)val;
        if( valStr.getString().length() > maxCellStrSize )
          return BString.make( valStr.getString().substring( 0, maxCellStrSize - 1 ) + "..." );
      }
      return val;
    }
    
    public BImage getRowIcon( int row ) 
    { 
      BBoxRecordType recordType = records.get( row ).getRecordType();

      // Error and status records both get the blank icon, so only the background tells them apart.
      if( recordType == BBoxRecordType.request )       return requestIcon;
      else if( recordType == BBoxRecordType.response ) return responseIcon;
      else                                             return blankIcon;
    }
    
    private BBoxFrameRecord dummyEvent = new BBoxFrameRecord();
    /**
     * Columns come from a blank record built once with the model, so the column set stays fixed
     * for every row.
     */
    private Property[] props = dummyEvent.getFrozenPropertiesArray();  // frozen to be consistent

  }
  
  ///////////////////////////////////////////////////////////////////
  // Rendering
  /////////////////////////////////////////////////////////////////// 
  
  private class Renderer extends TableCellRenderer
  {
    
    public BBrush getBackground( Cell cell )
    {
      BBoxRecordType recordType = records.get( cell.row ).getRecordType();
      
      // Requests get a pink background, responses a pale green one, errors tomato, and every other
      // type light yellow.
      if( recordType == BBoxRecordType.request )       return requestBrush;
      else if( recordType == BBoxRecordType.response ) return responseBrush;
      else if( recordType == BBoxRecordType.error ) return errorBrush;
      else return statusBrush;

    }
  }
  
  ///////////////////////////////////////////////////////////////////
  // Commands
  /////////////////////////////////////////////////////////////////// 
  
  private class PauseCmd extends ToggleCommand
  {
    private PauseCmd( BWidget owner )
    {
      super( owner, lex.getText( "box.analyzer.view.cmd.pause.label" ),
        BImage.make( BIcon.std( "mediaPause.png" ) ), BAccelerator.DEFAULT, 
        lex.getText( "box.analyzer.view.cmd.pause.description" ) );
    }
    
    /**
     * Copies the toggle state into the volatile pause flag, which handleComponentEvent checks for
     * each frame.
     */
    public synchronized void setSelected( boolean on ) 
    { 
      super.setSelected( on );
      pause = on; 
    }
  }
  
  private class ClearCmd extends Command
  {
    private ClearCmd( BWidget owner )
    {
      super( owner, lex.getText( "box.analyzer.view.cmd.clear.label" ),
        BImage.make( BIcon.std( "delete.png" ) ), BAccelerator.DEFAULT,
        lex.getText( "box.analyzer.view.cmd.clear.description" ) );
    }
    
    public CommandArtifact doInvoke() throws Exception
    {
      // Empties the list and refreshes the table; no artifact is returned.
      records.clear();
      updateTable();
      return null;
    }
  }
  
  private void updateTable()
  {
    // The scroll to the newest row runs only when there are rows, since an empty table has no last
    // row to show.
    model.updateTable();
    if( model.getRowCount() > 0 )
      table.ensureRowIsVisible( model.getRowCount() - 1 );
    table.sizeColumnsToFit();
  }
  
  /**
   * The ui flag picks between the table's display form and the full form used by the dialog and
   * export.
   */
  private BValue getValFromProp( BBoxFrameRecord record, Property prop, boolean ui )
  {
    return record.propToString( prop, getCurrentContext(), ui );
  }
  
  /**
   * The loaded value is cast to BBoxAnalyzer; handleComponentEvent compares each event's source
   * against it.
   */
  private BBoxAnalyzer getAnalyzer() { return (BBoxAnalyzer)getCurrentValue(); }
  
  /**
   * Export the data in this view to the given print writer.  This data includes all of the event 
   * data and their associated values, untruncated.  Multi-line values are written with
   * continuation lines indented.  An additional empty line is added to separate the events.
   * 
   * @param writer the print writer to receive the export data.
   */
  public void writeExport( PrintWriter writer )
  {
    // Export works on an array taken from a copy of the list, so the loop runs over a fixed set of
    // records.
    BBoxFrameRecord[] recs = records.copy().trim();
    if( recs.length == 0 )
      return;
    
    // Property names come from the first record and are applied to every record.
    Property[] props = recs[0].getFrozenPropertiesArray();
    for( int i=0; i<recs.length; i++ )
    {
      for( int x=0; x<props.length; x++ )
      {
        writer.print( props[x].getDefaultDisplayName( null ) );
        writer.print( ": " );
        
        String valStr = getValFromProp( recs[i], props[x], false ).toString();
        // A multi-line value is split on newlines; e.g. "a\nb" prints "Name: a" and then "      b"
        // on the next line.
        String[] vals = TextUtil.splitAndTrim( valStr, '\n' );
        for( int j=0; j<vals.length; j++ )
        {
          if( j>0 ) 
            writer.print( "      " );
          
          writer.println( vals[j] );
        }
      }
      writer.println();
    }
  }

  ///////////////////////////////////////////////////////////////////
  // Fields  
  /////////////////////////////////////////////////////////////////// 
  
  private Array<BBoxFrameRecord> records = new Array<>( BBoxFrameRecord.class );
  private TableModel model = new Model();
  private BTable table = new BTable( model );
  private Renderer renderer = new Renderer();
  /**
   * Volatile because the pause command writes it and the component event handler reads it.
   */
  private volatile boolean pause = false;
  
  private static final Lexicon lex = Lexicon.make( BBoxAnalyzerView.class );
  
  private static final BImage requestIcon  = BImage.make( BIcon.std( "arrowRight.png" ) ); 
  private static final BImage responseIcon = BImage.make( BIcon.std( "arrowLeft.png" ) ); 
  private static final BImage blankIcon    = BImage.make( BIcon.std( "blank.png" ) ); 
  
  /**
   * The two custom tints and the two standard colors keep the four record types visually distinct.
   */
  private static final BBrush requestBrush = BColor.make( 255, 220, 220 ).toBrush();
  private static final BBrush responseBrush = BColor.make( 230, 255, 230 ).toBrush();
  private static final BBrush statusBrush = BColor.lightYellow.toBrush();
  private static final BBrush errorBrush = BColor.tomato.toBrush();

  /**
   * Cell text longer than this is cut in the table only; the dialog and export show the full text.
   */
  private static final int maxCellStrSize = 200;
}
