package javax.baja.workbench.mgr;

import java.util.ArrayList;
import java.util.List;

/**
 * MgrTemplate is the template side of a manager: the table of the
 * templates which can be deployed, and how a template becomes an
 * edit row.
 */
public abstract class MgrTemplate
  extends MgrSupport
{
  public MgrTemplate(BAbstractManager manager)
  {
    super(manager);
  }

  /** The columns of the template table. */
  protected abstract MgrColumn[] makeColumns();

  /** The types a template can be added as. */
  public abstract MgrTypeInfo[] toTypes(Object template);

  /** Fill an edit row from a template. */
  public abstract void toRow(Object template, MgrEditRow row) throws Exception;

  /** Called when the learn selection changes. */
  public void learnSelected() {}

  public final MgrColumn[] getColumns()
  {
    if (columns == null) columns = makeColumns();
    return columns.clone();
  }

  public final BTemplateTable getTable()
  {
    if (table == null) table = new BTemplateTable(this);
    return table;
  }

  public Object[] getTemplates() { return templates.toArray(); }

  public void setTemplates(Object[] t)
  {
    templates.clear();
    for (Object o : t) templates.add(o);
    getTable().getModel().updateTable();
  }

  BTemplateTable table;
  MgrColumn[] columns;
  final List<Object> templates = new ArrayList<>();
}
