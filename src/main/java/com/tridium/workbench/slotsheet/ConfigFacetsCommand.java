/*
 * Lets the user edit the facets of one or more properties on a property container in a single
 * step. The current facets of all target properties are merged and shown in a facets editor from
 * the wbutil module, which is loaded by reflection. The editor's result is then written to every
 * property, inside a transaction when the container is a component. getDynamicProps picks out the
 * dynamic properties of a container as targets.
 */
package com.tridium.workbench.slotsheet;

import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.baja.sync.Transaction;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIPropertyContainer;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.util.UiLexicon;

/**
 * ConfigFacetsCommand changes facets for one or more Property instances.
 *
 **/
public class ConfigFacetsCommand extends Command
{
  public ConfigFacetsCommand(BWidget owner, BIPropertyContainer component, Property prop)
  {
    // A single property is wrapped in a one-element array, so doInvoke only deals with arrays.
    this(owner, component, new Property[] { prop });
  }

  public ConfigFacetsCommand(BWidget owner, BIPropertyContainer component, Property[] props)
  {
    super(owner, UiLexicon.bajaui().module, "commands.configFacets");

    this.component = component;
    this.props = props;
  }

  public CommandArtifact doInvoke() throws Exception
  {
    // old facets
    BFacets oldFacets = BFacets.NULL;
    // Starting from the null facets, each property's facets are merged in, so the editor opens
    // with the keys of all of them.
    for (int i=0; i<props.length; ++i)
      oldFacets = BFacets.make(oldFacets, props[i].getFacets());

    // call BFacetsEditor to edit
    BFacets newFacets = editFacets(oldFacets);
    // A null result from the editor ends the command with no changes made.
    if (newFacets == null) return null;

    // no change to facets
    if (props.length == 1 && newFacets.equals(oldFacets)) return null;

    // do the set facets
    boolean useTx = component instanceof BComponent;
    // Only a BComponent gets a transaction. Other containers get a null context for each setFacets
    // call.
    Context tx = (useTx ? Transaction.start((BComponent)component, null) : null);
    for (int i=0; i<props.length; ++i)
      component.setFacets(props[i], newFacets, tx);
    if (useTx) Transaction.end((BComponent)component, tx);

    return null;
  }

  private BFacets editFacets(BFacets oldFacets) throws Exception
  {
    // Reflection calls the static open(BWidget, BFacets), which returns the edited facets. Any
    // load or invoke failure is thrown out of doInvoke.
    Class<?> cls = Sys.loadClass("wbutil", "com.tridium.workbench.fieldeditors.facets.BFacetsEditor");
    Method method = cls.getMethod("open", new Class[] { BWidget.class, BFacets.class });
    return (BFacets)method.invoke(null, new Object[] { getOwner(), oldFacets });
  }

  public static Property[] getDynamicProps(BIPropertyContainer c)
  {
    ArrayList<Property> v = new ArrayList<>();
    Property[] p = c.getPropertiesArray();
    // Frozen properties are skipped, and dynamic ones keep their order in the container.
    for (int i=0; i<p.length; ++i)
      if (p[i].isDynamic()) v.add(p[i]);
    return v.toArray(new Property[v.size()]);
  }

  BIPropertyContainer component;
  Property[] props;
}
