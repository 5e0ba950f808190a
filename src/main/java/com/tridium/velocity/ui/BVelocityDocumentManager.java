/*
 * Lists the BVelocityDoc components under a servlet in a Workbench manager table with name, type,
 * MIME type, template file and profile columns. The Controller adds two commands to the inherited
 * ones. One edits the servlet name through an OK/cancel dialog. The other opens the first selected
 * document's template in the text file editor. A double-click on a document row opens that
 * document's velocity context component, and updateCommands keeps the template command enabled
 * only while a row is selected.
 */
package com.tridium.velocity.ui;

import com.tridium.velocity.BVelocityDoc;
import com.tridium.velocity.BVelocityServlet;

import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.HyperlinkInfo;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.BMgrTable;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * VelocityDocumentManager manages BVelocityDocuments.
 */
public final class BVelocityDocumentManager 
    extends BAbstractManager
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.velocity.ui.BVelocityDocumentManager(2963889869)1.0$ @*/
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  /**
   * Return the type for this instance.
   */
  public Type getType() { return TYPE; }
  /**
   * This static initializer will trigger the Type's resolution by the Sys environment.
   */
  public static final Type TYPE = Sys.loadType(BVelocityDocumentManager.class);
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Make the table model.
   */ 
  protected MgrModel makeModel()
  {
    return new Model();
  }

  /**
   * Make the table controller.
   */ 
  protected MgrController makeController()
  {
    return new Controller();
  }

////////////////////////////////////////////////////////////////
// Model
////////////////////////////////////////////////////////////////
  
  private class Model
    extends MgrModel
  {
    private Model()
    {
      super(BVelocityDocumentManager.this);
    }

    protected String makeTableTitle()
    {
      return TYPE.getDisplayName(null);
    }
    
    /**
     * Make the columns.
     */ 
    protected MgrColumn[] makeColumns()
    {
      return cols;
    }

    /**
     * Get the types included in this table.
     */ 
    public Type[] getIncludeTypes()
    {
      return new Type[] { BVelocityDoc.TYPE };
    }
    
    public MgrTypeInfo[] getNewTypes()
    {
      return MgrTypeInfo.makeArray(BVelocityDoc.TYPE);
    }
  }

////////////////////////////////////////////////////////////////
// Controller
////////////////////////////////////////////////////////////////
  
  private class Controller
    extends MgrController
  {
    private Controller()
    {
      super(BVelocityDocumentManager.this);
      // Each custom command is built once per controller, and both get the same flag value before
      // makeCommands places them in the command list.
      servletNameCmd  = new ServletNameCmd();
      servletNameCmd.setFlags(7);
      editTemplateCmd  = new EditTemplateCmd();
      editTemplateCmd.setFlags(7);
    }
    
    /**
     * Hyperlink to the velocity context property.
     */ 
    public void cellDoubleClicked(BMgrTable table, BMouseEvent event, int row, int col)
    {
      BComponent fileComp = (BComponent)table.getComponentAt(row);
      BWbShell shell = getWbShell();
      if (fileComp != null && shell != null)
      {
        if (fileComp instanceof BVelocityDoc)
        {
          BVelocityDoc doc = (BVelocityDoc)fileComp;
          // The nav ord comes from the document's velocity context, so the double-click opens that
          // context component rather than the document itself.
          shell.hyperlink(new HyperlinkInfo(doc.getVelocityContext().getNavOrd(), event));
        }
      }
    }

    /**
     * Add the servlet name and edit template commands to the list.
     */ 
    protected IMgrCommand[] makeCommands()
    {
      // The two custom commands are appended after the inherited ones, servlet name first.
      return append(super.makeCommands(), 
                    new IMgrCommand[] { servletNameCmd, editTemplateCmd });
    }
    
    public void updateCommands()
    {
      // The template command is enabled only when at least one component is selected, because
      // EditTemplateCmd reads element 0 of the selection. The servlet-name command is not toggled
      // here.
      editTemplateCmd.setEnabled(BVelocityDocumentManager.this.getController().getSelectedComponents().length>0);
      super.updateCommands();      
    }
    
    //////////////////////////////////////////////////////////////////////
    // Commands
    //////////////////////////////////////////////////////////////////////

    private ServletNameCmd servletNameCmd;
    private EditTemplateCmd editTemplateCmd;
  }

  private class ServletNameCmd
    extends MgrController.MgrCommand
  {
    public ServletNameCmd()
    {
      // Labels for this command are looked up in lex under the "commands.servletName" key.
      super(BVelocityDocumentManager.this, lex, "commands.servletName");
    }

    public CommandArtifact doInvoke()
      throws Exception
    {
      // this is the servlet whose name is being edited
      BVelocityServlet servlet = (BVelocityServlet)BVelocityDocumentManager.this.getCurrentValue();

      // open up an edit dialog (OK/cancel buttons) to edit the servlet name
      BWbFieldEditor editor = BWbFieldEditor.makeFor(BString.DEFAULT);
      // The editor starts out holding the servlet's current name, wrapped as a BString. The cast
      // above requires the manager's current value to be a BVelocityServlet.
      editor.loadValue(BString.make(servlet.getServletName()));
      // The name is written back only when the dialog returns 1. Any other result leaves the
      // servlet unchanged.
      if (BDialog.open(BVelocityDocumentManager.this,
                       lex.get("commands.servletName.label"),
                       editor, 3) == 1)
      {
        // The string form of the editor's saved value becomes the new servlet name.
        servlet.setServletName(editor.saveValue().toString());
      }
      // No CommandArtifact is returned for either outcome.
      return null;
    }
  }
 
  private class EditTemplateCmd
    extends MgrController.MgrCommand
  {
    public EditTemplateCmd()
    {
      super(BVelocityDocumentManager.this, lex, "commands.editTemplate");
    }

    public CommandArtifact doInvoke()
      throws Exception
    {
      // When several rows are selected, only the first is used. The cast depends on the table
      // listing BVelocityDoc components only.
      BComponent fileComp = BVelocityDocumentManager.this.getController().getSelectedComponents()[0];
      BVelocityDoc doc = (BVelocityDoc)fileComp;
      
      BWbShell shell = BVelocityDocumentManager.this.getWbShell();
      // Nothing happens without a shell or with a null template ord. Otherwise the view qualifier
      // is appended to the ord text, so an ord "file:^a.vm" becomes
      // "file:^a.vm|view:workbench:TextFileEditor".
      if (shell != null && !doc.getTemplateFile().isNull())
        shell.hyperlink(BOrd.make(doc.getTemplateFile().toString() + "|view:workbench:TextFileEditor"));
      return null;
    }
  }
  
  /**
   * The last three columns show the mimeType, templateFile and useProfile properties of each
   * document.
   */
  private MgrColumn[] cols =
    {
      new MgrColumn.Name(),
      new MgrColumn.Type(),
      new MgrColumn.Prop(BVelocityDoc.mimeType, 1),
      new MgrColumn.Prop(BVelocityDoc.templateFile, 1),
      new MgrColumn.Prop(BVelocityDoc.useProfile, 1),
    };

  /**
   * Both commands share this lexicon for their labels and the dialog title.
   */
  private static final Lexicon lex = Lexicon.make(BVelocityDocumentManager.class);
}
