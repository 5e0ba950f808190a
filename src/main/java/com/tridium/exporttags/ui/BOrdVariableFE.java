/*
 * A field editor for ords that may hold $( ) variables. It shows the ord as text, and a custom
 * parser and renderer colour variable segments apart from plain text. The hyperlink button shows
 * only when the load context carries a showLink facet equal to BBoolean.TRUE. doLoadValue stores
 * the context, and the Hyperlink command later reads its ordVariables facet to substitute
 * variables before navigating. Saving returns the typed text as an ord with variables left
 * unresolved.
 */
package com.tridium.exporttags.ui;

import com.tridium.exporttags.util.OrdVariableProcessor;

import javax.baja.gx.BBrush;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BTextField;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.CommandEvent;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.text.BTextEditorOptions;
import javax.baja.ui.text.Segment;
import javax.baja.ui.text.TextParser;
import javax.baja.ui.text.TextRenderer;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * Field editor for ords that may contain $(...) variables, with an
 * optional hyperlink button.
 */
public final class BOrdVariableFE
  extends BWbFieldEditor
{
///////////////////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////////////////

  /** @ignore **/
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOrdVariableFE.class);      

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////
       
  public BOrdVariableFE()
  {
    // The parser splits the text into segments, and the renderer picks each segment's colour.
    field.setRenderer(new Renderer());
    field.setParser(new Parser());

    // Two columns, and column 0 stretches, so the text field takes any extra width while the
    // button keeps its own size.
    BGridPane pane = new BGridPane(2);
    pane.setStretchColumn(0);
    pane.add(null, field);
    linkButton.setButtonStyle(BButtonStyle.toolBar);
    pane.add(null, linkButton);
    // Hidden until doLoadValue finds the showLink facet.
    linkButton.setVisible(false);
    
    // Every text edit marks the editor as modified.
    linkTo(field, BTextField.textModified, setModified);
    
    setContent(pane);
  } 
  
////////////////////////////////////////////////////////////////
// BWbFieldEditor
////////////////////////////////////////////////////////////////

  protected void doSetReadonly(boolean b) { field.setEditable(!b); }

  protected void doLoadValue(BObject bobj, Context cx)
    throws Exception
  {
    field.setText(bobj.toString());
    
    // This is an identity comparison, so the facet must be exactly BBoolean.TRUE.
    if (cx != null && cx.getFacet("showLink") == BBoolean.TRUE)
    {
      linkButton.setVisible(true);
    }
    
    // Keeps the context for Hyperlink. Until a value is loaded, cx is null and no variable
    // substitution happens.
    this.cx = cx;
  }
  
  protected BObject doSaveValue(BObject bobj, Context cx)
    throws javax.baja.workbench.CannotSaveException, Exception
  {
    // Saves the text verbatim, so $( ) variables are stored unresolved; they are substituted only
    // when following the link.
    return BOrd.make(field.getText()); 
  }
  
////////////////////////////////////////////////////////////////
// Hyperlink
////////////////////////////////////////////////////////////////

  private class Hyperlink extends Command
  {
    private Hyperlink()
    {
      super(BOrdVariableFE.this, BOrdVariableFE.this.getType().getModule(), "commands.hyperlink");
    }

    public CommandArtifact doInvoke(CommandEvent event) throws Exception
    {
      String[] vars;
      BOrd ord = BOrd.make(field.getText());
      
      if (cx != null)
      {
        BString s = (BString) cx.getFacet("ordVariables");
        
        // The ordVariables facet is a ';'-separated list that alternates names and values. It is
        // applied only when the list is non-empty and has an even count, so a list with an odd
        // count is ignored entirely. For example, "a;x;b;y" gives keys [a,b] and values [x,y].
        if (s != null && (vars = TextUtil.splitAndTrim(s.toString(), ';')).length > 0 && vars.length%2 == 0)
        {
          OrdVariableProcessor ordVP;
          String[] keys = new String[vars.length/2];
          String[] values = new String[keys.length];
          
          int valueCount = 0;
          
          for(int i = 0; i < vars.length; i++)
          {
            // An even index stores a key in the current pair slot. An odd index stores its value
            // and then advances the slot.
            if (i == 0 || i%2 == 0)
            {
              keys[valueCount] = vars[i];
            }
            else
            {
              values[valueCount++] = vars[i];
            }
          }
          
          ordVP = new OrdVariableProcessor(new OrdVariableProcessor.Replace(keys, values));
          
          ord = ordVP.process(ord);
        }
      }
      
      // An ord ending in .bog, in any letter case, gets "|bog:|slot:/" appended so that the link
      // targets the root slot inside the file.
      if (ord.toString().toLowerCase().endsWith(".bog"))
        ord = BOrd.make(ord.toString() + "|bog:|slot:/");
        
      BOrdVariableFE.this.getWbShell().hyperlink(ord);
      
      return null;
    }
  }


////////////////////////////////////////////////////////////////
// Renderer
////////////////////////////////////////////////////////////////

  /** Custom Renderer used for rendering ord's. */
  private static class Renderer extends TextRenderer
  {
    public BBrush getForeground(Segment s)
    {
      // The colour is looked up per segment from the text editor options' colour coding.
      BTextEditorOptions opts = BTextEditorOptions.make();
      return opts.getColorCoding().getColor(s).toBrush();
    }
  }

  /** Custom Parser used for parsing ord's. */
  private static class Parser extends TextParser
  {
    /**
     * Whitespace is taken first. A $ whose next char is ( or -1 starts a variable segment that
     * runs through the closing ), or to the end of the text. Anything else is plain text up to the
     * next such $ or the end. For example, "slot:/$(site)/a" yields the plain segment "slot:/",
     * the variable segment "$(site)", and the plain segment "/a".
     */
    protected Segment nextSegment()
    {
      Segment s;
                         
      // check for whitespace
      s = parseWhitespace();
      if (s != null)  return s;
          
      // check for $( variable, up to and including the closing )
      if (current == '$' && (next == '(' || next == -1))
        for(;;)
          if (!advance()) return newSegment(6);
          else if (current == ')') { advance(); return newSegment(6); }
      
      // plain text up to the next variable
      for(;;)
        if (!advance()) return newSegment(0);
        else if (current == '$' && (next == '(' || next == -1)) return newSegment(0);
    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  private BTextField field = new BTextField("", 60);
  private BButton linkButton = new BButton(new Hyperlink());
  private Context cx;
  
}
