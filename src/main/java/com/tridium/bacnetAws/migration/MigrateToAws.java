/*
 * Rewrites a station bog so that components saved with the bac network, device, device folder and
 * local device types decode as bacAws types. convert parses the file as XML, walks it
 * breadth-first rewriting m and t attributes, and writes a stub_ copy beside the input. It then
 * decodes that copy into a BComponent tree and runs the scanned and doMigration hooks. Finally it
 * moves the original to a preMigrate_ backup and saves the tree zipped under the original name.
 * Subclasses extend the steps through doStub, scanned and doMigration.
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
import javax.baja.xml.XParser;

/**
 * MigrateToAws is used to migrate a bog (station) 
 * from bacnet types to bacnetAws types
 * 
 */
public class MigrateToAws
{

	public MigrateToAws(File input)
  {
    this.input = input;
    this.stubbed = new File(input.getParentFile(), "stub_" + input.getName());
    stubbed.deleteOnExit();
    Log.getLog("sys.xml").setSeverity(3);
  }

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
    // Parsed directly with XParser; the resulting element tree is what stub rewrites.
    XElem bog = XParser.make(input).parse();
    // Breadth-first queue: a parent is rewritten before its children are visited, so the extension
    // checks in stub see already-converted ancestors.
    LinkedList todo = new LinkedList();
    todo.add(bog);
    while(!todo.isEmpty())
    {
      XElem elem = (XElem)todo.removeFirst();
      stub(elem);
      XElem[] children = elem.elems();
      for (int i = 0; i<children.length; i++) todo.add(children[i]);
    }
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
    // For example, bac:BacnetDevice splits into bac and BacnetDevice.
    String[] toks = TextUtil.split(t, ':');                 // moduleName:TypeName
    
    
    //
    // BAC
    //
    if ("bac".equals(toks[0]))
    {
      // Network, device, folder and local device map straight to AWS types. The two device
      // extensions change only when an ancestor is already bacAws:BacnetAwsDevice. For example, a
      // bac:BacnetConfigDeviceExt under a bac:BacnetDevice becomes
      // bacAws:BacnetAwsConfigDeviceExt, because its parent was rewritten when the level above was
      // processed.
      if ("BacnetNetwork".equals(toks[1]))
        stub(elem, MODULE_AWS, "bacAws:BacnetAwsNetwork");        
      
      else if ("BacnetDevice".equals(toks[1]))
        stub(elem, MODULE_AWS, "bacAws:BacnetAwsDevice");        

      else if ("BacnetDeviceFolder".equals(toks[1]))
        stub(elem, MODULE_AWS, "bacAws:BacnetAwsDeviceFolder");        

      else if ("LocalBacnetDevice".equals(toks[1]))
        stub(elem, MODULE_AWS, "bacAws:LocalBacnetAwsDevice");        
                 
      else if ("BacnetHistoryDeviceExt".equals(toks[1]))
        stubIfContainedBy(elem, MODULE_AWS, "bacAws:BacnetAwsHistoryDeviceExt", "bacAws:BacnetAwsDevice");        

      else if ("BacnetConfigDeviceExt".equals(toks[1]))
        stubIfContainedBy(elem, MODULE_AWS, "bacAws:BacnetAwsConfigDeviceExt", "bacAws:BacnetAwsDevice");        
      
      // all other bac types keep the bacnet module
      else
        stub(elem, MODULE_BAC, elem.get("t"));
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
   * Searches every ancestor up to the root for an exact t match and rewrites only t on a match.
   * Without a match, both attributes stay as they were.
   */
  protected void stubIfContainedBy(XElem elem, String moduleStr, String typeStr, String parentTypeStr)
  {
    boolean parentMatch = false;
    XElem parent;
    for ( parent = elem.parent(); (parent != null); parent = parent.parent())
    {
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
    // The original is moved, not copied; if encoding below throws, the preMigrate_ backup is the
    // only full copy.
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
   * Breadth-first walk that stops entirely at the first component for which scanned returns true;
   * with the default hook that is the root.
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
   * Runs after the scan and before the original is moved, so an exception here leaves the input
   * file in place.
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
   * Each constant is a prefix=module pair for the m attribute, matching the prefix of the t
   * strings written with it.
   */
  protected static final String MODULE_AWS = "bacAws=bacnetAws";
  protected static final String MODULE_OWS = "bacOws=bacnetOws";
  protected static final String MODULE_BAC = "bac=bacnet";
  
  ///////////////////////////////////////////////////////////////////////
  // Main
  ///////////////////////////////////////////////////////////////////////
  
  public static void main(String[] args)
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
      // runs only after success.
      exitWithStatusCode(2);
    }

    exitWithStatusCode(0);
  }

    
  public static void usage(String msg)
  {
    if (msg != null)
      System.err.println("ERROR: " + msg);
      
    System.out.println("  MigrateToAws <bog>\n");
    exitWithStatusCode(1);
  } 
  
  /**
   * If System.exit throws, for example when a security manager denies it, the error is only logged
   * and control returns to the caller.
   */
  private static void exitWithStatusCode(int errorCode) 
  {
    try
    {
      if (errorCode == 0) logger.info("exiting JVM successfully :");
      else logger.severe("exiting JVM  with error code :" + errorCode);
      System.exit(errorCode);
    }
    catch(Exception e)
    {
      logger.severe("failed to exit JVM :" + e);
    }
  }
  
  private static final Logger logger = Logger.getLogger("migration");

  
  private static void migrate(File input) throws Exception
  {
    XElem bog = XParser.make(input).parse();
    LinkedList todo = new LinkedList();
    todo.add(bog);
    while(!todo.isEmpty())
    {
      XElem elem = (XElem)todo.removeFirst();
      XElem[] children = elem.elems();
      for (int i = 0; i<children.length; i++) todo.add(children[i]);
    }
    // The migrator parses the input again itself; nothing from the walk above is passed to it.
    MigrateToAws migrator = new MigrateToAws(input);
    migrator.convert();
  }

}
