/*
 * Runs in the background to add, set or remove one named metadata property (a property whose flags
 * include 0x4000) on a chosen set of nav nodes and, if asked, on their descendants. The
 * constructor stores the command, value, flags, facets, requesting user and the nodes as
 * session-relative ords in job properties. run turns those ords back into the shared nodes array,
 * wraps the context with the stored user, and calls addMeta, editMeta or deleteMeta for each node.
 * Those methods recurse through children, share the volatile canceled flag, split their progress
 * range among children, and return the first exception, which run rethrows at the end.
 */
package com.tridium.workbench.metadata;

import javax.baja.job.BSimpleJob;
import javax.baja.job.JobCancelException;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.SlotPath;
import javax.baja.nav.BINavNode;
import javax.baja.security.BIProtected;
import javax.baja.security.BPermissions;
import javax.baja.security.PermissionException;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIPropertyContainer;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.DuplicateSlotException;
import javax.baja.sys.NoSuchSlotException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.Lexicon;

public class BMetadataJob
	extends BSimpleJob
{

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////
	static final Lexicon lex = Lexicon.make(BMetadataBrowser.class);
	/**
	 * Fallback icon that getIcon returns for any command value other than the three codes below.
	 */
	static final BIcon icon = BIcon.std("gears.png");
	/**
	 * Command icons come from lexicon text, so the icon resource is set by the lexicon entry, not
	 * here.
	 */
	static final BIcon addIcon = BIcon.make(lex.getText("metadataBrowser.commands.slotAdd.icon"));
	static final BIcon editIcon = BIcon.make(lex.getText("metadataBrowser.commands.slotEdit.icon"));
	static final BIcon removeIcon = BIcon.make(lex.getText("metadataBrowser.commands.slotRemove.icon"));

	/**
	 * Command codes stored in the command property; run and getIcon switch on them, and run does
	 * nothing for a negative code.
	 */
	static final int ADD_METADATA = 0;
	static final int EDIT_METADATA = 1;
	static final int REMOVE_METADATA = 2;

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "command"

  /**
   * Slot for the {@code command} property.
   * @see #getCommand
   * @see #setCommand
   */
  public static final Property command = newProperty(5, 0, null);

  /**
   * Get the {@code command} property.
   * @see #command
   */
  public int getCommand() { return getInt(command); }

  /**
   * Set the {@code command} property.
   * @see #command
   */
  public void setCommand(int v) { setInt(command, v, null); }

  //endregion Property "command"

  //region Property "navOrds"

  /**
   * Slot for the {@code navOrds} property.
   * @see #getNavOrds
   * @see #setNavOrds
   */
  public static final Property navOrds = newProperty(5, BOrdList.NULL, null);

  /**
   * Get the {@code navOrds} property.
   * @see #navOrds
   */
  public BOrdList getNavOrds() { return (BOrdList)get(navOrds); }

  /**
   * Set the {@code navOrds} property.
   * @see #navOrds
   */
  public void setNavOrds(BOrdList v) { set(navOrds, v, null); }

  //endregion Property "navOrds"

  //region Property "propName"

  /**
   * Slot for the {@code propName} property.
   * @see #getPropName
   * @see #setPropName
   */
  public static final Property propName = newProperty(5, "", null);

  /**
   * Get the {@code propName} property.
   * @see #propName
   */
  public String getPropName() { return getString(propName); }

  /**
   * Set the {@code propName} property.
   * @see #propName
   */
  public void setPropName(String v) { setString(propName, v, null); }

  //endregion Property "propName"

  //region Property "metadataValue"

  /**
   * Slot for the {@code metadataValue} property.
   * @see #getMetadataValue
   * @see #setMetadataValue
   */
  public static final Property metadataValue = newProperty(5, BString.DEFAULT, null);

  /**
   * Get the {@code metadataValue} property.
   * @see #metadataValue
   */
  public BValue getMetadataValue() { return get(metadataValue); }

  /**
   * Set the {@code metadataValue} property.
   * @see #metadataValue
   */
  public void setMetadataValue(BValue v) { set(metadataValue, v, null); }

  //endregion Property "metadataValue"

  //region Property "addOrSet"

  /**
   * Slot for the {@code addOrSet} property.
   * @see #getAddOrSet
   * @see #setAddOrSet
   */
  public static final Property addOrSet = newProperty(5, true, null);

  /**
   * Get the {@code addOrSet} property.
   * @see #addOrSet
   */
  public boolean getAddOrSet() { return getBoolean(addOrSet); }

  /**
   * Set the {@code addOrSet} property.
   * @see #addOrSet
   */
  public void setAddOrSet(boolean v) { setBoolean(addOrSet, v, null); }

  //endregion Property "addOrSet"

  //region Property "applyDescendants"

  /**
   * Slot for the {@code applyDescendants} property.
   * @see #getApplyDescendants
   * @see #setApplyDescendants
   */
  public static final Property applyDescendants = newProperty(5, true, null);

  /**
   * Get the {@code applyDescendants} property.
   * @see #applyDescendants
   */
  public boolean getApplyDescendants() { return getBoolean(applyDescendants); }

  /**
   * Set the {@code applyDescendants} property.
   * @see #applyDescendants
   */
  public void setApplyDescendants(boolean v) { setBoolean(applyDescendants, v, null); }

  //endregion Property "applyDescendants"

  //region Property "propFlags"

  /**
   * Slot for the {@code propFlags} property.
   * @see #getPropFlags
   * @see #setPropFlags
   */
  public static final Property propFlags = newProperty(5, 16384, null);

  /**
   * Get the {@code propFlags} property.
   * @see #propFlags
   */
  public int getPropFlags() { return getInt(propFlags); }

  /**
   * Set the {@code propFlags} property.
   * @see #propFlags
   */
  public void setPropFlags(int v) { setInt(propFlags, v, null); }

  //endregion Property "propFlags"

  //region Property "propFacets"

  /**
   * Slot for the {@code propFacets} property.
   * @see #getPropFacets
   * @see #setPropFacets
   */
  public static final Property propFacets = newProperty(5, BFacets.NULL, null);

  /**
   * Get the {@code propFacets} property.
   * @see #propFacets
   */
  public BFacets getPropFacets() { return (BFacets)get(propFacets); }

  /**
   * Set the {@code propFacets} property.
   * @see #propFacets
   */
  public void setPropFacets(BFacets v) { set(propFacets, v, null); }

  //endregion Property "propFacets"

  //region Property "username"

  /**
   * Slot for the {@code username} property.
   * @see #getUsername
   * @see #setUsername
   */
  public static final Property username = newProperty(5, "", null);

  /**
   * Get the {@code username} property.
   * @see #username
   */
  public String getUsername() { return getString(username); }

  /**
   * Set the {@code username} property.
   * @see #username
   */
  public void setUsername(String v) { setString(username, v, null); }

  //endregion Property "username"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMetadataJob.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  BINavNode[] nodes = null;
  /**
   * Set by doCancel on another thread and read by the job thread at each node, so volatile makes
   * the change visible without locking.
   */
  volatile boolean canceled = false;

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BMetadataJob()
  {
  }

  /**
   * Same as the full constructor with flags 16384 (0x4000, the metadata bit alone) and no facets.
   */
  public BMetadataJob(int command, BINavNode[] nodes, String propName, BValue value, boolean addOrSet, boolean applyDescendants, Context cx)
  {
    this(command, nodes, propName, value, addOrSet, applyDescendants, 16384, null, cx);
  }

  /**
   * Captures everything run needs as properties, so the job can be rebuilt from its property
   * values. Nodes are kept only as ords and are resolved again in retrieveNavNodes.
   */
  public BMetadataJob(int command, BINavNode[] nodes, String propName, BValue value, boolean addOrSet, boolean applyDescendants, int flags, BFacets facets, Context cx)
  {
    setCommand(command);

    // A null node array gives an empty ord list, and run then returns without doing anything.
    int len = (nodes != null ? nodes.length : 0);
    BOrd[] ords = new BOrd[len];
    for (int i = 0; i < len; i++)
      ords[i] = nodes[i].getNavOrd().relativizeToSession();
    setNavOrds( BOrdList.make(ords) );

    if (propName != null)
      setPropName(propName);
    // Stores value.newCopy(true) rather than the caller's instance; a null value leaves the
    // BString.DEFAULT default in place.
    if (value != null)
      setMetadataValue(value.newCopy(true));
    setAddOrSet(addOrSet);
    setApplyDescendants(applyDescendants);
    setPropFlags(flags);
    if (facets != null)
      setPropFacets(facets);

    // The requesting user's name is kept as a string. The context's user comes first, then a
    // BString "username" facet. With neither, username stays empty and makeUserContext returns the
    // run context unchanged.
    if (cx != null)
    {
      BUser user = cx.getUser();
      if (user != null)
        setUsername( user.getUsername() );
      else
      {
        BObject obj = cx.getFacet("username");
        if (obj instanceof BString)
          setUsername(((BString)obj).getString());
      }
    }
  }

////////////////////////////////////////////////////////////////
// Cancel
////////////////////////////////////////////////////////////////

  public void doCancel(Context cx)
  {
    // Set before the base cancel so any recursion still under way throws JobCancelException at its
    // next node.
    canceled = true;
    super.doCancel(cx);
  }

////////////////////////////////////////////////////////////////
// Run
////////////////////////////////////////////////////////////////

  public void run(Context context)
    throws Exception
  {
    Exception e = null;
    // Must come first: it fills the nodes array that the loops below and acceptChild read.
    retrieveNavNodes();
    int len = (nodes != null ? nodes.length : 0);
    // A negative command or no ords ends the job here with no log entry and no progress update.
    if ((getCommand() < 0) || (len < 1))
      return;
    // Each top-level node gets an equal share of 0..100. For example, with 4 nodes node i covers
    // 25*i to 25*(i+1), so node 1 covers 25 to 50.
    double progressEnd = 100, progressIncrement = progressEnd/len;

    // Every add, set and remove below runs under the stored user's context, so permission checks
    // use that user.
    Context cx = makeUserContext(context);
    // A command above 2 matches no case, so nothing is changed and progress still jumps to 100.
    switch(getCommand())
    {
      case ADD_METADATA:
        log().message("wbutil", "metadataBrowser.job.addSummary", new String[] {getPropName(), getMetadataValue().toString(cx)});
        for (int i = 0; i < len; i++) {
          Exception ex = addMeta(nodes[i], progressIncrement*i, progressIncrement*(i+1), cx);
          // Cancellation is also checked after each top-level node, so a cancel during the last
          // node's subtree still ends the job as canceled.
          if (canceled)
            throw new JobCancelException();
          // Only the first per-node failure is kept. Later ones are already logged and are
          // otherwise dropped.
          if (e == null)
            e = ex;
        }
        log().message("wbutil", "metadataBrowser.job.commandComplete");
        break;

      case EDIT_METADATA:
        log().message("wbutil", "metadataBrowser.job.editSummary", new String[] {getPropName(), getMetadataValue().toString(cx)});
        for (int i = 0; i < len; i++) {
          Exception ex = editMeta(nodes[i], progressIncrement*i, progressIncrement*(i+1), cx);
          if (canceled)
            throw new JobCancelException();
          if (e == null)
            e = ex;
        }
        log().message("wbutil", "metadataBrowser.job.commandComplete");
        break;

      case REMOVE_METADATA:
        log().message("wbutil", "metadataBrowser.job.removeSummary", new String[] {getPropName()});
        for(int i = 0; i < len; i++) {
          Exception ex = deleteMeta(nodes[i], progressIncrement*i, progressIncrement*(i+1), cx);
          if (canceled)
            throw new JobCancelException();
          if (e == null)
            e = ex;
        }
        log().message("wbutil", "metadataBrowser.job.commandComplete");
        break;
    }

    progress(100);
    // The job reports 100 percent before rethrowing, so a failed run still shows complete progress
    // with the first error.
    if (e != null)
      throw e;
  }

////////////////////////////////////////////////////////////////
// Add
////////////////////////////////////////////////////////////////

  Exception addMeta(BINavNode node, double progressStart, double progressEnd, Context cx)
  {
    // Cancellation is checked on entry to each node, so it stops a deep descendant walk between
    // nodes, not in the middle of a change.
    if (canceled)
      throw new JobCancelException();

    Exception e = null;
    try {
      if (node instanceof BIPropertyContainer)
      {
        BIPropertyContainer container = (BIPropertyContainer)node;
        Property prop = container.getProperty(getPropName());
        // A null facets property becomes Java null, so add and setFacets get no facets.
        BFacets facets = (getPropFacets().isNull() ? null : getPropFacets());
        BUser user = (cx != null) ? cx.getUser(): null;
        boolean permitted = true;

        // A missing property is added. Adding needs adminWrite on the node when the context has a
        // user and the node is protected; with no user, or an unprotected node, the add is
        // allowed.
        if (prop == null)  // add it
        {
          if (user != null && node instanceof BIProtected)
          {
            try {
              user.check( (BIProtected)node, BPermissions.adminWrite);
            } catch (PermissionException pe) {
              permitted = false;
            }
          }
          if (permitted)
          {
            // The 0x4000 bit is forced on, so the added property is always treated as metadata by
            // the later set, edit and remove steps.
            container.add(getPropName(), getMetadataValue().newCopy(true), getPropFlags() | 0x4000, facets, cx);
            log().success("wbutil", "metadataBrowser.job.added", new String[] {getPropName(), getNodeDisplayString(node, cx)});
          }
        }
        else if ((getAddOrSet()) && ((container.getFlags(prop) & 0x4000) != 0))  // exists and is flagged as metadata, so set it
        {
          // An existing metadata property is set only when addOrSet is true. A property with the
          // 0x100 flag bit needs only operatorWrite; any other needs adminWrite. A denied node is
          // skipped with no log entry.
          if (user != null && node instanceof BIProtected)
          {
            try {
              if ((container.getFlags(prop) & 0x100) != 0)
                user.check( (BIProtected)node, BPermissions.operatorWrite);
              else
                user.check( (BIProtected)node, BPermissions.adminWrite);
            } catch (PermissionException pe) {
              permitted = false;
            }
          }
          if (permitted)
          {
            container.set(prop, getMetadataValue().newCopy(true), cx);
            // The existing flags are replaced by propFlags plus 0x4000, not merged, unlike
            // editMeta which keeps the existing bits.
            container.setFlags(prop, 0x4000 | getPropFlags(), cx);
            // New facets go only on properties that are not frozen, since facets are changed here
            // through the container.
            if ((facets != null) && !prop.isFrozen())
              container.setFacets(prop, facets, cx);
            log().success("wbutil", "metadataBrowser.job.set", new String[] {getPropName(), getNodeDisplayString(node, cx)});
          }
        }
      }
    }
    catch (DuplicateSlotException dse) {
      // A duplicate slot, for example one added concurrently, is logged as a plain message and not
      // returned as a failure.
      log().message("wbutil", "metadataBrowser.job.alreadyExists", new String[] {getPropName(), getNodeDisplayString(node, cx)});
    }
    catch (Exception x) {
      log().failed("wbutil", "metadataBrowser.job.addFail", new String[] {getPropName(), getNodeDisplayString(node, cx)}, x);
      e = x;
    }

    // The walk into descendants runs even when this node failed or was not a property container,
    // so children are still handled.
    if (getApplyDescendants())
    {
      BINavNode[] children = findChildren(node);
      int len = (children != null ? children.length : 0);
      if(len > 0)
      {
        // The parent's range is split evenly. For example, a node covering 25 to 50 with 5
        // children gives each child 5, so child 2 covers 35 to 40.
        double progressIncrement = (progressEnd-progressStart)/len;
        for(int i = 0; i < children.length; i++)
        {
          // Unmounted components and nodes the user picked directly are skipped, so a picked node
          // is handled only once, from run.
          if(acceptChild(children[i]))
          {
            Exception ex = addMeta(children[i], progressStart+progressIncrement*i, progressStart+progressIncrement*(i+1), cx);
            if (e == null)
              e = ex;
          }
        }
      }
    }

    // The cast truncates, so a range end of 33.33 reports 33.
    progress((int)progressEnd);
    return e;
  }

////////////////////////////////////////////////////////////////
// Edit
////////////////////////////////////////////////////////////////

  Exception editMeta(BINavNode node, double progressStart, double progressEnd, Context cx)
  {
    if (canceled)
      throw new JobCancelException();

    Exception e = null;
    try {
      if(node instanceof BIPropertyContainer)
      {
        BIPropertyContainer container = (BIPropertyContainer)node;
        Property prop = container.getProperty(getPropName());
        BUser user = (cx != null) ? cx.getUser(): null;
        boolean permitted = true;

        if (prop != null)  // exists so edit it
        {
          // A property that exists but lacks the 0x4000 bit is left as it is.
          if ((container.getFlags(prop) & 0x4000) != 0)
          {
            if (user != null && node instanceof BIProtected)
            {
              try {
                if ((container.getFlags(prop) & 0x100) != 0)
                  user.check( (BIProtected)node, BPermissions.operatorWrite);
                else
                  user.check( (BIProtected)node, BPermissions.adminWrite);
              } catch (PermissionException pe) {
                permitted = false;
              }
            }
            if (permitted)
            {
              container.set(prop, getMetadataValue().newCopy(true), cx);
              // Existing flag bits are kept and 0x4000 is ORed in.
              container.setFlags(prop, container.getFlags(prop) | 0x4000, cx);
              log().success("wbutil", "metadataBrowser.job.set", new String[] {getPropName(), getNodeDisplayString(node, cx)});
            }
          }
        }
        else if (getAddOrSet())  // does not exist, so add
        {
          if (user != null && node instanceof BIProtected)
          {
            try {
              user.check( (BIProtected)node, BPermissions.adminWrite);
            } catch (PermissionException pe) {
              permitted = false;
            }
          }
          if (permitted)
          {
            // A fixed 16384 (0x4000) is used here, so unlike addMeta the propFlags and propFacets
            // settings are ignored.
            container.add(getPropName(), getMetadataValue().newCopy(true), 16384, null, cx);
            log().success("wbutil", "metadataBrowser.job.added", new String[] {getPropName(), getNodeDisplayString(node, cx)});
          }
        }
      }
    }
    catch(Exception x) {
      // Any failure, including a duplicate slot, is logged and kept as this node's error.
      log().failed("wbutil", "metadataBrowser.job.setFail", new String[] {getPropName(), getNodeDisplayString(node, cx)}, x);
      e = x;
    }


    if (getApplyDescendants())
    {
      BINavNode[] children = findChildren(node);
      int len = (children != null ? children.length : 0);
      if(len > 0)
      {
        double progressIncrement = (progressEnd-progressStart)/len;
        for(int i = 0; i < children.length; i++)
        {
          if(acceptChild(children[i]))
          {
            Exception ex = editMeta(children[i], progressStart+progressIncrement*i, progressStart+progressIncrement*(i+1), cx);
            if (e == null)
              e = ex;
          }
        }
      }
    }

    progress((int)progressEnd);
    return e;
  }

////////////////////////////////////////////////////////////////
// Delete
////////////////////////////////////////////////////////////////

  Exception deleteMeta(BINavNode node, double progressStart, double progressEnd, Context cx)
  {
    if (canceled)
      throw new JobCancelException();

    Exception e = null;
    try {
      if(node instanceof BIPropertyContainer)
      {
        BIPropertyContainer container = (BIPropertyContainer)node;
        Property prop = container.getProperty(getPropName());
        // Properties without the metadata bit are never removed, even if the name matches.
        if ((prop != null) && (container.getFlags(prop) & 0x4000) != 0)
        {
          BUser user = (cx != null) ? cx.getUser(): null;
          boolean permitted = true;
          if (user != null && node instanceof BIProtected)
          {
            try {
              user.check( (BIProtected)node, BPermissions.adminWrite);
            } catch (PermissionException pe) {
              permitted = false;
            }
          }
          if (permitted)
          {
            container.remove(getPropName(), cx);
            log().success("wbutil", "metadataBrowser.job.removed", new String[] {getPropName(), getNodeDisplayString(node, cx)});
          }
        }
      }
    }
    catch (NoSuchSlotException nsse) {
      // A slot that vanished between the lookup and the remove is logged as a message, not
      // returned as a failure.
      log().message("wbutil", "metadataBrowser.job.notExists", new String[] {getPropName(), getNodeDisplayString(node, cx)});
    }
    catch(Exception x) {
      log().failed("wbutil", "metadataBrowser.job.removeFail", new String[] {getPropName(), getNodeDisplayString(node, cx)}, x);
      e = x;
    }

    if (getApplyDescendants())
    {
      BINavNode[] children = findChildren(node);
      int len = (children != null ? children.length : 0);
      if(len > 0)
      {
        double progressIncrement = (progressEnd-progressStart)/len;
        for(int i = 0; i < children.length; i++)
        {
          if(acceptChild(children[i]))
          {
            Exception ex = deleteMeta(children[i], progressStart+progressIncrement*i, progressStart+progressIncrement*(i+1), cx);
            if (e == null)
              e = ex;
          }
        }
      }
    }

    progress((int)progressEnd);
    return e;
  }

////////////////////////////////////////////////////////////////
// Nav Node Utility Methods
////////////////////////////////////////////////////////////////

  String getNodeDisplayString(BINavNode node, Context cx)
  {
    if (node == null)
      return null;
    BOrd ord = node.getNavOrd();
    if ((ord != null) && !ord.isNull())
      return ord.relativizeToSession().toString(cx);
    if (node instanceof BComponent)
    {
      BComponent comp = (BComponent)node;
      SlotPath path = comp.getSlotPath();
      if (path != null)
        return path.toDisplayString();
    }
    if (node instanceof BIPropertyContainer)
      return ((BIPropertyContainer)node).getDisplayName(cx);
    return null;
  }

  /**
   * Relies on nodes being filled by retrieveNavNodes before any recursion. Identity comparison
   * (==) means a different object for the same component is not excluded.
   */
  boolean acceptChild(BINavNode node)
  {
    if (node instanceof BComponent)
    {
      BComponent child = (BComponent)node;
      if(!child.isMounted())
        return false;
    }
    // Do not allow traversal if this node was specified by the user...
    int len = nodes.length;
    for (int i = 0; i < len; i++)
    {
      if (node == nodes[i])
        return false;
    }
    return true;
  }

  /**
   * For components only child components are walked. Other nav nodes use their nav children, which
   * may be null; callers treat null as no children.
   */
  BINavNode[] findChildren(BINavNode node)
  {
    if (node instanceof BComponent)
      return ((BComponent)node).getChildComponents();
    else
      return node.getNavChildren();
  }

  BINavNode[] retrieveNavNodes()
  {
    BOrdList list = getNavOrds();
    int len = list.size();
    nodes = new BINavNode[len];
    for (int i = 0; i < len; i++)
    {
      // Each ord is resolved with this job as base and must resolve to a BINavNode, or the cast
      // throws out of run.
      nodes[i] = (BINavNode)list.get(i).get(this);
    }
    return nodes;
  }

  /**
   * Returns the object's permissions in the given context. It falls back to BPermissions.all when
   * the object is not protected or when the lookup throws.
   */
  static BPermissions getPermissionsFor(Object object, Context cx)
  {
    try {
      if (object instanceof BIProtected)
        return ((BIProtected)object).getPermissions(cx);
    } catch (Exception e) {};
    return BPermissions.all;
  }

////////////////////////////////////////////////////////////////
// User - Context management
////////////////////////////////////////////////////////////////

  /**
   * Wraps the given context with the job's stored user, if that user
   * can be found; otherwise returns the given context unchanged.
   */
  Context makeUserContext(Context context)
  {
    String user = getUsername();
    if ((user == null) || (user.length() < 1))
      return context;
    // The stored name is looked up in the user service at run time. If no such user exists, the
    // unwrapped context is used and no user-based checks apply.
    BUserService userService = BUserService.getService();
    BUser usr = userService.getUser(user);
    if (usr == null)
      return context;
    else
      return new MetadataContext(context, usr);
  }

  /**
   * Context that reports the job's user in place of the base context's user. It delegates facets
   * and language to a base that also carries a "username" facet.
   */
  static class MetadataContext
    implements Context
  {
    public MetadataContext(Context cx, BUser user)
    {
      this.user = user;
      // The username facet is layered over the caller's context, so getFacet("username") on this
      // context gives the stored user's name.
      if (user != null)
        this.cx = new BasicContext(cx, BFacets.make("username", BString.make(user.getUsername())));
      else
        this.cx = cx;
    }

    public Context getBase() { return cx; }

    /**
     * The stored user takes priority. The base context's user is consulted only when none was
     * given.
     */
    public BUser getUser()
    {
      if (user != null)
        return user;
      if (cx != null)
        return cx.getUser();
      return null;
    }

    public BFacets getFacets()
    {
      if (cx != null)
        return cx.getFacets();
      return BFacets.NULL;
    }

    public BObject getFacet(String key)
    {
      return getFacets().get(key);
    }

    /**
     * Language comes from the base context when there is one, and from the user only when the base
     * is null.
     */
    public String getLanguage()
    {
      if (cx != null)
        return cx.getLanguage();
      else if (user != null)
        return user.getLanguage();
      return null;
    }

    BUser user;
    Context cx;
  }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  @Override
  public BIcon getIcon()
  {
    // Picks the icon from the command property, so a job shows the icon of the action it performs.
    switch(getCommand())
    {
      case ADD_METADATA:
        return addIcon;
      case EDIT_METADATA:
        return editIcon;
      case REMOVE_METADATA:
        return removeIcon;
      default:
        return icon;
    }
  }

}
