/*
 * Opens a field editor dialog for the relation or link behind a single selected link glyph, then
 * refreshes the workbench shell. The command is enabled only when the selection holds exactly one
 * relation. It returns no artifact, so an edit adds no undo step.
 */
package com.tridium.wiresheet.commands;

import com.tridium.wiresheet.BWireSheetPane;
import com.tridium.wiresheet.LinkGlyph;
import com.tridium.wiresheet.LinkKnobGlyph;
import com.tridium.wiresheet.LinkLinkGlyph;
import com.tridium.wiresheet.RelationKnobGlyph;

import javax.baja.sys.BComponent;
import javax.baja.sys.BLink;
import javax.baja.sys.BRelation;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public class EditRelationCommand extends Command
{
    public EditRelationCommand(BWireSheetPane ws)
    {
        super((ws.getShell()!=null?ws.getShell():ws), UiLexicon.bajaui().module, "commands.editRelations"); 
        this.ws = ws; 
    } 

    /**
     * Lets a subclass keep this behavior under its own lexicon key, as EditLinkCommand does.
     */
    public EditRelationCommand(BWireSheetPane ws, String translationName)
    {
        super((ws.getShell()!=null?ws.getShell():ws), UiLexicon.bajaui().module, translationName); 
        this.ws = ws;         
    } 
    
    @Override
    public synchronized boolean isEnabled()
    {
        // Exactly one selected relation is required; zero or several disable the command before
        // the inherited check runs.
        if(ws.selection.getRelations().length!=1) return false;
        return super.isEnabled();
    }
  
    public CommandArtifact doInvoke() throws Exception
    { 
        LinkGlyph[] glyphs = ws.selection.getLinkGlyphs();
        // doInvoke counts link glyphs rather than relations, and it returns with no change unless
        // exactly one is selected.
        if (glyphs.length != 1 ) return null;
        BRelation relation = null; 
        BLink link = null;
        BComponent target=null;
        if (glyphs[0] instanceof LinkLinkGlyph)
        {   
            relation = ((LinkLinkGlyph)glyphs[0]).relation;
            link = ((LinkLinkGlyph)glyphs[0]).link;
            target = glyphs[0].getTargetComponentGlyph().component;
        }
        else if(glyphs[0] instanceof RelationKnobGlyph)
            relation = ((RelationKnobGlyph)glyphs[0]).getRelation();
        else if(glyphs[0] instanceof LinkKnobGlyph)
            link = ((LinkKnobGlyph)glyphs[0]).getLink();
        // When a LinkLinkGlyph carries both a link and a relation, the link is the one edited.
        if(link!=null)
        {
            BWbFieldEditor.dialog(getOwner(), getLabel(), link);
            BWbShell wbShell = BWbShell.getWbShell(getOwner());
            // The workbench shell's refresh command is invoked once the dialog call returns.
            wbShell.getRefreshCommand().invoke();
        }
        else if(relation!=null)
        {
            BWbFieldEditor.dialog(getOwner(), getLabel(), relation);
            BWbShell wbShell = BWbShell.getWbShell(getOwner());
            // A relation without a link takes the same path: a dialog, then a shell refresh. A
            // glyph that yields neither opens nothing.
            wbShell.getRefreshCommand().invoke();
        }
        return null;
    } 

    ////////////////////////////////////////////////////////////////
    // Attributes 
    ////////////////////////////////////////////////////////////////
      
    BWireSheetPane ws; 
}
