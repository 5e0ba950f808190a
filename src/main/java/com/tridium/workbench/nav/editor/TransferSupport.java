/*
 * Performs inserts and deletes on the nav file editor's tree of Node objects as undoable command
 * artifacts. insert builds its nodes in one of two ways: it deep-copies nodes dragged within the
 * editor, or it builds nodes from nav objects carried in a Mark. It names each node so it won't
 * clash, and applies the insert at once. An artifact keeps its target as a path from editor.toPath
 * and finds it again with findNode on every undo and redo. A delete is an insert artifact with
 * undo and redo swapped, built as one artifact per parent.
 */
package com.tridium.workbench.nav.editor;

import java.util.ArrayList;

import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.space.Mark;
import javax.baja.sys.BObject;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.commands.CompoundCommand;
import javax.baja.ui.transfer.TransferContext;
import javax.baja.ui.transfer.TransferFormat;
import javax.baja.ui.treetable.TreeTableNode;

public class TransferSupport
{
    public TransferSupport(BNavFileEditor editor)
    {
        this.editor = editor;
    }

    /**
     * Copies n and its whole subtree under target and asks the editor for a valid name at each
     * level. Every child copy takes the new copy as its parent.
     */
    private Node addNodeCopy(Node target, Node n)
    {
        Node foo = new Node(target, editor.getValidName(target, n.name), n.ord, n.icon);
        for (int i = 0; i < n.getChildCount(); i++)
        {
            Node child = addNodeCopy(foo, (Node) n.getChild(i));
            foo.kids.add(child);
        }
        return foo;
    }

    public CommandArtifact insert(Node target, TransferContext cx) throws Exception
    {
        // The string flavour picks the source. A string starting with "navFileEditorNode" marks a
        // drag inside this editor, whose nodes wait in editor.dragNodes. Anything else must carry
        // a Mark.
        String s = (String) cx.getEnvelope().getData(TransferFormat.string);
        Node[] nodes;

        if (s.startsWith("navFileEditorNode")) // internal
        {
            nodes = new Node[editor.dragNodes.length];
            for (int i = 0; i < editor.dragNodes.length; i++)
            {
                nodes[i] = addNodeCopy(target, editor.dragNodes[i]);
            }
        } else // external
        {
            Mark mark = (Mark) cx.getEnvelope().getData(TransferFormat.mark);
            BObject[] obj = mark.getValues();
            nodes = new Node[obj.length];
            for (int i = 0; i < obj.length; i++)
            {
                BINavNode nav = (BINavNode) obj[i];
                String name = editor.toNodeName(nav);
                BOrd ord = nav.getNavOrd().relativizeToSession();
                BImage icon = BImage.make(nav.getNavIcon());
                String temp = name;

                // The first object only has to avoid target's existing children. Each later one
                // must also avoid names already picked in this drop. On any clash the next counter
                // suffix is tried, and j = -1 restarts the scan. Example: two objects named "Pump"
                // with no "Pump" under target; the first keeps "Pump", the second clashes with
                // nodes[0] and becomes "Pump1", and the rescan finds no clash.
                if (i == 0) temp = editor.getValidName(target, temp);
                else  // check to see if we've already got a node of this name and increment if necessary
                {
                    int counter = 1;
                    for (int j = 0; j < nodes.length && nodes[j] != null; j++)
                    {
                        if (nodes[j].name.equals(temp) || !temp.equals(editor.getValidName(target, temp)))
                        {
                            temp = name + counter++;
                            j = -1;
                        }
                    }
                }

                nodes[i] = new Node(target, temp, ord, icon);
            }
        }

        InsertArtifact art = new InsertArtifact(target, nodes);
        // The insert is applied right away; the returned artifact serves later undo and redo.
        art.redo();
        return art;
    }

    /**
     * Redo inserts fresh copies of kids under the target, and undo removes the target's children
     * with matching names. Both expand the target, refresh the tree table, clear the selection and
     * mark the editor modified.
     */
    class InsertArtifact implements CommandArtifact
    {
        public InsertArtifact(Node target, Node[] kids)
        {
            path = editor.toPath(target);
            this.kids = kids;
        }

        public void undo() throws Exception
        {
            Node target = editor.findNode(path);
            doRemove(target, kids);
            target.setExpanded(true);
            editor.model.updateTreeTable(true);
            editor.model.getSelection().deselectAll();
            editor.setModified();
        }

        public void redo() throws Exception
        {
            Node target = editor.findNode(path);
            doInsert(target, kids);
            target.setExpanded(true);
            editor.model.updateTreeTable(true);
            editor.model.getSelection().deselectAll();
            editor.setModified();
        }

        String[] path;
        Node[] kids;
    }

    /**
     * In a drag the dragged nodes are removed, since they have been dropped elsewhere. Otherwise
     * the selected rows are gathered from last to first.
     */
    public CommandArtifact doDelete(boolean drag) throws Exception
    {
        Node[] kids;
        if (drag)
        {
            kids = editor.dragNodes;
        } else
        {
            ArrayList<TreeTableNode> list = new ArrayList<>();
            int[] rows = editor.model.getSelection().getRows();
            // Walks the selection backwards.
            for (int i = rows.length - 1; i >= 0; i--)
                list.add(editor.model.rowToNode(rows[i]));
            kids = list.toArray(new Node[list.size()]);
        }
        return deleteByParent(kids);
    }

    /**
     * Swapping the two methods makes redo remove the nodes and undo put copies of them back.
     */
    class DeleteArtifact extends InsertArtifact
    {
        public DeleteArtifact(Node target, Node[] kids)
        {
            super(target, kids);
        }

        public void undo() throws Exception
        {
            super.redo();
        }

        public void redo() throws Exception
        {
            super.undo();
        }
    }

    /**
     * Deletes nodes that may sit under different parents, deepest parents first, as one artifact.
     */
    private CommandArtifact deleteByParent(Node[] kids) throws Exception
    {
        // Each distinct parent is kept once. Deepest parents are handled first, so a parent is
        // still in the tree when its own group goes, even if an ancestor's group later removes it.
        ArrayList<Node> parents = new ArrayList<>();
        for (int i = 0; i < kids.length; i++)
        {
            Node p = (Node) kids[i].getParent();
            if (!parents.contains(p)) parents.add(p);
        }
        // A stable sort, so parents of equal depth keep the order of the selection.
        parents.sort((a, b) -> b.getDepth() - a.getDepth());
        // Each group's artifact is built and applied in turn. They are wrapped in one compound
        // artifact, so a single undo restores every group.
        CommandArtifact[] arts = new CommandArtifact[parents.size()];
        for (int k = 0; k < arts.length; k++)
        {
            Node p = parents.get(k);
            ArrayList<Node> group = new ArrayList<>();
            for (int i = 0; i < kids.length; i++)
                if (kids[i].getParent() == p) group.add(kids[i]);
            arts[k] = new DeleteArtifact(p, group.toArray(new Node[group.size()]));
            arts[k].redo();
        }
        return new CompoundCommand.Artifact(arts);
    }

    private void doInsert(Node target, Node[] kids) throws Exception
    {
        for (int i = 0; i < kids.length; i++)
        {
            // Only new Node copies are attached, and the stored kids stay detached, so the same
            // array can be inserted again on every redo.
            Node n = new Node(target, kids[i].name, kids[i].ord, kids[i].icon);
            target.kids.add(n);
            if (kids[i].getChildCount() > 0)
            {
                Node[] subkids = kids[i].kids.toArray(new Node[kids[i].getChildCount()]);
                doInsert(n, subkids);
            }
        }
    }

    /**
     * Nodes are matched by name, not identity, which depends on sibling names being unique;
     * insert's naming keeps them so.
     */
    private void doRemove(Node target, Node[] kids) throws Exception
    {
        for (int i = 0; i < kids.length; i++)
        {
            for (int j = 0; j < target.kids.size(); j++)
            {
                Node n = target.kids.get(j);
                if (n.name.equals(kids[i].name))
                    target.kids.remove(n);
            }
        }
    }
    
    BNavFileEditor editor;
}
