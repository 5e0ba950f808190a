/*
 * Builds an editable property sheet for the BComplex held by an Hx operation. getTabs collects one
 * PropertyTab per chosen property, each with its own field editor and child operation; write
 * renders them as label/editor table rows, and save writes changed values back. Facets on the
 * operation choose the properties: a pipe-separated fieldsProvided list with optional names and
 * editors and dotted paths, summary and userDefined4 flag filters, excluded types, and deep
 * recursion into nested complexes. save calls getTabs again, so the tabs must rebuild the same way
 * they were written. Saving a component runs in a transaction, and a per-row error kept in the
 * session is cleared by the next successful save.
 */
package com.tridium.smartTableHx;

import com.tridium.smartTableHx.fieldeditors.BHxSmartDefaultFE;
import com.tridium.smartTableHx.filter.BHxFilterEntryFE;
import com.tridium.smartTableHx.tab.BHxTabbedView;
import com.tridium.smartTableHx.tab.HxTabUtil;
import com.tridium.smartTableHx.tab.Tab;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.BHxView;
import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.TextUtil;
import javax.baja.sync.Transaction;
import javax.baja.sys.BAction;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.BTopic;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;
import javax.baja.util.BUuid;
import javax.baja.util.BWsAnnotation;
import javax.baja.util.Lexicon;
import javax.baja.workbench.CannotSaveException;

public class BHxFieldSheet
  extends BHxTabbedView
{
    @Override
    public void write(HxOp op) throws Exception
    {
        HtmlWriter out = op.getHtmlWriter();
        // With noTableStart the caller supplies the enclosing table and only the rows are written.
        boolean noTableStart = op.getFacets().getb(NO_TABLE_START, false);

        if (!noTableStart)
        {
            out.w("<table ");
            out.attr("id", op.scope("container"));
            out.w(">");
        }

        Tab[] tabs = getTabs(op);

        for (int i = 0; i < tabs.length; i++)
        {
            writeRow(tabs[i], out, op);
        }

        if (!noTableStart)
        {
            out.w("</table>");
        }
    }

    public void writeRow(Tab tab, HtmlWriter out, HxOp op)
            throws Exception
    {
        out.w("<tr ");
        // The row id is the field operation's path, the same path SmartCommand.exception uses to
        // flag this row when its save fails.
        out.attr("id", tab.op.getPath());
        out.attr(" name", tab.op.getPath());
        out.w("><td class='smartTable-setup-label'>");
        // Titles may hold slot-path escapes; they are unescaped first, then HTML-escaped by safe.
        out.safe(SlotPath.unescape(tab.title));
        out.w("</td>");
        out.w("<td>");
        tab.write();
        out.w("</td></tr>");
    }

    public void saveRow(Tab tab, Context tx, HxOp op)
            throws Exception
    {
        // Only PropertyTab carries the property and parent needed to write a value back; other
        // tabs are skipped.
        if (!(tab instanceof PropertyTab))
            return;

        Property prop = ((PropertyTab) tab).property;
        BComplex parent = ((PropertyTab) tab).parent;

        try
        {
            BHxView ed = tab.view;
            HxOp fieldOp = tab.op;
            BValue newValue = null;
            // Field editors save through fwSave; any other view uses its plain save.
            if (ed instanceof BHxFieldEditor)
                newValue = (BValue) ((BHxFieldEditor) ed).fwSave(fieldOp);
            else
                newValue = (BValue) ed.save(fieldOp);

            // Unchanged values are not set at all.
            if (!newValue.equals(fieldOp.get()))
            {
                // The transaction context is passed only for a mounted component whose handle is a
                // String; otherwise the set runs with a null context.
                if ((parent instanceof BComponent) && ((BComponent) parent).isMounted() && parent.asComponent().getHandle() instanceof String)
                    parent.set(prop, newValue, tx);
                else
                    parent.set(prop, newValue, (Context) null);
            }
        }
        catch (Exception e)
        {
            // The error is shown against this row's path, then rethrown as a CannotSaveException.
            // It leaves save, so the rows after it are not saved.
            op.getHtmlWriter();
            String errorText = e.getLocalizedMessage();
            SmartCommand.exception(tab.op.getPath(), errorText, op);
            // save error path, so we can clear the error later in case we save again and it succeeds
            op.getRequest().getSession().setAttribute(tab.op.scope("saveError"), tab.op.getPath());

            if (e instanceof CannotSaveException)
            {
                throw e;
            }
            throw new CannotSaveException(e.getMessage(), e);
        }

        // clear any saved exception
        String errorPath = (String) op.getRequest().getSession().getAttribute(tab.op.scope("saveError"));
        if (errorPath != null)
        {
            op.getHtmlWriter();
            SmartCommand.clearException(errorPath, op);
            op.getRequest().getSession().removeAttribute(tab.op.scope("saveError"));
        }
    }

    @Override
    public BObject save(HxOp op) throws Exception
    {
        // Non-component targets have no transaction and use the operation itself as the context.
        Context tx = op;
        if (op.get() instanceof BComponent)
            tx = Transaction.start((BComponent) op.get(), op);

        BComplex obj = (BComplex) op.get();
        Tab[] tabs = getTabs(op);
        for (int i = 0; i < tabs.length; i++)
        {
            saveRow(tabs[i], tx, op);
        }

        // The transaction ends only after every row has been saved.
        if (op.get() instanceof BComponent)
            Transaction.end((BComponent) op.get(), tx);

        return obj;
    }

//API

    public Tab[] getTabs(HxOp op)
    {
      List<Tab> tabs = new ArrayList<Tab>();
      BComplex obj = (BComplex) op.get();
      boolean fieldsProvided = op.getFacets().get(FIELDS_PROVIDED) != null;

      // When fieldsProvided is set, automatic tabs are still added if summary or userDefined4 is
      // on. The listed fields are then appended after them, so with fieldsProvided "a|b" and
      // summary, the summary properties come first, then a and b.
      if(!fieldsProvided || op.getFacets().getb(SUMMARY, false) || op.getFacets().getb(USER_DEFINED_4, false))
        addTabs(obj, tabs, op);

      if (fieldsProvided)
      {
        addMatchedTabs(obj, tabs, op);
        fieldsProvided = true;
      }
    
      return tabs.toArray(new Tab[tabs.size()]);
    }

    public void logMissingProperty(String fieldToMatch, Type type, HxOp op)
    {
      if(!op.getFacets().getb(NO_MISSING_LOG, false))
        log.log(Level.SEVERE, "BHxFieldSheet: '" + fieldToMatch + "' is not a property in '" + type + "'");
    }

    public void addMatchedTabs(BComplex obj, List<Tab> tabs, HxOp op)
  {
    String[] fieldsToMatch = TextUtil.split(op.getFacets().get(FIELDS_PROVIDED).toString(), '|');
    // Defaults to nulls, which makes addTab derive display names. A supplied names facet must have
    // at least as many entries as fieldsProvided.
    String[] fieldNames = new String[fieldsToMatch.length];

    if (op.getFacets().get(FIELD_NAMES_PROVIDED) != null)
    {
      fieldNames = TextUtil.split(op.getFacets().get(FIELD_NAMES_PROVIDED).toString(), '|');
    }

    // Null entries, or the literal "null", leave the editor to be chosen from the value and slot
    // facets in makeFor.
    String[] fieldEditors = new String[fieldsToMatch.length];

    if (op.getFacets().get(FIELD_EDITORS_PROVIDED) != null)
    {
      fieldEditors = TextUtil.split(op.getFacets().get(FIELD_EDITORS_PROVIDED).toString(), '|');
    }

    for (int i = 0; i < fieldsToMatch.length; i++)
    {

      String fieldToMatch = fieldsToMatch[i];

      // A dotted path such as "config.limits.high" walks config and then limits, building a nested
      // operation at each step. It then adds a tab for high on limits.
      if (fieldToMatch.indexOf(".") != -1)
      {
        HxOp currentOp = op;
        BComplex currentParent = obj;
        Property currentProperty = null;
        String[] split = TextUtil.split(fieldToMatch, '.');
        boolean brokenEarly = false;

        for (int j = 0; j < (split.length - 1); j++)
        {
          currentProperty = currentParent.getProperty(split[j]);
          BValue currentValue = currentParent.get(split[j]);

          // A missing intermediate slot is logged and only this field is abandoned; the loop over
          // other fields continues.
          if (currentValue == null)
          {
            logMissingProperty(split[j], currentParent.getType(), op);
            brokenEarly = true;
            break;
          }

          OrdTarget target = new OrdTarget(currentOp, currentValue);
          // Read-only state is taken from the outer operation before descending and reapplied to
          // the child operation.
          boolean readonly = !currentOp.canWrite();

          // For a mounted component whose value resolves to the root object as security target,
          // the child operation is built from an OrdTarget. Otherwise it wraps the plain value.
          if ((currentParent instanceof BComponent) && ((BComponent) currentParent).isMounted() && target.getSecurityTarget() == obj)
            currentOp = currentOp.make(currentProperty.getName(), target).mergeFacets(currentParent.getSlotFacets(currentProperty));
          else
            currentOp = currentOp.make(currentProperty.getName(), currentValue, currentParent.getSlotFacets(currentProperty));

          if (readonly)
            currentOp.setReadonly(true);

          // Each intermediate value is treated as a complex so the next segment can be looked up
          // on it.
          currentParent = currentValue.asComplex();
        }

        if (!brokenEarly)
        {
          Property p = currentParent.getProperty(split[split.length - 1]);
          if (p == null)
          {
            logMissingProperty(fieldToMatch, currentParent.getType(), op);
          }
          else
          {
            // currentOp targets currentParent, so the tab's field path becomes the nested path
            // built along the walk.
            addTab(currentParent, p, currentParent.get(p), tabs, fieldNames[i], fieldEditors[i], currentOp);
          }
        }
      }
      else
      {
        Property p = obj.getProperty(fieldToMatch);
        if (p == null)
        {
          logMissingProperty(fieldToMatch, obj.getType(), op);
        }
        else
        {
          addTab(obj, p, obj.get(p), tabs, fieldNames[i], fieldEditors[i], op);
        }
      }
    }
  }

    public void addTabs(BComplex obj, List<Tab> tabs, HxOp op)
    {
      addTabs(obj, tabs, op, false, null);
    }

    public void addTabs(BComplex obj, List<Tab> tabs, HxOp op, boolean inDeep, HxOp parentOp)
    {
        Type[] typesExcluded = null;
        // Excluded types are resolved from type specs on every call, including each deep
        // recursion.
        if (op.getFacets().get(TYPES_EXCLUDED) != null)
        {
            String[] ex = TextUtil.split(op.getFacets().get(TYPES_EXCLUDED).toString(), '|');
            typesExcluded = new Type[ex.length];
            for (int i = 0; i < ex.length; i++)
            {
                typesExcluded[i] = (BTypeSpec.make(ex[i])).getResolvedType();
            }
        }
        Property[] props = obj.getPropertiesArray();
        boolean summary = op.getFacets().getb(SUMMARY, false);
        boolean userDefined4 = op.getFacets().getb(USER_DEFINED_4, false);
        boolean deep = op.getFacets().getb(DEEP, false);
        boolean deepFound = false;
                
        for (int i = 0; i < props.length; i++)
        {
            Property prop = props[i];
            BValue propValue = obj.get(prop);
            // Links, annotations, actions, topics, hidden slots and UUID-typed properties are
            // never tabs. With userDefined4 or summary set, a property must also carry that flag.
            if (!(propValue instanceof BLink)
                    &&!(propValue instanceof BWsAnnotation)
                    &&!(propValue instanceof BAction)
                    &&!(propValue instanceof BTopic) && !Flags.isHidden(obj, prop) && !prop.getDefaultValue().getType().equals(BUuid.TYPE) 
                    && (!userDefined4 || Flags.isUserDefined4(obj, prop)) && (!summary || Flags.isSummary(obj, prop)))
            {
                boolean excluded = false;
                // A property is excluded when its default value's type is, or extends, any
                // excluded type.
                for (int j = 0; (typesExcluded != null) && (j < typesExcluded.length); j++)
                {
                    if (prop.getDefaultValue().getType().is(typesExcluded[j]))
                    {
                        excluded = true;
                    }
                }
                if (!excluded)
                {
                  // Set for every property that passes the filters, including complexes that are
                  // recursed into.
                  deepFound = true;

                  // Simple values, and every value when deep is off, become one tab. In deep mode
                  // a complex is expanded through a child operation that carries the same facets
                  // and matching read-only state.
                  if ((propValue instanceof BSimple) || !deep)
                  {
                    addTab(obj, prop, propValue, tabs, op);
                  }
                  else if (deep && propValue instanceof BComplex)
                  {
                    HxOp fieldOp = op.make(prop.getName(), propValue, op.getFacets());
                    SmartCommand.matchReadonly(fieldOp, op);
                    addTabs((BComplex) propValue, tabs, fieldOp, true, op);
                  }
                }
            }
        }

        // In deep mode a nested complex with no qualifying property is added as one tab under its
        // parent's operation, so it still appears.
        if (deep && !deepFound && inDeep)
          addTab(obj.getParent(), obj.getPropertyInParent(), obj, tabs, parentOp);
    }

    public void addTab(BComplex obj, Property prop, BValue propValue, List<Tab> tabs, HxOp op)
    {
      addTab(obj, prop, propValue, tabs, null, null, op);
    }

    public void addTab(BComplex obj, Property prop, BValue propValue, List<Tab> tabs, String displayName, String fieldEditor, HxOp op)
    {
        // These guards are repeated because fields from fieldsProvided reach addTab without the
        // filtering in addTabs.
        if (propValue instanceof BWsAnnotation)
        {
            return;
        }
        if (Flags.isHidden(obj, prop))
        {
            return;
        }

        BHxFieldEditor ed = makeFor(obj, prop, propValue, fieldEditor, op);
        OrdTarget target = new OrdTarget(op, propValue);
        HxOp fieldOp = null;
        // Display-name text is looked up in the lexicon of the module that defines obj's class.
        Lexicon lex = op.getLexicon(Sys.getModuleForClass(obj.getClass()).getModuleName());
        String propName = prop.getName();

        if (displayName == null)
        {
          // The lexicon key is "TypeName.propName"; the slot's display name serves as the default
          // text and as the format argument.
          String entryText = obj.getType().getTypeName() + "." + prop.getName();
          displayName = HxTabUtil.getDisplayName(entryText, obj.getDisplayName(prop, op), new Object[] {obj.getDisplayName(prop, op)},lex, null, op);
        }

        // When the operation targets another object, the property name is prefixed with obj's
        // name, so the field path reads like "limits.high".
        if (op.get() != obj)
        {
          propName = obj.getName() + "." + propName;
        }

        // Filter-entry editors render their own label, so the row title is blanked.
        if (ed instanceof BHxFilterEntryFE)
        {
          displayName = "";
        }

        if ((obj instanceof BComponent) && ((BComponent) obj).isMounted() && target.getSecurityTarget() == obj)
          fieldOp = op.make(propName, target).mergeFacets(obj.getSlotFacets(prop));
        else
          fieldOp = op.make(propName, propValue, obj.getSlotFacets(prop));

        // Read-only comes from the slot flags first, then is aligned with the parent operation by
        // matchReadonly.
        fieldOp.setReadonly(Flags.isReadonly(obj, prop));
        SmartCommand.matchReadonly(fieldOp, op);

        tabs.add(new PropertyTab(ed, displayName, fieldOp, prop, obj));
    }

    public static String getLexiconText(String lexiconKey)
    {
      // Reads a registry definition under the "manageDevices.lexicon." prefix and may return null.
      return Sys.getRegistry().getDef("manageDevices.lexicon."+lexiconKey);
    }

    public static String getLexiconText(String lexiconKey, Object[] args)
    {
      String value = Sys.getRegistry().getDef("manageDevices.lexicon."+lexiconKey);
      // A missing definition falls back to the key itself; otherwise args are filled in with
      // MessageFormat.
      if (value == null)
        return lexiconKey;

      return MessageFormat.format(value, args);
    }

    public BHxFieldEditor makeFor(BComplex obj, Property prop, BValue propValue, String fieldEditor, HxOp op)
    {
        BFacets slotFacets = obj.getSlotFacets(prop);

        // An explicit editor name overrides the slot's fieldEditor facet; null and the literal
        // "null" leave the facets as they are.
        if ((fieldEditor != null) && !fieldEditor.equals("null"))
          slotFacets = BFacets.make(slotFacets, "fieldEditor", BString.make(fieldEditor));

        // Tries the slot facets first, then the operation context, and falls back to the default
        // smart editor if both throw.
        try
        {
            return BHxFieldEditor.makeFor(propValue, slotFacets);
        }
        catch (Exception e)
        {
            try
            {
                return BHxFieldEditor.makeFor(propValue, op);
            }
            catch (Exception ee)
            {
              return BHxSmartDefaultFE.INSTANCE;
            }
        }
    }

    /**
     * Keeps the property and parent beside the view so saveRow can write the edited value back.
     */
    public class PropertyTab
            extends Tab
    {
        public PropertyTab(BHxView view, String title, HxOp op, Property property, BComplex parent)
        {
            super(view, title, op);
            this.property = property;
            this.parent = parent;
        }

        public Property property;
        public BComplex parent;
    }

//Facets
  public static final String TYPES_EXCLUDED = "typesExcluded"; // Property types not be added as a tab. If not specified all types added.
  public static final String FIELD_EDITORS_PROVIDED = "fieldEditorsProvided"; // Field editors to use for FIELDS_PROVIDED. Must be used in tandem with FIELDS_PROVIDED.
  public static final String FIELDS_PROVIDED = "fieldsProvided"; // Properties that should be added as a tab. If specifed only these will be provided.
  public static final String FIELD_NAMES_PROVIDED = "fieldNamesProvided"; // Field names to use for FIELDS_PROVIDED. Must be used in tandem with FIELDS_PROVIDED.
  public static final String NO_TABLE_START = "noTableStart";
  public static final String SUMMARY = "summary";
  public static final String DEEP = "deep"; // Recursively find all components descendant from the active component and include them
  public static final String USER_DEFINED_4 = "userDefined4";
  public static final String NO_MISSING_LOG = "noMissingLog"; // silences error when a missing property is specified using FIELDS_PROVIDED

  public static BFacets getTypesExcludedFacets(String[] fieldList)
  {
    // An empty list yields default facets, so no type is excluded.
    if(fieldList.length > 0)
    {
      String join = TextUtil.join(fieldList, '|');
      return BFacets.make(TYPES_EXCLUDED, join);
    }
    return BFacets.DEFAULT;
  }

  /**
   * Joins with '|', e.g. {"a", "b.c"} becomes "a|b.c", which addMatchedTabs splits back into the
   * same fields.
   */
  public static BFacets getFieldsProvidedFacets(String[] fieldList)
  {
    String join = TextUtil.join(fieldList, '|');
    return BFacets.make(FIELDS_PROVIDED, join);
  }

  public static BFacets getFieldNamesProvidedFacets(String[] fieldList)
  {
    String join = TextUtil.join(fieldList, '|');
    return BFacets.make(FIELD_NAMES_PROVIDED, join);
  }

  public static BFacets getFieldEditorsProvidedFacets(String[] fieldList)
  {
    String join = TextUtil.join(fieldList, '|');
    return BFacets.make(FIELD_EDITORS_PROVIDED, join);
  }

  /**
   * Ready-made single-flag facets that callers can merge into an operation's facets.
   */
  public static final BFacets noTableStart = BFacets.make(NO_TABLE_START, true);
  public static final BFacets userDefined4 = BFacets.make(USER_DEFINED_4, true);
  public static final BFacets summary = BFacets.make(SUMMARY, true);
  public static final BFacets deep = BFacets.make(DEEP, true);
  public static final BFacets noMissingLog = BFacets.make(NO_MISSING_LOG, true);

//Class

    public static final BHxFieldSheet INSTANCE = new BHxFieldSheet();

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BHxFieldSheet.class);
}
