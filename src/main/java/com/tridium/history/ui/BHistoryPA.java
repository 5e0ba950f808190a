/*
 * Splits a history ord into path bar segments, one agent per level from the history space root
 * down to the current item. explode inspects the HistoryQuery: a space query gives a single
 * segment, and a folder query gives the root plus each parent folder. Device and history queries
 * add folder or device segments. When there is no folder path but the history service reports
 * history groups, a "///" default folder segment is inserted. The group names come from the
 * resolved object, or from the service found under base when that object has no session.
 */
package com.tridium.history.ui;

import com.tridium.workbench.pathbar.BPathBarAgent;

import javax.baja.history.BHistoryService;
import javax.baja.history.HistoryQuery;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BHistoryPA 
  extends BPathBarAgent
{ 

///////////////////////////////////////////////////////////////////////////
// Type 
///////////////////////////////////////////////////////////////////////////

  @Override
public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BHistoryPA.class);
   
///////////////////////////////////////////////////////////////////////////
// Explode 
///////////////////////////////////////////////////////////////////////////
 
  @Override
public BPathBarAgent[] explode()
  { 
    BOrd base = base();
    BPathBarAgent[] agents = null;

    // Every segment is a new BHistoryPA built from base with a narrower HistoryQuery, and the last
    // segment is always this agent. A query of none of the four kinds returns null.
    HistoryQuery history = (HistoryQuery)query();

    if (history.isSpaceQuery())
    {
      agents = new BPathBarAgent[]{this};
    }
    else if (history.isHistoryFolderQuery())
    {
      // For example, folder path {"a","b"} gives three agents: root "", "//a", and this agent for
      // b. The loop stops one short because the last folder is this query.
      String[] folderNames = history.getHistoryFolderPath();   
      int len = folderNames.length;
      agents = new BPathBarAgent[len + 1];
      agents[0] = BPathBarAgent.make(new BHistoryPA(), base, new HistoryQuery("")); 
      // Segment text starts as "/" and each folder adds "/name", so the first folder gives "//a".
      StringBuffer navName = new StringBuffer();;
      navName.append("/");   
      for (int i = 0; i < len - 1; i++)
      {
        navName.append("/").append(folderNames[i]);
        agents[i + 1] = BPathBarAgent.make(new BHistoryPA(), base, new HistoryQuery(navName.toString())); 
      }    
      agents[len] = this;
    }
    else if (history.isDeviceQuery())
    {
      String[] folderNames = history.getHistoryFolderPath();
      // there is a fake folder for the default history group
      if (folderNames == null || folderNames.length < 1)
      {
        // Group names are read from the resolved object. When it has no session, the history
        // service is looked up under base instead; a lookup error leaves the resolved object as it
        // was.
        BObject resolved = resolved();
        try
        {
          BISession session = BOrd.toSession(resolved);
          if (session == null)
          {
            BOrd ord = BOrd.make(base,"service:history:HistoryService");
            resolved = ord.get();
          }
        }
        catch (Exception e) {}
        String[] groupNames = BHistoryService.getHistoryGroupNames(resolved);
        if (groupNames != null && groupNames.length > 0)
        {
          // The default folder is the single name "/", which the loop below turns into the "///"
          // segment.
          folderNames = new String[]{"/"};
        }
      }
      // For example, folder path {"a"} gives len + 2 = 3 agents: root "", "//a", and this device.
      if (folderNames != null)
      {
        int len = folderNames.length;
        agents = new BPathBarAgent[len + 2];
        agents[0] = BPathBarAgent.make(new BHistoryPA(), base, new HistoryQuery("")); 
        StringBuffer navName = new StringBuffer();;
        navName.append("/");   
        for (int i = 0; i < len; i++)
        {
          navName.append("/").append(folderNames[i]);
          agents[i + 1] = BPathBarAgent.make(new BHistoryPA(), base, new HistoryQuery(navName.toString())); 
        }    
        agents[len + 1] = this;    
      }
      else
      {
        // With no folders and no groups, the path is just the root and this agent.
        agents = new BPathBarAgent[2];
        agents[0] = BPathBarAgent.make(new BHistoryPA(), base, new HistoryQuery("")); 
        agents[1] = this;    
      }
    }
    else if (history.isHistoryQuery())
    {
      String[] folderNames = history.getHistoryFolderPath();   
      // defaultFolder is true when the first folder is "/". With no folder path, it depends on
      // whether the history service reports any groups.
      boolean inFolder = (folderNames!=null && folderNames.length>0);
      boolean defaultFolder = inFolder && folderNames[0].equals("/");
      if (!inFolder && !defaultFolder)
      {
        BObject resolved = resolved();
        try
        {
          BISession session = BOrd.toSession(resolved);
          if (session == null)
          {
            BOrd ord = BOrd.make(base,"service:history:HistoryService");
            resolved = ord.get();
          }
        }
        catch (Exception e) {}
        String[] groupNames = BHistoryService.getHistoryGroupNames(resolved);
        defaultFolder = groupNames != null && groupNames.length > 0;
      }
      //when specified we own "/" in the bql folder, otherwise we never return "/" for orphan histories
      if (inFolder && !defaultFolder)
      {
        // Folders other than the default give the root, one segment per folder, and this agent;
        // for example, {"a"} gives "", "//a" and the history.
        int len = folderNames.length;
        agents = new BPathBarAgent[len + 2];
        agents[0] = BPathBarAgent.make(new BHistoryPA(), base, new HistoryQuery("")); 
        StringBuffer navName = new StringBuffer();;
        navName.append("/");   
        for (int i = 0; i < len; i++)
        {
          navName.append("/").append(folderNames[i]);
          agents[i + 1] = BPathBarAgent.make(new BHistoryPA(), base, new HistoryQuery(navName.toString())); 
        }    
        agents[len + 1] = this;    
      }
      else
      {                                   
        // Otherwise the path is the root, an optional "///" default folder, the device and this
        // agent, so 3 or 4 agents. For example, device "dev" with groups gives "", "///", "/dev"
        // and the history.
        int len = (defaultFolder) ? 4 : 3;
        
        String s = history.getDeviceName();
        // Device names starting with "^" or "@" are used as the query text unchanged; others get a
        // leading "/".
        if (!s.startsWith("^") && !s.startsWith("@"))
          s = "/" + s;
        agents = new BPathBarAgent[len];
        agents[0] = BPathBarAgent.make(new BHistoryPA(), base, new HistoryQuery(""));
        if (defaultFolder)
        {
          // With 4 agents, len - 3 is index 1, right after the root.
          agents[len - 3] = BPathBarAgent.make(new BHistoryPA(), base, new HistoryQuery("///"));
        }
        agents[len - 2] = BPathBarAgent.make(new BHistoryPA(), base, new HistoryQuery(s));
        agents[len - 1] = this;
      }
    }
    return agents;
  }  
}
