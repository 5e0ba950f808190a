/*
 * Presents a workbench view of a device's program regions: a table of discovered region records, a
 * job bar and five command buttons. Loading the device, and events from the device or from the
 * jobs, lead to reload, which copies the accumulated records into the display array, refreshes the
 * table and recomputes which commands are enabled. Discovery, download and upload each submit a
 * job on the device, subscribe to its component events and show it in the job bar.
 * handleComponentEvent matches incoming events to those jobs, appends learned regions and marks
 * each job complete once. While a submitted job is unfinished, updateCommands keeps all commands
 * disabled.
 */
package com.tridium.aapup.ui.region;

import com.tridium.aapup.BPupDevice;
import com.tridium.aapup.datatypes.BDownloadRegionParams;
import com.tridium.aapup.datatypes.BPupRegionRecord;
import com.tridium.aapup.datatypes.BUploadRegionParams;
import com.tridium.aapup.job.BPupDownloadRegionJob;
import com.tridium.aapup.job.BPupLearnRegionsJob;
import com.tridium.aapup.job.BPupUploadRegionJob;
import com.tridium.aapup.util.AaPupSplUtil;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.ui.theme.Theme;
import com.tridium.workbench.job.BJobBar;

import java.io.IOException;
import java.util.Vector;

import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.util.FileUtil;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.file.BFileChooser;
import javax.baja.ui.file.ExtFileFilter;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.table.TableSelection;
import javax.baja.ui.util.BTitlePane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.view.BWbComponentView;

/**
 * The Model and command inner classes read this instance's fields directly (recs, device, table,
 * jobBar and the completion flags), so these fields are the state shared by the whole view.
 */
public class BPupRegionManager
    extends BWbComponentView
{
    
    public Type getType() 
    { 
        return TYPE;
    }
    
 /*
 ++++++++++++++++++++ Construction ++++++++++++++++++++++++
 */    
    
    public BPupRegionManager() 
    {
        // The commands load their submitted job into this bar to show its progress.
        jobBar = new BJobBar();
        attach(jobBar);
        BBorderPane jobPane = new BBorderPane(
            jobBar, BBorder.solid, BInsets.make(0, 5, 0, 5)
        );
        jobPane.setFill(Theme.widget().getWindowBackground());
        // Wraps the padded job bar a second time to give it an inset border.
        jobPane = new BBorderPane(jobPane, BBorder.inset, BInsets.DEFAULT);

        table = new BTable(new Model());
        // Single selection matters: upload and unlock read one row via getRow, and updateCommands
        // enables row commands only when exactly one row is selected.
        table.setMultipleSelection(false);
        // The custom Selection subclass makes each selection refresh re-evaluate which commands
        // are enabled.
        table.setSelection(new Selection());
        BTitlePane tablePane = BTitlePane.makePane(lexicon.getText("region.manager.title"), table);

        BGridPane buttonPane = new BGridPane();
        // Five columns, so the five buttons below sit in one row.
        buttonPane.setColumnCount(5);
        buttonPane.add(null, new BButton(cmdDiscoverRegions));
        buttonPane.add(null, new BButton(cmdDownloadProgram));
        buttonPane.add(null, new BButton(cmdUploadProgram));
        buttonPane.add(null, new BButton(cmdFreeRegion));
        buttonPane.add(null, new BButton(cmdUnlockRegion));
        
        // layout
    	BEdgePane edge = new BEdgePane();
        edge.setTop(new BBorderPane(jobPane, BInsets.make(0, 0, 5, 0)));
        edge.setCenter(tablePane);
        edge.setBottom(new BBorderPane(buttonPane, 10, 0, 0, 0));


        setContent(edge);
        
        // handleComponentEvent then sorts the incoming events by their source component.
        registerForComponentEvents(table);

    }

    /**
     * The object must be a BPupDevice, or the cast throws ClassCastException. reload then builds
     * the table from whatever regions discoveredRegions already holds.
     */
    public void doLoadValue(BObject object, Context cx)
    {
    	device = (BPupDevice) object;
    	
    	reload();
    }
    
    /**
     * Each matching branch returns after handling, so an event is processed by at most one branch,
     * checked in this order: discovery job, download job, upload job, then the device itself.
     */
    public void handleComponentEvent(BComponentEvent event)
    {
    	super.handleComponentEvent(event);
    	
    	DiscoverRegions discReg = cmdDiscoverRegions;
    	BJob discRegJob = cmdDiscoverRegions.getJob();
    	boolean discRegJobIsNull = (discRegJob == null);
    	// The non-short-circuit & still evaluates the comparison when the job is null. Comparing
    	// references dereferences nothing, so a null job simply never matches.
    	if (!discRegJobIsNull & (event.getSourceComponent() == discRegJob))
    	{
    		// An event with id 5 on slot "regionLearned" carries one BPupRegionRecord. Each record
    		// is appended and the table rebuilt, so rows appear as the job finds them.
    		if (event.getId() == 5)
    		{
    			String slotName = event.getSlotName();
			
    			if ("regionLearned".equalsIgnoreCase(slotName))
    			{
    				BPupRegionRecord value = (BPupRegionRecord)event.getValue();
    				discoveredRegions.addElement(value);
    				reload();
    			}
    		}
    		// The flag makes completion handling run once, although later events from the finished
    		// job still arrive. Setting it to true is what lets updateCommands re-enable the
    		// buttons.
    		if (discRegJob.getJobState().isComplete() && !discRegionsJobComplete)
    		{
    			discRegionsJobComplete = true;
    			reload();
    		}
    		return;
    	}
    	
    	DownloadProgram dlReg = cmdDownloadProgram;
    	BJob dlRegJob = cmdDownloadProgram.getJob();
    	boolean dlRegJobIsNull = (dlRegJob == null);
    	if (!dlRegJobIsNull & (event.getSourceComponent() == dlRegJob))
    	{
    		// Uses the same once-only completion pattern as discovery; the download job's other
    		// events are ignored.
    		if (dlRegJob.getJobState().isComplete() && !downloadJobComplete)
    		{
    			downloadJobComplete = true;
    			reload();
    		}
    		return;
    	}

    	UploadProgram ulReg = cmdUploadProgram;
    	BJob ulRegJob = cmdUploadProgram.getJob();
    	boolean ulRegJobIsNull = (ulRegJob == null);
    	if (!ulRegJobIsNull & (event.getSourceComponent() == ulRegJob))
    	{    		
    		// Like the other jobs, the upload counts as finished only once isComplete is true.
    		if (ulRegJob.getJobState().isComplete() && !uploadJobComplete)
    		{
    			// reset the plb post info so we don't try to post again
    			BFoxSession session = (BFoxSession)BOrd.toSession(ulRegJob);
    			// defaultDir is non-null here because UploadProgram sets it before submitting the
    			// job. This sends the same code 902 call that UploadProgram makes when its job
    			// cannot be started.
    			session.getConnection().getChannels().getFileChannel().
                fw(902, toFilePath(defaultDir), null, null, null);

    			uploadJobComplete = true;
    			reload();
    		}
    		return;
    	}
    	
    	// For events from the viewed device, "tableUpdated" rebuilds the view from the current
    	// list. "regionChanged" starts a fresh discovery, which clears the list and learns it
    	// again.
    	if (event.getSourceComponent() == device)
    	{
    		if (event.getId() == 5)
    		{
    			String slotName = event.getSlotName();
    			if ("tableUpdated".equals(slotName))
    			{
    				reload();
    			}
    			else if ("regionChanged".equals(slotName))
    			{
    				// a region changed on the device, so rediscover the regions
    				cmdDiscoverRegions.invoke();
    			}
    		}
    		return;
    	}

 }
    
    /**
     * Copies the vector into a new array of the same size, so the model reads a snapshot; three
     * learned records give a recs length of 3, and getRowCount returns 3. The table is refreshed
     * before updateCommands, which reads row counts and values from the model.
     */
    public void reload() {

    	recs = new BPupRegionRecord[discoveredRegions.size()];
    	
    	discoveredRegions.copyInto(recs);
        table.getModel().updateTable();
        updateCommands();

    }
    
    
 /*
 ++++++++++++++++++++ Selection ++++++++++++++++++++++++
 */
     
    class Selection
        extends TableSelection
    {
        /**
         * Keeps Upload, Free and Unlock in step with the selected row.
         */
        public void updateTable()
        {
           super.updateTable();
           updateCommands();
        }
    }
    

 /*
 ++++++++++++++++++++ Table Model ++++++++++++++++++++++++
 */        
    
    class Model
        extends TableModel
    {
        /**
         * The row count comes from recs, which reload fills.
         */
        public int getRowCount()      { return recs.length; }    
        /**
         * These column indexes fix the order that getColumnName, getValueAt, the commands and
         * updateCommands all rely on.
         */
        public int getColumnCount()   { return 10; }
        public String getColumnName(int col)
        {
        	switch(col)
        	{
	            case 0:  return BPupRegionRecord.unitNumber.getDefaultDisplayName(null);
	            case 1:  return BPupRegionRecord.serialNumber.getDefaultDisplayName(null);
	            case 2:  return BPupRegionRecord.controllerType.getDefaultDisplayName(null);
        		case 3:  return BPupRegionRecord.firmwareVersion.getDefaultDisplayName(null);
        		case 4:  return BPupRegionRecord.regionNumber.getDefaultDisplayName(null);
        		case 5:  return BPupRegionRecord.regionType.getDefaultDisplayName(null);
        		case 6:  return BPupRegionRecord.regionName.getDefaultDisplayName(null);
        		case 7:  return BPupRegionRecord.regionSize.getDefaultDisplayName(null);
        		case 8:  return BPupRegionRecord.availableBufferSize.getDefaultDisplayName(null);
        		case 9:  return BPupRegionRecord.regionLock.getDefaultDisplayName(null);
        		default: return "???";
        	}
        	
        }

        /**
         * Callers cast column 4 and column 7 to BInteger, column 6 to BString and column 9 to
         * BBoolean. Changing a column's value type or position breaks those casts. Column 3 is
         * returned as a String formatted with a numeric precision facet of 2.
         */
        public Object getValueAt(int row, int col)
        {
            BPupRegionRecord rec = recs[row];
            switch(col)
            {
	            case 0:  return BInteger.make(rec.getUnitNumber());
	            case 1:  return BInteger.make(rec.getSerialNumber());
	            case 2:  return BInteger.make(rec.getControllerType());
                case 3:  return BDouble.toString(rec.getFirmwareVersion(), BFacets.makeNumeric(2));
                case 4:  return BInteger.make(rec.getRegionNumber());
                case 5:  return BInteger.make(rec.getRegionType());
                case 6:  return BString.make(rec.getRegionName());
                case 7:  return BInteger.make(rec.getRegionSize());
                case 8:  return BInteger.make(rec.getAvailableBufferSize());
                case 9:  return BBoolean.make(rec.getRegionLock());
                default: return "???";
            }
        }
        /**
         * Every row shows the same icon, loaded in the static initializer.
         */
        public BImage getRowIcon(int row) { return icon; }
        public void updateTable() { super.updateTable(); }
    }    
      
    
 /*
 ++++++++++++++++++++ Commands ++++++++++++++++++++++++
 */

    class DiscoverRegions
    	extends Command
    {
    	/**
    	 * Holds the most recently submitted learn job. It is null until the first invoke, and
    	 * updateCommands reads that null as "no discovery running".
    	 */
    	private BJob job;
    	
        DiscoverRegions(BWidget owner)
        {
            super(owner, lexicon, "region.manager.discoverRegions");
        }

        /**
         * Clears the old records before the new job starts, so only this run's learned regions are
         * listed. The space is synced before the job ord is resolved against the device. The
         * complete flag is cleared and the commands disabled until handleComponentEvent sees
         * completion.
         */
        public CommandArtifact doInvoke() throws Exception
        {
            BOrd jobOrd = device.submitLearnRegionsJob(BInteger.make(device.getUnitNumber()));
            discoveredRegions.removeAllElements();
            device.getComponentSpace().sync();
            job = (BPupLearnRegionsJob)jobOrd.get(device);
            registerForComponentEvents(job);
            // The lease keeps the job's state arriving while the job bar shows it.
            job.lease();
            jobBar.load(job);
            discRegionsJobComplete = false;
            disableCommands();
            return null;
        }
        public BJob getJob() { return job; }

        
    }
      
    class DownloadProgram
    	extends Command
    {
    	/**
    	 * The last submitted download job, read by handleComponentEvent and updateCommands.
    	 */
    	private BJob job;
        
    	DownloadProgram(BWidget owner)
        {
        	 super(owner, lexicon, "region.manager.download");
       }

        /**
         * Flow: pick a .plb file, prefill the region name from it, let the user edit the
         * parameters, attach the file contents, submit the job and track it. A null result from
         * either prompt returns without submitting anything.
         */
        public CommandArtifact doInvoke()
            throws Exception
        {
            // defaultDir is static, so every manager instance shares the starting directory.
            // Download only reads it; upload also updates it.
            if (defaultDir == null)
                defaultDir = BOrd.make(new FilePath("!spl_backups"));

            BFileChooser chooser = BFileChooser.makeSave(getOwner());
            chooser.setCurrentDirectory(defaultDir);
            // Overwrite confirmation is off because the chosen file is the download source, even
            // though a save chooser is used.
            chooser.setConfirmOverwrite(false);
            chooser.addFilter(new ExtFileFilter("PLB Files", new String[]{"plb", "PLB"}));
            BOrd ord = chooser.show();
            if (ord == null) return null;

	        BDownloadRegionParams config = new BDownloadRegionParams();
	        
            config.setSplFile(ord);

            // parse the the base name to fill in the region name property
            BIFile tmpFile = (BIFile)ord.resolve().get();
	        String newRegionName;
	        String fileName = FileUtil.getBase(tmpFile.getFileName());
	        // Region names are capped at eight characters. A file "PumpStation.plb" has the base
	        // "PumpStation" (11 characters) and becomes "PumpStat"; a base of eight characters or
	        // fewer is used as is.
	        if (fileName.length() > 8)
	        {
	        	newRegionName = fileName.substring(0, 8);
	        }
	        else
	        {
	        	newRegionName = fileName;
	        }

            // plug the region name into our param bean so we'll have it
            config.setRegionName(newRegionName);
            
            // show a field editor to allow editing of download parameters
            BDownloadRegionParams params = (BDownloadRegionParams)
            BWbFieldEditor.dialog(
                                  BPupRegionManager.this,
                                  lexicon.get("region.manager.download.regionPromptTitle"),
                                  config);
            
            // Null means the parameter dialog was cancelled.
            if (params == null) return null;

            device.getComponentSpace().sync();
            device.lease(2, 60000);

            // if the user selected a .spl file to download, load it into
            // an ordinated buf to pass to the job
            try
            {
                // Loads the file named in the edited parameters into the blob passed to the job.
                // If that file cannot be resolved or read, the job is still submitted without the
                // blob.
                params.setSplBlob(AaPupSplUtil.getSplBlob(params.getSplFile()));
            }
            catch (UnresolvedException e)
            {
                // continue without the file contents
            }
            catch (IOException e)
            {

            }	    	

            // remember the chosen file on the device
            device.setSplFile(ord);
	
            // Uses the same submit, sync, resolve and subscribe sequence as discovery. Clearing
            // downloadJobComplete below makes updateCommands treat this job as running.
            BOrd jobOrd = device.submitDownloadSplJob(params);
	    	device.getComponentSpace().sync();
	    	job = (BPupDownloadRegionJob)jobOrd.get(device);
            registerForComponentEvents(job);
            
            jobBar.load(job);
            downloadJobComplete = false;
            
            table.getSelection().deselectAll();
     
            job.lease();
            return null;
        }
        public BJob getJob() { return job; }

    }      

    class UploadProgram
	   	extends Command
    {
    	/**
    	 * setJob casts any BJob to this type, so passing another job type throws
    	 * ClassCastException.
    	 */
    	private BPupUploadRegionJob job;
	    
    	UploadProgram(BWidget owner)
        {
        	super(owner, lexicon, "region.manager.upload");
        }

    	/**
    	 * Needs exactly one selected row, which updateCommands requires before enabling this
    	 * command. The region name, number and size come from model columns 6, 4 and 7.
    	 */
    	public CommandArtifact doInvoke() throws Exception
	    {    
    		int row = table.getSelection().getRow();
    	    BString regionName = (BString)table.getModel().getValueAt(row, 6);
    	    BInteger regionNumber = (BInteger)table.getModel().getValueAt(row, 4);
    	    BInteger regionSize = (BInteger)table.getModel().getValueAt(row, 7);

    	    BUploadRegionParams config = new BUploadRegionParams();
	        config.setRegionName(regionName.getString());
	        config.setRegionNumber(regionNumber.getInt());
	        config.setRegionSize(regionSize.getInt());
    	    
    	    // set a default input name as "Upload of <regionName>.PLB"
    	    String fileName = "Upload of "+regionName.getString()+".PLB";

            if (defaultDir == null)
                defaultDir = BOrd.make(new FilePath("!spl_backups"));

            BFileChooser chooser = BFileChooser.makeSave(getOwner());
            chooser.setCurrentDirectory(defaultDir);
            chooser.setDefaultFileName(fileName);
            chooser.addFilter(new ExtFileFilter("PLB Files", new String[]{"plb", "PLB"}));
            BOrd ord = chooser.show();
            if (ord == null) return null;
	    	        
	        // remember the directory
	        defaultDir = chooser.getCurrentDirectory();        	
	          	    		
            // The device's fox session supplies both the file channel and the remote id recorded
            // in the job parameters.
            BFoxSession session = (BFoxSession)BOrd.toSession(device);
            // pass the chosen PLB path to the file channel
	        session.getConnection().getChannels().getFileChannel().
	             fw(901, toFilePath(ord).getBody(), null, null, null);

	        // After the path has been sent with code 901, any failure to submit or resolve the job
	        // sends the 902 call and rethrows, as handleComponentEvent does when the job
	        // completes.
	        try
	        {
	        // add the post info from the session to the job parm
	        String remoteId = session.getConnection().session().getRemoteId();
	        config.setPostSessionId(remoteId);
	        // The job parameters carry the remote session id and the same path body that was sent
	        // to the file channel.
	        config.setPostPath(toFilePath(ord).getBody());
	    	
	  
	    	// pass the job param and run the job
	    	BOrd jobOrd = device.submitUploadRegionJob(config);
	    	device.getComponentSpace().sync();
	    	job = (BPupUploadRegionJob)jobOrd.get(device);
	    	registerForComponentEvents(job);
	    	
	    	jobBar.load(job);
	    	// Clearing the flag makes updateCommands treat the upload as running until
	    	// handleComponentEvent sees it complete.
	    	uploadJobComplete = false;
            
	    	}
	    	catch (Exception e)
	    	{
	    		// reset the plb post info if the job could not be started
	    		session.getConnection().getChannels().getFileChannel().
     	            fw(902, toFilePath(defaultDir), null, null, null);
	    		throw e;
	    	}
            
	    	table.getSelection().deselectAll();
	        
	        return null;
	    }
    	public void setJob(BJob job)
    	{
    		this.job = (BPupUploadRegionJob)job;
    	}
    	
        public BJob getJob() { return job; }
    	
    }
    
  class FreeRegion
  	extends Command
  {
  	FreeRegion(BWidget owner)
      {
      	super(owner, lexicon, "region.manager.freeRegion");
      }

    public CommandArtifact doInvoke() throws Exception
  	{   
    	// Does nothing unless exactly one row is selected.
    	int[] rows = table.getSelection().getRows();
    	if (rows.length != 1) return null;
    	
        BInteger regionNum = (BInteger)table.getModel().getValueAt(rows[0], 4);
    	
        // Returns without freeing when the dialog result equals 8; any other result goes ahead.
        // This command is enabled only for a row whose region name is non-empty.
        int answer = BDialog.confirm(BPupRegionManager.this, "Free region "+regionNum.getInt()+" ?");
        if (answer == 8) return null;
        
        device.lease();
        // The region number from column 4 goes to the device as a BInteger. The view tracks no job
        // for this, so the table changes only when a later event or command calls reload.
        device.freeRegion(regionNum);
    	
    	return null;
    }
  }		

  class UnlockRegion
  	extends Command
  {
  	UnlockRegion(BWidget owner)
      {
      	super(owner, lexicon, "region.manager.unlockRegion");
      }

      /**
       * Enabled only when the single selected row's lock column is true. It applies the same
       * dialog-result check as FreeRegion.
       */
      public CommandArtifact doInvoke() throws Exception
    	{   
      	int row = table.getSelection().getRow();
          BInteger regionNum = (BInteger)table.getModel().getValueAt(row, 4);
          
          int answer = BDialog.confirm(BPupRegionManager.this, "Unlock region "+regionNum.getInt()+" ?");
          if (answer == 8) return null;
          
          device.getComponentSpace().sync();
          device.lease(2, 60000);
          device.unlockRegion(regionNum);
      	
      	return null;
      }
  }		

 /*
 ++++++++++++++++++++ Utilities ++++++++++++++++++++++++
 */

    private void disableCommands()
    {
       // Turns every command off; none can be invoked until updateCommands enables them again.
       cmdDiscoverRegions.setEnabled(false);
       cmdDownloadProgram.setEnabled(false);
       cmdUploadProgram.setEnabled(false);
       cmdFreeRegion.setEnabled(false);
       cmdUnlockRegion.setEnabled(false);
    }

    
    /**
     * A job counts as running when it exists and its complete flag is false. For example, after an
     * upload is submitted, a non-null job with uploadJobComplete false makes bUploadProgram true,
     * and everything is disabled. Otherwise Discover is enabled, Download needs at least one
     * record, and the row commands need exactly one selected row.
     */
    private void updateCommands()
    {
    	
    	boolean bDiscRegions = true & (cmdDiscoverRegions.getJob() != null);
    	bDiscRegions &= !discRegionsJobComplete;
    	
    	boolean bDownProgram = true & (cmdDownloadProgram.getJob() != null);
    	bDownProgram &= !downloadJobComplete;

    	boolean bUploadProgram = true & (cmdUploadProgram.getJob() != null);
    	bUploadProgram &= !uploadJobComplete;

    	if (bDiscRegions||bDownProgram||bUploadProgram)
    	{
    		disableCommands();
    	}
    	else
    	{
    		int rows = table.getSelection().getRowCount();
    		int records = table.getModel().getRowCount();
                
	        cmdDiscoverRegions.setEnabled(true);
            cmdDownloadProgram.setEnabled(records > 0);
                
			if (rows == 1)
			{
				int row = table.getSelection().getRow();

				BString regionName = (BString)table.getModel().getValueAt(row, 6);
				BBoolean regionLock = (BBoolean)table.getModel().getValueAt(row, 9);

				// An empty region name disables Upload and Free. Unlock follows the row's lock
				// flag, whatever the name.
				cmdUploadProgram.setEnabled(!"".equals(regionName.getString()));
				cmdFreeRegion.setEnabled(!"".equals(regionName.getString()));
				cmdUnlockRegion.setEnabled(regionLock.getBoolean());
			}
			else
			{
				cmdUploadProgram.setEnabled(false);
				cmdFreeRegion.setEnabled(false);
				cmdUnlockRegion.setEnabled(false);
			}
    	}
        
    }


    static
    {
        // Shared by all instances: the lexicon supplies the command labels and the table title,
        // and the icon marks every row.
        lexicon = UiLexicon.makeUiLexicon(BPupRegionManager.class);
        icon    = BImage.make("module://icons/x16/backup.png");
    }


    // returns the file path part of an ord
    static FilePath toFilePath(BOrd ord)
    {
        // Scans the parsed queries in order and returns the first FilePath. An ord with no
        // FilePath query throws IllegalStateException.
        OrdQuery[] q = ord.parse();
        for(int i=0; i<q.length; ++i)
            if (q[i] instanceof FilePath)
                return (FilePath)q[i];

        throw new IllegalStateException();
    } 


    
    static final UiLexicon lexicon;
    static final BImage icon;
    
    /* The table, for presenting the program records and buffers*/
    BJobBar jobBar;
    BTable table;

    /* Commands */
    DiscoverRegions cmdDiscoverRegions = new DiscoverRegions(this);
    /**
     * The commands are created as field initializers, which run before the constructor body, so
     * the buttons built there wrap existing commands.
     */
    DownloadProgram cmdDownloadProgram = new DownloadProgram(this);
    UploadProgram cmdUploadProgram = new UploadProgram(this);
    FreeRegion cmdFreeRegion = new FreeRegion(this);
    UnlockRegion cmdUnlockRegion = new UnlockRegion(this);

    BPupDevice device;      // the device we are viewing
    /**
     * Null until reload first runs; each reload replaces it with a new array.
     */
    BPupRegionRecord [] recs;    // region records for display
    /**
     * Static, so it is shared across views and kept between invocations. It stays null until the
     * first download or upload.
     */
    static BOrd defaultDir = null;
    
    /**
     * Each job field is null until its command runs, so at first updateCommands sees no running
     * job whatever these flags hold.
     */
    boolean discRegionsJobComplete = false;
    boolean downloadJobComplete = false;
    boolean uploadJobComplete = false;
    
    /**
     * Accumulates records from learn-job events and is cleared only when a new discovery starts.
     */
    Vector<BPupRegionRecord> discoveredRegions = new Vector<BPupRegionRecord>();
    
    public static final Type TYPE = Sys.loadType(BPupRegionManager.class);

}
