/*
 * Joins a subordinate station to this supervisor. A queued job opens one Fox session to the
 * subordinate, asks it for join info and reads its station bog file. It decodes that file locally,
 * skipping blacklisted legacy types and possibly swapping the station for an edge-lite variant,
 * then adds or merges the decoded station under the Niagara network. It then resolves the
 * subordinate's export tags that have an ok status and name this supervisor, and runs them through
 * preJoin, join and postJoin in three ordered passes, removing targets from earlier joins that no
 * tag registered this time. On success it records the join time and fires a completion event; on
 * failure it raises an alert and rethrows; the finally block drops subscriptions, disengages the
 * session, updates the category service and audits the outcome when an auditor exists.
 */
package com.tridium.exporttags;

import com.tridium.exporttags.category.BCategoryFilter;
import com.tridium.exporttags.util.BConnectInfo;
import com.tridium.exporttags.util.BJoinInfo;
import com.tridium.exporttags.util.BJoinReqInfo;
import com.tridium.exporttags.util.BSimplePairList;
import com.tridium.exporttags.util.BStationInformation;
import com.tridium.exporttags.util.ExportTagException;
import com.tridium.exporttags.util.ExportTagUtil;
import com.tridium.file.types.bog.BBogFile;
import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.Fox;
import com.tridium.fox.session.FoxAuthenticationException;
import com.tridium.fox.session.FoxSession;
import com.tridium.fox.sys.BFoxChannel;
import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.nd.BNiagaraEdgeLiteStation;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.BNiagaraStationFolder;
import com.tridium.sys.engine.EngineUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.baja.alarm.AlarmSupport;
import javax.baja.category.BCategoryMask;
import javax.baja.category.BCategoryService;
import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.TableCursor;
import javax.baja.data.BIDataValue;
import javax.baja.file.BIFile;
import javax.baja.fox.BFoxProxySession;
import javax.baja.io.ValueDocDecoder;
import javax.baja.naming.BOrd;
import javax.baja.naming.BatchResolve;
import javax.baja.nre.util.Array;
import javax.baja.security.AuditEvent;
import javax.baja.security.Auditor;
import javax.baja.security.BClientCredentials;
import javax.baja.security.BPassword;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.space.BComponentSpace;
import javax.baja.space.Mark;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLink;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.LinkCheck;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;
import javax.baja.util.Version;
import javax.baja.xml.XException;

/**
 * This class is responsible for handling the process of joining
 * a subordinate to its supervisor.
 */
public final class BSupervisorJoinJob
  extends BJoinJob
{

  /**
   * Action whose callback, doQueryJoinJobInfo, returns a snapshot of the job's progress text and
   * state.
   */
  public static final Action queryJoinJobInfo = newAction(4, null);

  public BComponent queryJoinJobInfo() { return (BComponent)invoke(queryJoinJobInfo, null, null); }

//endregion Action Slots
  
//region Type
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSupervisorJoinJob.class);
  public BSupervisorJoinJob() {}
  /**
   * Treats the join as not coming from the join action, which leaves the default-password reminder
   * possible when authentication fails.
   */
  public BSupervisorJoinJob(BSupervisorExportTagNetworkExt superExt, BConnectInfo connectInfo){
    this(superExt, connectInfo, false);
  }
  /**
   * fromJoinAction is read only in the failure path, where true suppresses the credential
   * reminders; the job's log limit is copied from the extension.
   */
  public BSupervisorJoinJob(BSupervisorExportTagNetworkExt superExt, BConnectInfo connectInfo, boolean fromJoinAction)
  { 
    this.superExt     = superExt;
    this.connectInfo  = connectInfo;
    this.fromJoinAction = fromJoinAction;
    setLogLimit(superExt.getLogLimit());// set the log limit of this job to the log limit of the ExtendedNetwork
  }
  
  /**
   * Hands the job to the extension's worker instead of running it inline, so progress reads as
   * queued until run picks it up.
   */
  protected void postAsync() { 
	  setCurrentProgress(BFormat.getLexiconPattern(moduleName, "supervisorJoinJob.queued", null));
	  superExt.getWorker().post(this);
  }
//endregion Overrided from BJoinJob
  
//region Run
  
  public void run(Context cx) throws Exception
  {
	// A job cancelled while waiting in the queue exits before connecting; the same isAlive check
	// is repeated between stages, so cancellation takes effect at the next stage boundary.
	if(!isAlive()){
		return;
	}
	
    setCurrentProgress(BFormat.getLexiconPattern(moduleName, "jobTracker.running", null));

		log().success(moduleName, "supervisorJoinJob.launchedSupJob");
		
    // Check if station exists and use existing station connection info if it does
    BNiagaraNetwork niagaraNetwork = (BNiagaraNetwork) Sys.getService(BNiagaraNetwork.TYPE);
    // An existing local station with the requested name that already has a username supplies the
    // address, port, credentials and Foxs flag, overwriting connectInfo so a rejoin reuses stored
    // settings; usingCurrentStationConnectInfo later rules out the password reminder.
    BNiagaraStation currentStation = (BNiagaraStation) niagaraNetwork.getStation(connectInfo.getStationName());
    boolean usingCurrentStationConnectInfo = false;
    if (currentStation != null) {
      log().success(moduleName, "supervisorJoinJob.foundStation", currentStation.toPathString());
      if (currentStation.getClientConnection().getCredentials().getUsername().length() > 0) {
        connectInfo.setHostOrd(currentStation.getAddress());
        connectInfo.setPort(currentStation.getClientConnection().getPort());
        connectInfo.setCredentials(currentStation.getClientConnection().getCredentials());
        connectInfo.setUseFoxs(currentStation.getClientConnection().getUseFoxs());
        log().success(moduleName, "supervisorJoinJob.useExistingConnDetails");
        usingCurrentStationConnectInfo = true;
      }
    }

    // One proxy session carries every remote call below; the interest string is built from this
    // job's path and is released in finally.
    BFoxSession session = (BFoxSession) BFoxProxySession.make(connectInfo.getHostFromOrd(), connectInfo.getPort(),
        connectInfo.getUseFoxs(), connectInfo.getCredentials());
    String sessionInterest = "supervisorJoinJob_" + this.toPathString();

    // The subscriber ignores events; it only keeps the remote station, supervisor station record,
    // export tags and profile subscribed for the job, and unsubscribeAll in finally releases them
    // all at once.
    Subscriber sub = new Subscriber()
    {
      public void event(BComponentEvent event) {}
    };

    boolean success = false;

    try{
      log().message(moduleName, "supervisorJoinJob.attemptSubordinateConnect", new String[] {
          connectInfo.getHostOrd().toString(),
          String.valueOf(connectInfo.getPort()),
          String.valueOf(connectInfo.getUseFoxs()) }
      );

  	  // Make a connection.  The same session is used for all interactions.
      session.getConnection().setAuthenticationClient(session.getConnection());
  	  // Connects without retrying, so a bad password fails at once as a FoxAuthenticationException
  	  // handled in the catch below.
  	  session.engageNoRetry(sessionInterest);

  	  // Resolve the remote station
  	  BStation base = (BStation) BOrd.make("station:|slot:/").get(session);
  	  sub.subscribe(base);

  	  // The station reached must carry the requested name, e.g. asking for "A" but reaching a
  	  // station named "B" fails with both names in the error.
  	  if (!connectInfo.getStationName().equals(base.getStationName()))
        throw new ExportTagException("supervisorJoinJob.stationNameMismatch",
                                     new String[]{connectInfo.getStationName(), base.getStationName()});

      log().success(moduleName, "supervisorJoinJob.madeConnection", base.getStationName());

      if(!isAlive()){
    	  return;
      }

  	  // Get the subordinate.
  	  BSubordinateExportTagNetworkExt subExt = (BSubordinateExportTagNetworkExt)BOrd.make("service:exportTags:SubordinateExportTagNetworkExt").get(base);

  	  BJoinInfo info;

  	  try 
  	  {    		
  		// The request carries this station's name and the extension's folder path; the reply
  		// supplies the station file ord, target folder path, display name and the subordinate's
  		// record of this supervisor.
  		info = subExt.getJoinInfo(new BJoinReqInfo(Sys.getStation().getStationName(), superExt.getStationFolderPath()));	
  	  } catch (BajaRuntimeException re) 
  	  {
  		  // The remote call's cause (or the call's own error if it has none) is rethrown so its message becomes the job's failure cause.
  		  Throwable cause = re.getCause() != null ? re.getCause() : re;
  		  throw new Exception(cause.getMessage(), cause);
  	  }
  	  
  	  base.getComponentSpace().sync();

      // Get the subordinate's station file
      BIFile stationFile;
      try
      {
        // Any failure resolving the file becomes a stationFileNotExist error that names the ord.
        stationFile = (BIFile)info.getStationFile().get(session);
      }
      catch(Exception e)
      {
        throw new ExportTagException("stationFileNotExist", info.getStationFile().toString(), e);
      }

      // Only bog files can be fed to the ValueDocDecoder below.
      if(!(stationFile instanceof BBogFile))
        throw new ExportTagException("stationFileNotABog");


      FoxMessage remoteHello = null;
      try
      {
        // If the remote hello can't be read, remoteHello stays null and is still passed on; the
        // type of the instance returned decides whether decoded BNiagaraStation values are swapped
        // for edge-lite stations.
        remoteHello = session.getConnection().session().getRemoteHello();
      }
      catch(Exception e){}
      boolean  swapForEdgeLite = BNiagaraEdgeLiteStation.getSuitableNiagaraStationInstance(remoteHello).getType().is(BNiagaraEdgeLiteStation.TYPE);

      // Create BComponent from the stationFile Bog
      ValueDocDecoder decoder = new ValueDocDecoder(stationFile);
      // The resolver collects what it skips; these are logged later, once the station's final
      // location is known.
      BlacklistTypeResolver typeResolver = new BlacklistTypeResolver(swapForEdgeLite);
      decoder.setTypeResolver(typeResolver);
      BComponent root = (BComponent)decoder.decodeDocument();
      // The decoded root is mounted in a standalone component space before its links are
      // activated.
      BComponentSpace space = new BComponentSpace("foo", null, BOrd.make("foo:"));
      space.setRootComponent(root);
      EngineUtil.activateLinks(root);

      // Find the subordinate's station
  	  BNiagaraStation[] stats = (BNiagaraStation[]) root.getChildren(BNiagaraStation.class);
  	  // Only the first BNiagaraStation child of the decoded root is used; a file with none is
  	  // rejected.
  	  if (stats.length <= 0)
  	    throw new ExportTagException("supervisorJoinJob.noStationInSubordinateFile");
  	  BNiagaraStation station = stats[0];
  	  
      // Get the suggested parent we will import the station under.
  	  BComponent parent = ExportTagUtil.createFolderPath(niagaraNetwork, superExt, info.getStationFolderPath(), BNiagaraStationFolder.TYPE, cx);
  	  
  	  // Update the display names
  	  ExportTagUtil.updateDisplayNames(parent, connectInfo.getStationName(), info.getStationDisplayName());

  	  // Skipped elements are reported under parent path + "/" + station name, where the station
  	  // will live after the copy or merge.
  	  String basePathString = parent.toPathString() + '/' + connectInfo.getStationName();
  	  typeResolver.skippedElements.forEach(skipped -> skipped.log(this, basePathString, cx));

  	  // A new station is copied in under the requested name; an existing one is first moved if its
  	  // folder differs, then merged, and the merge leaves address, port, credentials and Foxs flag
  	  // untouched.
  	  if (currentStation == null)
  	  {
        // Copy the subordinate's station under the parent
        Mark mark = new Mark(station, connectInfo.getStationName());
        mark.copyTo(parent, cx);
  	    currentStation = (BNiagaraStation) parent.get(connectInfo.getStationName());
        log().success(moduleName, "supervisorJoinJob.addedStation", currentStation.toPathString());
  	  }
  	  else
  	  {
        // look to see if the current folder matches the folder the station file is wanted to be at
        if(!parent.getSlotPathOrd().equals(currentStation.getParent().asComponent().getSlotPathOrd()))
        {
          Mark mark = new Mark(currentStation, currentStation.getName());
          mark.moveTo(parent, cx);

          log().success(moduleName, "supervisorJoinJob.movedStation", currentStation.toPathString());
        }

        // Merge the new station with the existing station.
        setCurrentProgress(BFormat.getLexiconPattern(moduleName, "supervisorJoinJob.merging", null));
  	    merge(station, currentStation, cx);
        log().success(moduleName, "supervisorJoinJob.mergedStation", currentStation.toPathString());
  	  }

  	  setCurrentProgress(BFormat.getLexiconPattern(moduleName, "jobTracker.running", null));
  	  		
  	  // Connection settings from connectInfo are applied only when the station still has no
  	  // username; a station that already has one keeps its own.
  	  if(currentStation.getClientConnection().getCredentials().getUsername().length() == 0)
  	  {
  		currentStation.setAddress(connectInfo.getHostOrd());
  		currentStation.getClientConnection().setCredentials(connectInfo.getCredentials());
  		currentStation.getClientConnection().setPort(connectInfo.getPort());
  		currentStation.getClientConnection().setUseFoxs(connectInfo.getUseFoxs());
  	  }
  	  // Enabling and pinging lets the local station start its connection to the subordinate.
  	  currentStation.setEnabled(true);
  	  currentStation.ping();
  	  
  	  // keep track of the old export tags
  	  Array<BNiagaraExportTag.TargetInfo> oldTargetArray = new Array<BNiagaraExportTag.TargetInfo>(BNiagaraExportTag.TargetInfo.class);
  	  // Snapshot of the targets registered by earlier joins, read from targetSlotInfoList entries
  	  // across the station tree; compared with this join's targets after the join pass.
  	  findExportTagTargetInfos(currentStation, oldTargetArray);

      // The subordinate's record of this supervisor must carry a BJoinProfile mix-in; it supplies
      // the station info merged below and is told when the join completes.
      BNiagaraStation subordinateSupervisorStation = (BNiagaraStation)info.getSupervisorStation().get(base);
      sub.subscribe(subordinateSupervisorStation);
      BJoinProfile profile = (BJoinProfile)subordinateSupervisorStation.getMixIn(BJoinProfile.TYPE);
      if (profile == null)
			throw new ExportTagException("supervisorJoinJob.couldNotFindProfile");

      // The query runs on the remote station and returns the handle ord of each NiagaraExportTag
      // with status ok whose supervisor station is this record.
      BITable<?> table = (BITable<?>)BOrd.make("station:|slot:/|bql:select handleOrd from exportTags:NiagaraExportTag stop where exportTags:NiagaraExportTag.hasSupervisorStation('" + subordinateSupervisorStation.getName() + "') and status.isOk").get(base);

      Column col = table.getColumns().get(0);
      Array<BOrd> ordArray = new Array<>(BOrd.class);
      try (TableCursor<?> cursor = table.cursor()) {
        while (cursor.next())
          ordArray.add(BOrd.make(cursor.cell(col).toString()));
      }
      // Resolves every handle ord in one batch against the remote station instead of one round
      // trip per tag.
      BatchResolve batchResolve = new BatchResolve((BOrd[])ordArray.trim());
      batchResolve.resolve(base);

      // tags is sized to the number of ords, and entry i holds the tag resolved from the i-th ord.
      BNiagaraExportTag[] tags = new BNiagaraExportTag[ordArray.size()];
			for (int i = 0; i < batchResolve.size(); i++)
			{
				tags[i] = (BNiagaraExportTag) batchResolve.get(i);
			}
			
			// Subscribe to the export tags
      sub.subscribe(tags, 1, null);			   
			
      // Tags are subscribed to depth 1 and the profile to depth 2 for the rest of the job.
      sub.subscribe(profile, 2);
      BStationInformation subordinateStationInfo = profile.getStationInfo();
      BStationInformation supervisorStationInfo = (BStationInformation)currentStation.getMixIn(BStationInformation.TYPE);
			if (supervisorStationInfo == null)
				throw new ExportTagException("supervisorJoinJob.couldNotFindSupervisorStationInfo");

      // Copies the subordinate's station info into the local BStationInformation mix-in, then
      // reorders the local dynamic properties to follow the subordinate's order.
      doMerge(subordinateStationInfo, supervisorStationInfo, cx);

      matchOrder(subordinateStationInfo, supervisorStationInfo);

      // Check to see if any category filters matched
      BCategoryMask categoryMask = BCategoryMask.DEFAULT;
      // The filter returned by findMatch sets the mask; with none, BCategoryMask.DEFAULT is used.
      // The same mask goes on the station and to every tag pass.
      BCategoryFilter match = superExt.getCategoryFilters().findMatch(supervisorStationInfo);
      if(match != null) {
        log().success(moduleName, "supervisorJoinJob.foundCategoryFilter", match.getName());
        categoryMask = match.getCategoryMask();
      }
      currentStation.setCategoryMask(categoryMask, cx);

			// The three passes are separate loops: each tag finishes preJoin before any join
			// starts, and each join before any postJoin; stale targets are removed between join
			// and postJoin. Each call returns a time that is logged only when profiling is on.
			for (BNiagaraExportTag tag : tags)
			{
			  if(!isAlive()){
			    return;
			    }
				
        setCurrentProgress(BFormat.getLexiconPattern(moduleName, "supervisorJoinJob.preJoin", new String[] {tag.getName()}));
				long t = tag.preJoin(currentStation, this, sub, categoryMask, cx);
				if (superExt.getProfileExportTags())
				  log().message(moduleName, "supervisorJoinJob.preJoinTime", new String[] {tag.toPathString(), BRelTime.make(t).toString()});
			}
			
			// keep track of the current export tags 
	    Array<BNiagaraExportTag.TargetInfo> targetArray = new Array<BNiagaraExportTag.TargetInfo>(BNiagaraExportTag.TargetInfo.class);
	    
			for (BNiagaraExportTag tag : tags)
			{
			    if(!isAlive())
				return;
			    
			    log().message(moduleName, "supervisorJoinJob.runningExpTag", tag.toPathString());

				setCurrentProgress(BFormat.getLexiconPattern(moduleName, "supervisorJoinJob.join", new String[] {tag.getName()}));
				long t = tag.join(currentStation, this, sub, categoryMask, cx);
				if (superExt.getProfileExportTags())
				  log().message(moduleName, "supervisorJoinJob.joinTime", new String[] {tag.toPathString(), BRelTime.make(t).toString()});
				// Collects the targets each tag registered, for comparison with the earlier
				// snapshot.
				targetArray.addAll(tag.getRegisteredTargetInfos());
			}
	  
			setCurrentProgress(BFormat.getLexiconPattern(moduleName, "jobTracker.running", null));
			
	    // filter the old export tags against the current export tags.
	    // all old export tags left in the list need to be
	    // deleted as they no longer exist
	    BNiagaraExportTag.TargetInfo[] targets = (BNiagaraExportTag.TargetInfo[])targetArray.trim();
	    // A current target found in the old list is removed from it and logged as modified,
	    // otherwise as added; whatever stays in oldTargetArray was not registered again and is
	    // expired. This depends on TargetInfo equality.
	    for (BNiagaraExportTag.TargetInfo target : targets)
	    {
	        if (oldTargetArray.remove(target))
                log().success(moduleName, "supervisorJoinJob.modified", target.toPathString());
	        else
	            log().success(moduleName, "supervisorJoinJob.added", target.toPathString());
	    }
	    BNiagaraExportTag.TargetInfo[] expiredTargets = (BNiagaraExportTag.TargetInfo[])oldTargetArray.trim();
	    for (BNiagaraExportTag.TargetInfo expiredTarget : expiredTargets)
	    {
	    	if(!isAlive()){
	    		return;
	    	}
	    	
	        try {
	            BComponent targetComp = expiredTarget.getTargetComp();
	            // The expired name and type spec are subtracted from the owner's
	            // targetSlotInfoList before the slot is removed, so a later scan no longer lists
	            // it; an error on one target is swallowed so the rest still get removed.
	            BSimplePairList list = (BSimplePairList)targetComp.get("targetSlotInfoList");

	            if (list != null) {
	                BSimplePairList newList = BSimplePairList.make(BString.make(expiredTarget.getName()), expiredTarget.getTypeSpec());	            
	                targetComp.set("targetSlotInfoList", BSimplePairList.difference(list, newList));
	            }

                targetComp.remove(expiredTarget.getName(), cx);
                log().success(moduleName, "supervisorJoinJob.removed", expiredTarget.toPathString());
	        } catch (Exception e) {}
	    }
	    
      for (BNiagaraExportTag tag : tags)
			{
		    if(!isAlive())
					return;
					
	        setCurrentProgress(BFormat.getLexiconPattern(moduleName, "supervisorJoinJob.postJoin", new String[] {tag.getName()}));
				long t = tag.postJoin(currentStation, this, sub, categoryMask, cx);
			    if (superExt.getProfileExportTags())
				  log().message(moduleName, "supervisorJoinJob.postJoinTime", new String[] {tag.toPathString(), BRelTime.make(t).toString()});
			}
		
	    	setCurrentProgress(BFormat.getLexiconPattern(moduleName, "jobTracker.running", null));
		
	        // if we made it this far, we were likely successful. update the category service
	        BCategoryService categoryService = (BCategoryService)Sys.getService(BCategoryService.TYPE);
	        // Updates the category service after the tag passes; finally updates it again on both
	        // outcomes.
	        categoryService.update();

        // record the join
        superExt.setLastJoin(BAbsTime.now());
        profile.joinCompleted();

        superExt.fireJoinCompleted(BString.make(connectInfo.getStationName()));

        success = true;
    } catch(Exception e)
    {

      // If authentication failed with the provided connect credentials and a default password,
      // remind the user about the subordinate's user and password.
      if (e instanceof FoxAuthenticationException && !usingCurrentStationConnectInfo &&
          ((BUsernameAndPassword)connectInfo.getCredentials()).getPassword() == BPassword.DEFAULT &&
          !fromJoinAction)
      {
        // only remind about the password if the remote session is at least Fox version 4
        boolean versionCompatible = true;
        try
        {
          // The version checked is that of the Fox session named by the context's foxSessionId
          // facet, the one that invoked the job; below version 4 a compatibility message replaces
          // the password reminder. Any lookup failure leaves versionCompatible true.
          if ( cx != null && cx.getFacets() != null)
          {
            BString sessionId = (BString)cx.getFacets().get("foxSessionId");
            if (sessionId != null)
            {
              FoxSession s = Fox.getSession(sessionId.getString());
              if (new Version(s.getRemoteHello().getString("version", "")).compareTo(FoxSession.VERSION_4) < 0)
              {
                versionCompatible = false;
                log().failed(Lexicon.make(getType().getModule(), cx).get("supervisorJoinJob.remindAxCompatibility"));
                
              }
            }
          }
        }
        catch (Exception ex)
        {
        }

        if (versionCompatible)
          log().failed("exportTags", "supervisorJoinJob.remindSubordinateUserPassword");
      }

      // Fires the failure event before building the alert, so listeners hear of it even if the
      // alert fails.
      superExt.fireJoinFailed(BString.make(connectInfo.getStationName()));

      try
      {
        // The alert's facets hold the station name, host, port, username, Foxs flag and the
        // exception message; an error here is only logged, so the original exception is still
        // rethrown.
        AlarmSupport support = new AlarmSupport(superExt, superExt.getAlarmSourceInfo());
        Map<String,BIDataValue> map = new HashMap<String,BIDataValue>();
        map.put("stationName", BString.make(connectInfo.getStationName()));
        map.put("host", BString.make(connectInfo.getHostOrd().toString()));
        map.put("port", BInteger.make(connectInfo.getPort()));
        map.put("username", BString.make(connectInfo.getCredentials().getUsername()));
        map.put("useFoxs", BBoolean.make(connectInfo.getUseFoxs()));
        map.put("failureCause", BString.make(e.getMessage()));
        support.newAlert(BFacets.make(map));
      }
      catch(Exception e2)
      {
        ExportTagUtil.log.error("Could not create alarm from failed Supervisor Join", e2);
      }
      throw e;
	} finally
	{
      // Releases subscriptions before disengaging the session interest.
      sub.unsubscribeAll();
	  session.disengage(sessionInterest);
	  
	  // update the category service
      BCategoryService categorySrv = (BCategoryService)Sys.getService(BCategoryService.TYPE);
      categorySrv.update();

	  // log an audit event as we're about to exit the method and finish the job
	  Auditor auditor = Sys.getAuditor();
	  if ( auditor != null)
	  {
	    // The audit string takes the form "<host> (4911) (Fox SSL: true)", with the result "ok"
	    // only when success was reached.
	    String connectStr = connectInfo.getHostOrd().toString() + " (" + String.valueOf(connectInfo.getPort()) 
	          + ") (Fox SSL: " + connectInfo.getUseFoxs() + ")";
	    auditor.audit(new AuditEvent("exportTagJoin", connectStr,
	      connectInfo.getStationName(), "", (success) ? "ok" : "fail",
	      connectInfo.getCredentials().getUsername()));						
	  }
	}
  }


//endregion Run
 
//region Private Methods
  
  private static void merge(BComponent mergeSource, BComponent mergeTarget, Context cx)
  {
  	  // Before we merge, record all indirect links with the paths of
	  // their source and target relative to the merge source, and
	  // remove them.  Then we can reconnect them later.
	  
	  Array<LinkInfo> linksArray = new Array<LinkInfo>(LinkInfo.class);
	  // Indirect links in the decoded tree are recorded by paths relative to the source root and
	  // removed, so doMerge does not copy them; each is then rebuilt inside the merge target by
	  // resolving the same relative paths.
	  createLinkInfoAndRemove(mergeSource, mergeSource, linksArray);

	  // Now do the merge
      doMerge(mergeSource, mergeTarget, cx);
	  
	  // Connect up the links
	  LinkInfo[] links = (LinkInfo[])linksArray.trim();
	  for (LinkInfo linkInfo : links)
	  {
		  // A link whose source or target component, or either slot, no longer exists in the
		  // target tree is dropped.
		  BComponent source = linkInfo.getSourceComp(mergeTarget);
		  BComponent target = linkInfo.getTargetComp(mergeTarget);

		  if(source != null && target != null)
		  {
			  Slot sourceSlot = source.getSlot(linkInfo.sourceSlotName);
			  Slot targetSlot = target.getSlot(linkInfo.targetSlotName);

			  if(sourceSlot != null && targetSlot != null)
			  {
				  // Only make the link if it's not already there.
				  boolean found = false;
				  // An active link with the same source component and slots on the target counts
				  // as already present, so rejoining does not duplicate links.
				  for (BLink link : target.getLinks())
				  {
					if (link.isActive()
						&& link.getSourceComponent() == source
						&& link.getSourceSlot() == sourceSlot
						&& link.getTargetSlot() == targetSlot)
					{
						found = true; 
						break;
					}
				  }

				  if(!found)
				  {
					// Only links that pass checkLink are created.
					LinkCheck check = target.checkLink(source, sourceSlot, targetSlot, null);
					if(check.isValid()) 
					{
						BLink link = target.makeLink(source, sourceSlot, targetSlot, null);
						target.add("Link?", link);
					}
				  }
			  }
		  }
	  }
	}

    /**
     * Keeps one indirect link as ords relative to a base component plus slot names, so it can be
     * re-resolved against a different tree with the same layout.
     */
    private static class LinkInfo
    {
    	/*
    	 * for any link that we need to record, we want to store the 
    	 * paths of components relative to the base component.  
    	 */
    	LinkInfo(BComponent base, BLink link)
    	{
    		// The source is the link's resolved source component and the target is the component
    		// that owns the link; both paths are made relative to base.
    		sourceOrd     = BOrd.make(ExportTagUtil.getRelativeSlotPath(base, ((BComponent)link.getSourceOrd().get(base))));
    		targetOrd     = BOrd.make(ExportTagUtil.getRelativeSlotPath(base, ((BComponent)link.getParent())));

    		sourceSlotName = link.getSourceSlotName();
    		targetSlotName = link.getTargetSlotName();
    	}

    	/**
    	 * Returns null when the path no longer resolves, which makes merge skip the link.
    	 */
    	private BComponent getSourceComp(BComponent base)
    	{
    		if(sourceOrd == null)
    			return null;

    		try 
    		{
    			return (BComponent)sourceOrd.get(base);
    		} catch (Exception e) 
    		{
    			return null;	
    		}
    	}

    	private BComponent getTargetComp(BComponent base)
    	{
    		if(targetOrd == null)
    			return null;

    		try 
    		{
    			return (BComponent)targetOrd.get(base);
    		} catch (Exception e) 
    		{
    			return null;	
    		}
    	}
		BOrd sourceOrd;
		BOrd targetOrd;
		String sourceSlotName;
		String targetSlotName;  
    }

    /**
     * Depth-first: removes and records indirect links on comp, then recurses into child
     * components, all relative to the same base.
     */
    private static void createLinkInfoAndRemove(BComponent base, BComponent comp, Array<LinkInfo> linkInfoArray)
    {
	  // We need to remove all indirect links.
	  for(BLink link : (BLink[])comp.getChildren(BLink.class))
	  {
		  if(link.isIndirect())
		  {
			linkInfoArray.add(new LinkInfo(base, link));
			comp.remove(link);
		  }
	  }

	  // then recurse into the child components.
	  for(BComponent kid : (BComponent[])comp.getChildren(BComponent.class))
		  createLinkInfoAndRemove(base, kid, linkInfoArray);
    }

    /**
     * Matches properties by name. Matching types either recurse (complex values) or copy the
     * source value when unequal; differing types leave the target alone; names missing in the
     * target are added with the source's flags. E.g. source foo="x", target foo="y" gives target
     * foo="x". displayNames is merged regardless of the other exclusions; address, credentials,
     * port, Foxs flag, readonly, hidden and blacklisted-type properties are not.
     */
    private static void doMerge(BComplex mergeSource, BComplex mergeTarget, Context cx)
    {
		for (Property sourceProp : mergeSource.getPropertiesArray())
		{
		    boolean found = false;

		    // Always merge displayNames; merge everything else unless its one of the following
		    if (sourceProp.getName().equals("displayNames")
		        || (sourceProp != BNiagaraStation.address
		        && sourceProp != BFoxClientConnection.credentialStore
		        && sourceProp != BFoxClientConnection.port
		        && sourceProp != BFoxClientConnection.useFoxs
		        && !Flags.isReadonly(mergeSource, sourceProp)
		        && !Flags.isHidden(mergeSource, sourceProp)
		        && !BFoxChannel.isBlacklistedLegacyType(sourceProp.getType())))
		    {
				for (Property targetProp : mergeTarget.getPropertiesArray())
				{
				    if (sourceProp.getName().equals(targetProp.getName()))
				    {
				    	found = true;
				        // property found. merge in the source into the target.  this could either be a value or sub component.  handle complexes first
				    	
						if (sourceProp.getType().is(targetProp.getType()))
						{
						    if(sourceProp.getType().is(BComplex.TYPE))
						    {
						        doMerge(mergeSource.get(sourceProp).asComplex(), mergeTarget.get(targetProp).asComplex(), cx);
						    }

						    else
						    {
								BValue targetVal = mergeTarget.get(targetProp);
								BValue sourceVal = mergeSource.get(sourceProp);

								// copy over if not equal
								if(!targetVal.equals(sourceVal))
								{
								    mergeTarget.set(targetProp, sourceVal.newCopy(true), cx);
								}
						    }
						}
						break;
					}
				}
	
		      // Copy as it doesn't exist!
				if (!found)
					mergeTarget.asComponent().add(sourceProp.getName(), mergeSource.get(sourceProp).newCopy(true), mergeSource.getFlags(sourceProp), cx);
		    }
		}
	}


    /**
     * Collects a TargetInfo for each targetSlotInfoList entry whose named property still exists on
     * its component, then repeats for each child component.
     */
    private void findExportTagTargetInfos(BComponent comp, Array<BNiagaraExportTag.TargetInfo> infoArray)
    {
    	BSimplePairList list = (BSimplePairList)comp.get("targetSlotInfoList");
    	
    	if (list != null)
    	{
        	for (int i = 0; i < list.size(); i++)
    	    {
        		String name = list.getPair(i).getSimple1().toString();
        		if (comp.getProperty(name) != null)
        		{
        			BTypeSpec typeSpec = (BTypeSpec)list.getPair(i).getSimple2();
        			infoArray.add(BNiagaraExportTag.TargetInfo.make(comp, name, typeSpec));
        		}
    	    }
    	}

		for (BComponent kid : comp.getChildComponents())
        {
     	   findExportTagTargetInfos(kid, infoArray);
        }
    }
    
    /**
     * Sorts the target's dynamic properties by the index of the same name among the source's;
     * names missing from the source get index 0. E.g. source [a,b,c] and target [c,x,a] give
     * indices c=2, x=0, a=0, so x and a sort ahead of c. A failed reorder is ignored.
     */
    private void matchOrder(BComponent sourceComp, final BComponent targetComp)
    {
      Array<Property> supPropArray = new Array<Property>(Property.class);
      supPropArray.addAll(targetComp.getDynamicPropertiesArray());
      final Property[] props = sourceComp.getDynamicPropertiesArray();

      // order the target's properties by their index in the source
      supPropArray = supPropArray.sort((arg1, arg2) -> {
        Property prop1 = (Property)arg1;
        Property prop2 = (Property)arg2;
        int prop1Index = 0;
        int prop2Index = 0;
        for (int i = 0; i < props.length; i++)
        {
          if (prop1.getName().equals(props[i].getName()))
            prop1Index = i;
          if (prop2.getName().equals(props[i].getName()))
            prop2Index = i;
        }

        if (prop1Index > prop2Index) return 1;
        else if (prop1Index == prop2Index) return 0;
        else return -1;
      });

      try{targetComp.reorder((Property[])supPropArray.trim());}
      catch(Exception e) {}
    }

//endregion Private Methods
	  
//region Action Callbacks
  
  public BComponent doQueryJoinJobInfo()
  {
	// A new, unparented component holding the current progress text and job state.
	BComponent comp = new BComponent();
    comp.add("currentProgress", BString.make(getCurrentProgress()));
    comp.add("jobState", getJobState());
    return comp;
  }
  
//endregion Action Callbacks

//region ValueDecoderTypeResolver
  
  private static class BlacklistTypeResolver extends ValueDocDecoder.BogTypeResolver
  {
    public BlacklistTypeResolver(boolean swapForEdgeLite)
    {
      this.swapForEdgeLite = swapForEdgeLite;
    }

    /**
     * Builds each value as the standard bog resolver would; when the flag is set, a plain
     * BNiagaraStation becomes a BNiagaraEdgeLiteStation. The blacklist check runs afterwards on
     * the possibly swapped type.
     */
    @Override
    public BValue newInstance(ValueDocDecoder decoder, BComplex parent, String propName, Property prop, String typeStr)
    {
      BValue result = super.newInstance(decoder, parent, propName, prop, typeStr);
      
      // nothing to add if super could not create an instance
      if (result == null)
      {
        return null;
      }
      else if (swapForEdgeLite && result.getType().equals(BNiagaraStation.TYPE))
      {
        result = new BNiagaraEdgeLiteStation();
      }

      // A blacklisted value is recorded, its element skipped in the document, and null returned so
      // it is left out of the decoded tree; XException passes through and other errors are wrapped
      // in one.
      if (BFoxChannel.isBlacklistedLegacyType(result.getType()))
      {
        skippedElements.add(new ParentPropertyPair(parent, propName));

        try
        {
          decoder.skip();
          return null;
        }
        catch(XException e)
        {
          throw e;
        }
        catch(Exception e)
        {
          throw new XException(e);
        }
      }

      return result;
    }

    public ArrayList<ParentPropertyPair> skippedElements = new ArrayList<>();

    boolean swapForEdgeLite;
  }

  /**
   * Names one skipped element by the object that would have held it and the property name, so it
   * can be reported after the tree is placed.
   */
  private static class ParentPropertyPair
  {
    BComplex parent;
    String propertyName;

    public ParentPropertyPair(BComplex parent, String propertyName)
    {
      this.parent = parent;
      this.propertyName = propertyName;
    }

    /**
     * Address, port, Foxs flag, credentials under credentialStore and a client connection's
     * password are not reported. For a struct parent the path climbs to the nearest component;
     * everything before the second slash is then replaced, e.g. "/A/clientConnection/x" with base
     * "/N/F/S" becomes "/N/F/S/clientConnection/x". Any error is swallowed.
     */
    public void log(BSupervisorJoinJob job, String basePathString, Context cx)
    {
      try
      {
        Property prop = parent.getProperty(propertyName);
        if (prop != null)
        {
          if (prop == BNiagaraStation.address
            || prop == BFoxClientConnection.port
            || prop == BFoxClientConnection.useFoxs
            || (prop == BClientCredentials.clientCredentials && parent.getPropertyInParent() == BFoxClientConnection.credentialStore))
            return;
        }
        else
        {
          if (parent.getType().is(BFoxClientConnection.TYPE) && propertyName.equals("password"))
            return;
        }

        String pathString = null;
        if (parent.isComponent())
        {
          pathString = parent.asComponent().toPathString() + '/' + propertyName;
        }
        else
        {
          ArrayList<String> propPath = new ArrayList<>();

          BComplex c = parent;
          while (!c.isComponent())
          {
            propPath.add(c.getPropertyInParent().getName());
            c = c.getParent();
          }

          pathString = c.asComponent().toPathString();
          for (int i = propPath.size() - 1; i >= 0; i--)
            pathString += '/' + propPath.get(i);
          pathString += '/' + propertyName;
        }

        int idx = pathString.indexOf('/', 1);
        pathString = basePathString + pathString.substring(idx);

        job.log().message(Lexicon.make(TYPE.getModule(), cx).getText("supervisorJoinJob.skipBlacklistedType", new Object[] {pathString}));
      }
      catch(Throwable t) {}
    }
  }
//endregion

//region Attributes
  
  private BSupervisorExportTagNetworkExt superExt;
  /**
   * Filled by the caller, but run may overwrite it with an existing station's connection settings
   * before connecting.
   */
  private BConnectInfo connectInfo;
  private boolean fromJoinAction;
  
  private static final String interest = "supervisorJoinJob";

  /**
   * Module name used for the lexicon keys of progress and log messages.
   */
  private static final String moduleName = BSupervisorJoinJob.TYPE.getModule().getModuleName();
//endregion Attributes
}
