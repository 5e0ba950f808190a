/*
 * Loads and stores BOptions for an Hx request. It prefers an options child mounted on a base
 * object and otherwise keeps the options in the HTTP session under keys built from the options
 * type. load tries the mounted copy first, then the session's per-type entry, then, if allowed,
 * the session's default entry, and finally a new instance of the type. Each result gets loaded()
 * called, and any exception from that call is ignored. save writes to the session unless a mounted
 * copy exists, in which case saveMounted replaces it, so load and save agree on which store wins.
 */
package com.tridium.smartTableHx;

import javax.baja.hx.HxOp;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Type;
import javax.baja.ui.options.BOptions;
import javax.baja.ui.options.OptionsManager;

public class HxOptionsManager
  implements OptionsManager
{

////////////////////////////////////////////////////////////////
// OptionsManager
////////////////////////////////////////////////////////////////

  public HxOptionsManager(HxOp op)
  {
    // Uses the op's current target as the base, so mounted options are looked up among that
    // object's children.
    this(op.get(),op);
  }

  public HxOptionsManager(BObject base, HxOp op)
  {
    this.base = base;
    this.op = op;
  }

  public BOptions load(TypeInfo typeInfo)
  {
    return load(typeInfo.getTypeSpec().getResolvedType());
  }

  public BOptions load(Type type)
  {
    return load(type.toString(), type);
  }

  public BOptions load(Type type, boolean useDefaultOptions)
  {
    return load(type.toString(), type, useDefaultOptions);
  }

  public BOptions load(String key, Type type)
  {
    return load(key, type, true);
  }

  public BOptions load(String key, Type type, boolean useDefaultOptions)
  {
    // Mounted options take precedence over anything stored in the session.
    BOptions opts = getMountedOptions(type);
    if (opts != null)
    {
      // An exception from loaded() is swallowed, so it does not stop the options from being
      // returned.
      try { opts.loaded(); } catch(Exception e) {}
      return opts;
    }

    opts = (BOptions)op.getRequest().getSession().getAttribute(scope(type));
    // The default entry, written by saveDefault, is consulted only when no per-type entry exists
    // and defaults are allowed.
    if (opts == null && useDefaultOptions)
      opts = (BOptions)op.getRequest().getSession().getAttribute(scopeDefault(type));

    if (opts != null)
    {
      try { opts.loaded(); } catch(Exception e) {}
      return opts;
    }

    // Last resort is the type's instance cast to BOptions; a type whose instance is not a BOptions
    // fails here with ClassCastException.
    opts = (BOptions)type.getInstance();
    try { opts.loaded(); } catch(Exception e) {}
    return opts;
  }

  public void save(BOptions options)
  {
    if (getMountedOptions(options.getType()) == null)
      op.getRequest().getSession().setAttribute(scope(options.getType()), options);
    else
      saveMounted(options);
  }

  public void saveMounted(BOptions options)
  {
    // Mounts a new copy rather than the caller's instance.
    options = (BOptions)options.newCopy();

    BOptions mounted = getMountedOptions(options.getType());
    // An existing mounted child is replaced in its own slot; otherwise the copy is added as a new
    // child with a null slot name.
    if (mounted != null)
      base.asComponent().set(mounted.getPropertyInParent(), options);
    else
      base.asComponent().add(null,options);
  }

  public BOptions getMountedOptions(Type type)
  {
    if (base instanceof BComponent)
    {
      BOptions[] list = (BOptions[])base.asComponent().getChildren(type.getTypeClass());
      // When several children of the type exist, the last one in the returned array is used; a
      // base that is not a BComponent yields null, so load and save then use the session.
      if (list.length > 0) return list[list.length-1];
    }
    return null;
  }

  public void saveDefault(BOptions options)
  {
    op.getRequest().getSession().setAttribute(scopeDefault(options.getType()), options);
  }

  public static String scope(Type type)
  {
    // Session key for per-type options, e.g. a type whose string form is mod:Foo maps to
    // mod:Foo-options; scopeDefault uses the -defaultOptions suffix for the same type.
    return type.toString() + "-options";
  }

  static String scopeDefault(Type type)
  {
    return type.toString() + "-defaultOptions";
  }

  public void saveAll()
  {
    // Unsupported here: this method always throws.
    throw new IllegalStateException("No saveAll");
  }

  private HxOp op;
  private BObject base;

}
