/*
 * Rewrites a station bog so that components saved with bacOws types, and bac types nested under
 * them, decode as bacAws types. convert first walks the raw XML breadth-first, rewriting the m and
 * t attributes of matching elements, and writes the result to a stub_ copy beside the input. It
 * then decodes that copy into a BComponent tree and runs the scan and migration hooks. Finally it
 * moves the original to a preMigrate_ backup and encodes the tree zipped under the original name.
 * Subclasses share the input and stubbed files and extend the steps through doStub, scanned and
 * doMigration.
 */
package com.tridium.bacnetAws.migration;

import java.io.File;
import java.util.LinkedList;
import java.util.logging.Logger;

import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.log.Log;
import javax.baja.nre.util.FileUtil;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BComponent;
import javax.baja.xml.XElem;

/**
 * MigrateOwsToAws is used to migrate a bog (station) 
 * from bacnetOws types to bacnetAws types
 * 
 */
public class MigrateOwsToAws
{

	/**
	 * The stub file sits in the input's directory and is scheduled for deletion when the JVM
	 * exits, so it only lives for the run.
	 */
	public MigrateOwsToAws(File input)
  {
    this.input = input;
    this.stubbed = new File(input.getParentFile(), "stub_" + input.getName());
    stubbed.deleteOnExit();
    Log.getLog("sys.xml").setSeverity(3);
  }

  /**
   * Final so the order holds: the stub file must be written before migrateBog decodes it.
   */
  public final void convert() throws Exception
  {
    log("\nMigrating " + input.getAbsolutePath() + " ...");

    // stub bog with new module/types
    stubBog();

    // migrate bog
    migrateBog();
  }

  protected void log(String msg)
  {
    System.out.println(msg);
  }

  /**
   * Stub bog with new module/types
   */
  private void stubBog() throws Exception
  {
    // The bog is read through the value decoder only to get its XML element tree; no components
    // are built here.
    XElem bog = ((ValueDocDecoder.BogElement)new ValueDocDecoder(input).parse()).getXmlElement();
    // Breadth-first queue: each element is rewritten before its children are queued, so when a
    // child is checked its ancestors already carry their new type names, which stubIfContainedBy
    // relies on.
    LinkedList todo = new LinkedList();
    todo.add(bog);
    while(!todo.isEmpty())
    {
      XElem elem = (XElem)todo.removeFirst();
      stub(elem);
      XElem[] children = elem.elems();
      for (int i = 0; i<children.length; i++) todo.add(children[i]);
    }
    // The whole rewritten tree, unchanged elements included, goes to the stub file; the input file
    // is not touched here.
    bog.write(stubbed);
  }

  /**
   * Stub out old module to point at new stuff
   */
  private void stub(XElem elem) throws Exception
  {
    // get module/type
    String t = elem.get("t", null);
    // Elements with no t attribute are left unchanged.
    if (t == null) return;
    // For example, bacOws:BacnetOwsNetwork splits into bacOws and BacnetOwsNetwork.
    String[] toks = TextUtil.split(t, ':');                 // moduleName:TypeName
    
    //
    // OWS
    //
    if ("bacOws".equals(toks[0]))
    {      
    	// Each listed OWS type maps to its AWS counterpart, with m set to the bacAws module.
    	// BacnetThreadPoolWorker keeps its type name but gets m set to the OWS module. Other
    	// bacOws types are left as they are.
    	if ("BacnetOwsNetwork".equals(toks[1]))
        stub(elem, MODULE_AWS, "bacAws:BacnetAwsNetwork");
      
    	else if ("BacnetOwsDeviceFolder".equals(toks[1]))
        stub(elem, MODULE_AWS, "bacAws:BacnetAwsDeviceFolder");      
          	
    	else if ("BacnetOwsHistoryDeviceExt".equals(toks[1]))
        stub(elem, MODULE_AWS, "bacAws:BacnetAwsHistoryDeviceExt");
      
    	else if ("LocalBacnetOwsDevice".equals(toks[1]))
        stub(elem, MODULE_AWS, "bacAws:LocalBacnetAwsDevice");
            
    	else if ("BacnetThreadPoolWorker".equals(toks[1]))
        stub(elem, MODULE_OWS, "bacOws:BacnetThreadPoolWorker");
    }		
    
    //
    // BAC
    //
    else if ("bac".equals(toks[0]))
    {
    	// Take a bac:BacnetHistoryDeviceExt under a bac:BacnetDevice under a
    	// bacOws:BacnetOwsNetwork. The network is visited first and becomes
    	// bacAws:BacnetAwsNetwork. The device then finds that ancestor and becomes
    	// bacAws:BacnetAwsDevice, and the extension finds the device and becomes
    	// bacAws:BacnetAwsHistoryDeviceExt. A bac device outside an AWS network keeps its type.
    	if ("BacnetDevice".equals(toks[1]))
        stubIfContainedBy(elem, MODULE_AWS, "bacAws:BacnetAwsDevice", "bacAws:BacnetAwsNetwork");        
      
    	if ("BacnetHistoryDeviceExt".equals(toks[1]))
        stubIfContainedBy(elem, MODULE_AWS, "bacAws:BacnetAwsHistoryDeviceExt", "bacAws:BacnetAwsDevice");        
      
    	if ("BacnetConfigDeviceExt".equals(toks[1]))
        stubIfContainedBy(elem, MODULE_AWS, "bacAws:BacnetAwsConfigDeviceExt", "bacAws:BacnetAwsDevice");        
      
    }

    else
    {
      // Types from any other module go to the subclass hook; the default changes nothing.
      doStub(elem, toks[0], toks[1]);
    }
  }
  
  /**
   * Overwrites both the module attribute and the type string; typeStr must already carry its
   * module prefix.
   */
  protected void stub(XElem elem, String moduleStr, String typeStr)
  {
    elem.setAttr("m", moduleStr);
    elem.setAttr("t", typeStr);
  }
    
  /**
   * Walks up from the immediate parent toward the root and stops at the first ancestor whose t
   * equals parentTypeStr exactly. Only then is t replaced, and only t is written.
   */
  protected void stubIfContainedBy(XElem elem, String moduleStr, String typeStr, String parentTypeStr)
  {
    boolean parentMatch = false;
    XElem parent;
    for ( parent = elem.parent(); (parent != null); parent = parent.parent())
    {
      // The empty default keeps ancestors without a t attribute from matching.
      if (parent.get("t", "").equals(parentTypeStr))
      {
        parentMatch = true;
        break;
      }
    }
    if (parentMatch)
    {
      elem.setAttr("t", typeStr);
    }    
  }
  
  
  protected void doStub(XElem elem, String module, String type)
  {
    // Nothing to stub
  }
  
  /**
   * With bog stubbed, decode into BComponent, and then migrate
   */
  private void migrateBog() throws Exception
  {
    // decode bog back to its runtime form in prep for doing migration
    BComponent station = new ValueDocDecoder(stubbed).decodeDocument().asComponent();
                                             
    // scan stubbed bog
    scanStubbedStation(station);
    
    // do custom migration
    doMigration();
    
    // backup original bog
    File parent = input.getParentFile();
    File preMig = new File(parent, "preMigrate_"+input.getName());
    // The original is moved, not copied, so from here it exists only under the preMigrate_ name
    // until the encoder writes the input path again. If encoding throws, the backup is the only
    // full copy.
    FileUtil.move(input, preMig);
    log("Backed up original bog as: " + preMig.getAbsolutePath());
    
    // save migrated bog
    ValueDocEncoder encoder = new ValueDocEncoder(input);
    // The migrated bog is always written zipped.
    encoder.setZipped(true);
    try
    {
      encoder.encodeDocument(station);
      log("Success! Migrated bog: " + input.getAbsolutePath());
    }
    finally
    {
      // Closing in finally releases the output file even when encodeDocument throws.
      encoder.close();
    }    
  }
  
  /**
   * Breadth-first walk that hands each component to scanned and ends the whole walk as soon as
   * scanned returns true. With the default hook that happens on the root, so no children are
   * visited.
   */
  private void scanStubbedStation(BComponent station)
  {
    LinkedList todo = new LinkedList();
    todo.add(station);
    while(!todo.isEmpty())
    {
      BComponent c = (BComponent)todo.removeFirst();
      if (scanned(c)) break;
      BComponent[] children = c.getChildComponents();
      for (int i = 0; i<children.length; i++) todo.add(children[i]);
    }
    todo.clear();
  }
    
  protected boolean scanned(BComponent c)
  {
    // callback for subclasses; return true to stop scanning the station
    return true;
  }

	/**
   * Do actual migration of the nodes we find to migrate
   */
  protected void doMigration() throws Exception
  {
    // Nothing to migrate
  }
  
  ///////////////////////////////////////////////////////////////////////
  // Attributes
  ///////////////////////////////////////////////////////////////////////
  
  protected final File input;
  protected final File stubbed;
  
  /**
   * Each constant is a prefix=module pair for the m attribute; its prefix matches the one in the t
   * strings written alongside it.
   */
  protected static final String MODULE_AWS = "bacAws=bacnetAws";
  protected static final String MODULE_OWS = "bacOws=bacnetOws";
  protected static final String MODULE_BAC = "bac=bacnet";
  
  ///////////////////////////////////////////////////////////////////////
  // Main
  ///////////////////////////////////////////////////////////////////////
  
  public static void main(String[] args) throws Exception
  {
    try
    {
      // usage exits the JVM with status 1, so with no arguments migrate is never reached.
      if (args.length == 0) usage("Missing bog file argument");
      
      migrate(new File(args[0]));
    }
    
    catch(Exception e)
    {
      e.printStackTrace();
      // Any failure ends with status 2. Because System.exit does not return, the status-0 call
      // below runs only after success.
      exitWithStatusCode(2);
    }

    exitWithStatusCode(0);
  }
    
  public static void usage(String msg)
  {
    if (msg != null)
      System.err.println("ERROR: " + msg);
      
    System.out.println("  MigrateOwsToAws <bog>\n");
    exitWithStatusCode(1);
  } 
  
  private static void migrate(File input) throws Exception
  {
    XElem bog = ((ValueDocDecoder.BogElement)new ValueDocDecoder(input).parse()).getXmlElement();
    LinkedList todo = new LinkedList();
    todo.add(bog);
    while(!todo.isEmpty())
    {
      XElem elem = (XElem)todo.removeFirst();
      XElem[] children = elem.elems();
      for (int i = 0; i<children.length; i++) todo.add(children[i]);
    }
    // The migrator reads the input again itself; nothing from the parse above is passed to it.
    MigrateOwsToAws migrator = new MigrateOwsToAws(input);
    migrator.convert();
  }

  /**
   * Logs the status through java.util.logging before exiting. If System.exit throws, for example
   * when a security manager denies it, the error is only logged and control returns to the caller.
   */
  private static void exitWithStatusCode(int errorCode) 
  {
    try
    {
      if (errorCode == 0) logger.info("exiting JVM successfully ");
      else logger.severe("exiting JVM  with error code :" + errorCode);
      System.exit(errorCode);
    }
    catch(Exception e)
    {
      logger.severe("failed to exit JVM :" + e);
    }
  }
  
  private static final Logger logger = Logger.getLogger("migration");

}
