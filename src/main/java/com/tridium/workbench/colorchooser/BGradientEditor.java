/*
 * Dialog content for editing a linear or radial gradient brush. The constructor builds the layout,
 * fills the text fields from the starting gradient, and links every text field and the stop editor
 * to the updateSwatch action. Each edit therefore runs doUpdateSwatch, which rebuilds the brush
 * from the current fields and stops and pushes it into the preview swatch. Two toggle commands act
 * as a radio pair that chooses linear or radial; the selected one enables its own fields and
 * disables the others. openInDialog shows the editor and returns the preview's brush.
 */
package com.tridium.workbench.colorchooser;

import javax.baja.gx.BBrush;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.gx.Point;
import javax.baja.sys.Action;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.BToggleButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;

/**
 * BGradientEditor is used to edit gradients.
 */
public class BGradientEditor extends BEdgePane
{
  
///////////////////////////////////////////////////////////////////////////
// Access
///////////////////////////////////////////////////////////////////////////

  public static final Action updateSwatch = newAction(0, null);
  public void updateSwatch() { invoke(updateSwatch, null, null); }  

///////////////////////////////////////////////////////////////////////////
// 
///////////////////////////////////////////////////////////////////////////
  
  //region Type
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BGradientEditor.class);
  
  //endregion Type

  public static BBrush openInDialog(BWidget owner, BBrush brush)
  {
    BGradientEditor editor = new BGradientEditor(brush);  
    // The preview brush is returned only when BDialog.open gives 1; any other result yields null,
    // so callers must expect null.
    if(1 == BDialog.open(owner, getText("gradientEditor"), new BBorderPane(editor), 3))
    {
      return editor.swatch.getBrush();
    }
    return null;
  }

  public BGradientEditor() { this(BBrush.NULL); }
  public BGradientEditor(BBrush b)
  {   
    // A null brush falls back to defaultBrush. Any other brush must hold a gradient paint, because
    // the next line casts it without a check.
    brush = b.isNull()? defaultBrush : b;

    BBrush.Gradient paint = (BBrush.Gradient)brush.getPaint();

    BToggleButton bLin = new BToggleButton(linCommand = new LinearCommand(this));
    BToggleButton bRad = new BToggleButton(radCommand = new RadialCommand(this));    
    bLin.setPadding(BInsets.make(5,5,5,5));
    bRad.setPadding(BInsets.make(5,5,5,5));   
    
    BGridPane styles = new BGridPane(2);
    // A gap of -1 makes the two toggle buttons overlap by one pixel.
    styles.setColumnGap(-1);
    styles.add(null, bLin);
    styles.add(null, bRad);
    
    BGridPane pos1 = new BGridPane(3);
    pos1.add(null, new BLabel(getText("centerX")));
    // The defaults of 50 and 0 stay only in the fields for the gradient kind not being edited,
    // since the branch at the end of the constructor overwrites the others.
    pos1.add(null, centerX = new BTextField("50", 6));
    pos1.add(null, new BLabel("%"));
    pos1.add(null, new BLabel(getText("centerY")));
    pos1.add(null, centerY = new BTextField("50", 6));
    pos1.add(null, new BLabel("%"));
    pos1.add(null, new BLabel(getText("radius")));
    pos1.add(null, radius = new BTextField("50", 6));
    pos1.add(null, new BLabel("%"));

    BGridPane pos2 = new BGridPane(3);
    pos2.add(null, new BLabel(getText("focalX")));
    pos2.add(null, focalX = new BTextField("50", 6));
    pos2.add(null, new BLabel("%"));
    pos2.add(null, new BLabel(getText("focalY")));
    pos2.add(null, focalY = new BTextField("50", 6));
    pos2.add(null, new BLabel("%"));
    pos2.add(null, new BLabel(getText("angle")));
    pos2.add(null, angle = new BTextField("0", 6));
        
    BGridPane pos = new BGridPane(2);
    pos.setColumnGap(500/25);
    pos.add(null, pos1);
    pos.add(null, pos2);

    swatch = new BBrushSwatch(brush);
    swatch.setPreferredSize(80, 80);

    BGridPane top = new BGridPane(3);
    top.setRowAlign(BValign.top);
    top.setColumnGap(500/25);
    top.add(null, swatch);
    top.add(null, pos);
    top.add(null, styles);
    
    BGridPane content = new BGridPane(1);
    content.setColumnAlign(BHalign.fill);
    content.setStretchColumn(0);
    content.setRowGap(500/25);
    content.add(null, top);
    content.add(null, stopEditor = new BStopEditor(paint.getStops()));
    setCenter(content);

    // Each text change and each stop edit triggers updateSwatch, which redraws the preview.
    linkTo(centerX, BTextField.textModified, updateSwatch);
    linkTo(centerY, BTextField.textModified, updateSwatch);
    linkTo(focalX, BTextField.textModified, updateSwatch);
    linkTo(focalY, BTextField.textModified, updateSwatch);
    linkTo(radius, BTextField.textModified, updateSwatch);
    linkTo(angle, BTextField.textModified, updateSwatch);
    linkTo(stopEditor, BStopEditor.setModified, updateSwatch);

    // The selection flags are set to match the gradient kind and both commands are run, the
    // matching one last. Its doInvoke therefore runs last and settles which fields are enabled and
    // what the first preview shows.
    if (paint instanceof BBrush.LinearGradient)
    {
      angle.setText(Double.toString(((BBrush.LinearGradient)paint).getAngle()));
      radCommand.setSelected(false);
      linCommand.setSelected(true); 
      radCommand.invoke();             
      linCommand.invoke();             
    }
    else
    {  
      BBrush.RadialGradient r = (BBrush.RadialGradient)paint;  
      centerX.setText(Double.toString(r.getCenter().x));
      centerY.setText(Double.toString(r.getCenter().y));
      focalX.setText(Double.toString(r.getFocal().x));
      focalY.setText(Double.toString(r.getFocal().y));
      radius.setText(Double.toString(r.getRadius()));
      radCommand.setSelected(true);
      linCommand.setSelected(false);      
      linCommand.invoke();   
      radCommand.invoke();   
    }
  }
  
  /**
   * Rounds to two decimals: 3.14159 becomes 314.159, rounds to 314, and comes back as 3.14.
   */
  public static double round(double v)  
  { 
    v *= 100;
    long tmp = Math.round(v);  
    return ((double)tmp) / 100;  
  }    

  public static double stringToDouble(String s)
  {  
    double v = 0.0;
    // Any parse failure, including null or empty text, yields 0.0, so a half-typed field previews
    // as 0 instead of throwing.
    try { v = Double.parseDouble(s); } catch(Exception e) {}
    return v;
  }
    
  public void doUpdateSwatch()
  {
    // The linear toggle's state decides which fields are read; the fields of the other kind are
    // ignored.
    if (linCommand.isSelected())
    {
      double ang = stringToDouble(angle.getText());
      brush = BBrush.makeLinearGradient(stopEditor.getStops(), 1, ang);
    }
    else
    {  
      double cx = stringToDouble(centerX.getText());
      double cy = stringToDouble(centerY.getText());
      double fx = stringToDouble(focalX.getText());
      double fy = stringToDouble(focalY.getText());
      double r = stringToDouble(radius.getText());
      brush = BBrush.makeRadialGradient(stopEditor.getStops(), 1, new Point(cx,cy), r, new Point(fx,fy));
    }  
      
    // The brush is kept both in this editor and in the swatch, and openInDialog reads it from the
    // swatch.
    swatch.setBrush(brush); 
    swatch.repaint();   
  }
      
  class LinearCommand extends ToggleCommand
  {
    LinearCommand(BWidget owner) { super(owner, null); }
    @Override public BImage getIcon() { return linIcon; }  
    @Override public CommandArtifact doInvoke() 
    { 
      // radio button like behavior (can't toggle both buttons off)
      if (!isSelected() && !radCommand.isSelected())
      {
        setSelected(true);
        return null;
      }
      
      if (isSelected())
      {
        // turn off user input
        centerX.setEnabled(false);
        centerY.setEnabled(false);
        focalX.setEnabled(false);
        focalY.setEnabled(false);
        radius.setEnabled(false);

        angle.setEnabled(true);
        angle.requestFocus();   // can't request focus if disabled

        // Clearing the other toggle keeps exactly one selected, and the swatch is then redrawn as
        // a linear gradient.
        radCommand.setSelected(false);
        updateSwatch();  
      }  
      
      return null; 
    }
  }
  
  class RadialCommand extends ToggleCommand
  {
    RadialCommand(BWidget owner) { super(owner, null); }
    @Override public BImage getIcon() { return radIcon; }    
    @Override public CommandArtifact doInvoke() 
    { 
      // radio button like behavior (can't toggle both buttons off)
      if (!isSelected() && !linCommand.isSelected())
      {
        setSelected(true);
        return null;
      }
  
      if (isSelected())
      {
        centerX.setEnabled(true);
        centerY.setEnabled(true);
        focalX.setEnabled(true);
        focalY.setEnabled(true);
        radius.setEnabled(true);

        angle.setEnabled(false);
        centerX.requestFocus();

        // The linear toggle is cleared and the swatch is redrawn as a radial gradient, mirroring
        // the linear branch.
        linCommand.setSelected(false);
        updateSwatch();  
      }  

      return null;  
    }
  }

  class NewCommand extends Command
  {
    NewCommand(BWidget owner) { super(owner, getText("new")); }
    @Override public BImage getIcon() { return newIcon; }
    @Override public CommandArtifact doInvoke() { return null; }  
  }

  class DuplicateCommand extends Command
  {
    DuplicateCommand(BWidget owner) { super(owner, getText("duplicate")); }
    @Override public BImage getIcon() { return dupIcon; }
    @Override public CommandArtifact doInvoke() { return null; }  
  }

  class SaveCommand extends Command
  {
    SaveCommand(BWidget owner) { super(owner, getText("save")); }
    @Override public BImage getIcon() { return saveIcon; }
    @Override public CommandArtifact doInvoke() { return null; }  
  }

  class SaveAsCommand extends Command
  {
    SaveAsCommand(BWidget owner) { super(owner, getText("saveAs")); }
    @Override public BImage getIcon() { return saveAsIcon; }
    @Override public CommandArtifact doInvoke() { return null; }  
  }

  class RemoveCommand extends Command
  {
    RemoveCommand(BWidget owner) { super(owner, getText("remove")); }
    @Override public BImage getIcon() { return removeIcon; }
    @Override public CommandArtifact doInvoke() { return null; }  
  }
  
  private static BImage newIcon = BImage.make("module://icons/x16/new.png");
  private static BImage dupIcon = BImage.make("module://icons/x16/duplicate.png");
  private static BImage saveIcon = BImage.make("module://icons/x16/save.png");
  private static BImage saveAsIcon = BImage.make("module://icons/x16/saveAs.png");
  private static BImage removeIcon = BImage.make("module://icons/x16/delete.png");
  private static BImage linIcon = BImage.make("module://wbutil/com/tridium/workbench/colorchooser/icons/linear.png");
  private static BImage radIcon = BImage.make("module://wbutil/com/tridium/workbench/colorchooser/icons/radial.png");
  
  private static Lexicon lexicon = Lexicon.make("wbutil");
  
  private static String getText(String attr)
  {
    // Keys are prefixed, so getText("radius") looks up gradientEditor.radius in the wbutil
    // lexicon.
    return lexicon.getText("gradientEditor." + attr);  
  }
  
  /**
   * Used only when the constructor is given a null brush.
   */
  private static BBrush defaultBrush = BBrush.make("linearGradient(stop(0% #ff0000) stop(100% #000080))");    
  
  /**
   * Holds the latest brush built by doUpdateSwatch, or the starting brush before the first update.
   */
  private BBrush brush;
  private BStopEditor stopEditor;
  private BBrushSwatch swatch;
  private LinearCommand linCommand;
  private RadialCommand radCommand;
  /**
   * The radial fields are labelled as percentages and angle holds the linear angle; all of them
   * are parsed with stringToDouble.
   */
  private BTextField centerX, centerY, focalX, focalY, radius, angle;

} // class BGradientEditor
