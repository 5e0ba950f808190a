package javax.baja.workbench.commands;

import com.tridium.workbench.util.BRelatePad;

import javax.baja.nre.util.Array;
import javax.baja.sync.Transaction;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelation;
import javax.baja.sys.Context;
import javax.baja.tag.Id;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.util.Lexicon;

/**
 * RelateCommand is used to create a Relation
 * between one or more source components and one or more target components.
 */
public class RelateCommand
  extends Command
{
  /**
   * Construct a relate command with the given relation id.
   */
  public RelateCommand(BWidgetShell shell, BComponent source, BComponent target,
                       String relationId)
  {
    // The single pair form sets the id after the array constructor, so doInvoke skips the prompt.
    this(shell, new BComponent[] { source }, new BComponent[] { target });
    this.relateId = relationId;
  }

  public RelateCommand(BWidgetShell shell, BComponent[] sources,
                       BComponent[] targets)
  {
    super(shell, "relate");
    this.sources = sources;
    this.targets = targets;
  }

  /**
   * Validate relation Id is valid or prompt for a new one if it was not specified.
   * Then create/add new relation between selected source
   * and target.
   */
  public CommandArtifact doInvoke()
    throws Exception
  {
    // With no id given the user is asked; a cancel ends the command with no change.
    if ((relateId == null) || relateId.isEmpty())
    {
      try
      {
        if (!queryUser())
        {
          return null;
        }
      }
      catch (Exception e)
      {
        BDialog.error(getOwner(), lex.getText("relateCommand.noTagService.error.message"));
        return null;
      }
    }

    //create container array for relations
    Array<RelateInfo> relateArray = new Array(RelateInfo.class, sources.length*targets.length);

    for (int i = 0; i < sources.length; i++)
    {
      for (int j = 0; j < targets.length; j++)
      {
        // make new relation on source connecting relation id to target
        BRelation addRelation = sources[i].makeRelation(Id.newId(relateId),
                                                        targets[j], null);
        // A pair that already holds a relation with this id and endpoint reports an error and is
        // skipped, while the other pairs still proceed.
        if (hasRelation(sources[i], addRelation))
        {
          BDialog.error(this.getOwner(), "This Relation already exist to this endpoint");
        }
        else
        {
          //add the RelateInfo contain to relationArray
          relateArray.add(new RelateInfo(sources[i],
                                         sources[i].makeRelation(Id.newId(relateId),
            targets[j], null)));
        }
      }
    }

    //create a new Artifact to contain the relations
    Artifact art = new Artifact(relateArray.trim());
    //redo the actions within the artifact.
    art.redo();

    return art;
  }

  /**
   * Determines if there is already a relation to this source with the same relation id.
   * the relation Id is same as a tag.  We allow for mulitiple tags on a given relation.
   * So even if this source/relation id value already exist we will check the Endpoint
   * of the relation. if it is the same it mean it is a relation to the same target.
   *
   * @param   target BComponent
   * @param   relation BRelation
   * @return  boolean
   */
  private boolean hasRelation(final BComponent target, final BRelation relation)
  {
    // Both relation id and endpoint ord must match; the same id to another endpoint counts as new.
    for (BRelation bRelation : (BRelation[]) target.getChildren(BRelation.class))
    {
      if (bRelation.getRelationId().equals(relation.getRelationId()))
      {
        if (bRelation.getEndpointOrd().equals(relation.getEndpointOrd()))
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Query user for the relation Id
   *
   * @return boolean
   */
  private boolean queryUser()
  {
    BRelatePad pad = new BRelatePad(sources, targets);
    if (pad.openInDialog(getOwner()))
    {
      this.relateId = pad.getRelationId();
      return true;
    }
    else
    {
      return false;
    }
  }

///////////////////////////////////////////////////////////////////////
//CommandArtifact
///////////////////////////////////////////////////////////////////////
  static class Artifact
    implements CommandArtifact
  {
    Artifact(RelateInfo[] relations)
    {
      this.relations = relations;
    }

    public void redo()
      throws Exception
    {
      for (int i = 0; i < relations.length; ++i)
      {
        relations[i].add();
      }
    }

    public void undo()
      throws Exception
    {
      // An empty artifact has no source to open a transaction on.
      if (relations.length == 0)
      {
        return;
      }
      // All removals share one transaction started on the first source, even when sources differ.
      Context tx = Transaction.start(relations[0].source, null);
      try
      {
        for (int i = 0; i < relations.length; ++i)
        {
          relations[i].remove(tx);
        }
      }
      finally
      {
        Transaction.end(relations[0].source, tx);
      }
    }
    RelateInfo[] relations;
  }

  private static class RelateInfo
  {
    RelateInfo(BComponent s, BRelation r)
    {
      source = s;
      relation = r;
    }

    void add()
    {
      // remember the generated slot name so undo can remove it
      slotName = source.add("relation?", relation).getName();
    }

    void remove(javax.baja.sys.Context cx)
    {
      source.remove(slotName, cx);
    }
    BComponent source;
    BRelation relation;
    String slotName = "";
  }

  private static final Lexicon lex = Lexicon.make(RelateCommand.class);
  BComponent[] sources;
  BComponent[] targets;
  String relateId;

}
