/*
 * Walks an oBIX server's object tree from a starting href and turns what it reads into a tree of
 * BObixHistoryDiscoveryResult components. doDiscover reads the href given as the job argument and
 * stores the root under the "result" slot. result() recurses into child objects that carry an href
 * and records ref children only as href strings. The fetch action later resolves those strings one
 * level at a time when BObixHistoryDiscoveryResult.getChildren asks for them. The no-arg
 * constructor leaves ext unset, so only jobs built with an extension can read.
 */
package com.tridium.obix.driver.history;

import com.tridium.obix.driver.util.BObixDiscoveryJob;

import javax.baja.naming.SlotPath;
import javax.baja.obix.driver.BObixClient;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import obix.Obj;
import obix.Uri;

public class BObixHistoryDiscoveryJob extends BObixDiscoveryJob
{   
	
  public  BObixHistoryDiscoveryResult fetch(BString href) { return (BObixHistoryDiscoveryResult) invoke(fetch, href, null); }
  /**
   * Takes the href to read, defaulting to an empty string.
   */
  public  static  final Action  fetch = newAction(0, BString.make(""), null);
  public  Type  getType() { return TYPE; }
  public  static  final Type  TYPE = Sys.loadType(BObixHistoryDiscoveryJob.class);

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BObixHistoryDiscoveryJob() { }
  
  public BObixHistoryDiscoveryJob(BObixHistoryDeviceExt ext, BValue args)
  {
    super(ext.getObixNetwork());
    this.ext = ext;
    this.args = args;
  }

////////////////////////////////////////////////////////////////
// BDiscoveryJob
////////////////////////////////////////////////////////////////
  
  public void doDiscover()
  {
    try
    {
      progress(25);
      // The argument's string form is used as the href, which for jobs from the device extension
      // is the client's lobby value.
      BObixHistoryDiscoveryResult res = read(args.toString(null), Context.decoding);
      progress(75);
      // The stored result may be null when the root yields no kids and no query, because result()
      // prunes such nodes.
      addResult("result", res);
      success();
    }
    catch(Throwable t)
    {
      failed(t);
    }
  }

  public BObixHistoryDiscoveryResult doFetch(BString href)
  {
    try
    {
      return read(href.getString(), Context.decoding);
    }
    catch(Throwable t)
    {
      // A failed fetch marks the whole job failed and returns null, and getChildren then drops
      // that entry.
      t.printStackTrace();
      failed(t);
      return null;
    }
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public BObixHistoryDiscoveryResult getResult() { return (BObixHistoryDiscoveryResult)get("result"); }
  
////////////////////////////////////////////////////////////////
// Object Model Building
////////////////////////////////////////////////////////////////

  protected BObixHistoryDiscoveryResult read(String href, Context cx)
    throws Exception
  {
    // Reads the object over the client's connection, and result() then converts it together with
    // all non-ref descendants.
    Obj obj = ext.getObixClient().obixRead(new Uri(href));
    return result(obj);
    
  }

  private BObixHistoryDiscoveryResult result(Obj obj)
    throws Exception
  {
    BObixClient client = ext.getObixClient();
    boolean isQuery = false;
    
    BObixHistoryDiscoveryResult res = new BObixHistoryDiscoveryResult();
    // Stores the href relative to the client, so later fetches go through the same client.
    res.setHref(client.getRelativeUri(obj.getNormalizedHref()).get());
    
    // An unnamed lobby object is labelled "lobby", and any other unnamed object keeps the empty
    // default.
    if(obj.getName()!=null)
      res.setObixName(obj.getName());
    else
    if(obj.is(lobby))
      res.setObixName("lobby");    
    
    // Objects implementing the obix:History contract supply a query href and start, end and count
    // as display text. Only a query child with an href marks the node as a history.
    if(obj.getIs() != null && obj.getIs().contains(historyQuery))
    {   	
    	Obj tmp = obj.get("query");
    	if(tmp != null && tmp.getHref() != null)
    	{
    		res.setQuery(client.getRelativeUri(tmp.getNormalizedHref()).get());
    		isQuery = true;
    	}    	
    	tmp = obj.get("start");
    	if(tmp != null && !tmp.isNull())
    	{
    		res.setStart(tmp.toDisplayString());
    	}
    	tmp = obj.get("end");
    	if(tmp != null && !tmp.isNull())
    	{
    		res.setEnd(tmp.toDisplayString());
    	}    	
    	tmp = obj.get("count");
    	if(tmp != null && !tmp.isNull())
    	{
    		res.setCount(tmp.toDisplayString());
    	}    	
    }

    Obj[] kids = obj.list();
    BComponent children = res.getKids();
    int count=0;

    for(int i=0; i<kids.length; ++i)
    {
      // Operations and feeds are not browsable data, so they are left out of the tree.
      if (kids[i].isOp() || kids[i].isFeed())
        continue;

      // The slot name falls back from name to display name to element name, and is then escaped to
      // be a legal slot name.
      String name = kids[i].getName();
      if(name==null || name.equals("")) name = kids[i].getDisplayName();
      if(name==null || name.equals("")) name = kids[i].getElement();
      name = SlotPath.escape(name);

      // Each child slot name gets a trailing question mark.
      name += "?";
      // A ref child is stored only as its href string and read later through fetch. Any other
      // child with an href is read right away by recursion, and children with neither are dropped.
      if (kids[i].isRef())
      {
        if (kids[i].getNormalizedHref() != null)
        {
          children.add(name, BString.make(kids[i].getNormalizedHref().get()));
          count++;
        }
      }
      else
      if (kids[i].getHref() != null)
      {
        BObixHistoryDiscoveryResult hr = result(kids[i]);
        if (hr!=null) { children.add(name, hr); count++; }
      }
    }

    // Prunes empty branches: a node with no kept children that is not a history returns null, so
    // its parent omits it.
    if (count == 0 && !isQuery) return null;
    return res;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  private static Uri lobby = new Uri("obix:Lobby");
  /**
   * Contract URI that marks history objects, whose query, start, end and count children are read.
   */
  private static Uri historyQuery = new Uri("obix:History");
    
  protected BValue args;
  protected BObixHistoryDeviceExt      ext;
}
