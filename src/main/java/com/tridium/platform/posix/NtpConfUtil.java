/*
 * Translates an NTP platform service's settings to and from an ntpd configuration file, and
 * renders NTP diagnostics for a spy page. saveToFile writes a fixed layout: hidden #ntpEnabled and
 * #syncAtBoot marker comments, server lines, an optional local clock, restrict lines for the host
 * mode, enable/disable feature lines, a tinker panic line and statistics lines. loadFromFile reads
 * the whole file as trimmed lines and scans them once per setting, recognizing the lines
 * saveToFile writes and pushing the values back onto the service. QNX and NPSDK service subclasses
 * carry the extra settings; other services get only the enabled flag and the servers. Both file
 * methods are static synchronized, so they never overlap with each other.
 */
package com.tridium.platform.posix;

import com.tridium.nre.platform.OperatingSystemEnum;
import com.tridium.platform.npsdk.BNtpPlatformServiceNpsdk;
import com.tridium.platform.ntp.BNtpPlatformService;
import com.tridium.platform.ntp.BNtpServer;
import com.tridium.platform.qnx.BNtpPlatformServiceQnx;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.util.Array;
import javax.baja.nre.util.TextUtil;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;

/**
 * Holds no per-call state; the only shared state is the cached daemon version string and the
 * logger.
 */
public class NtpConfUtil
{

  /**
   * Overwrites the file at ntpConfPath from the service's current slot values. Holding the class
   * lock keeps a concurrent loadFromFile from reading a half-written file. An open failure
   * propagates as the exception thrown inside the privileged action; a write failure propagates
   * after the writer is closed.
   */
  public static synchronized void saveToFile(BNtpPlatformService service, String ntpConfPath) 
    throws Exception
  {
    if( log.isLoggable(Level.FINE) )
      log.fine("Saving NTP settings to " + ntpConfPath + "...");

    // open ntp.conf with privileges, creating it and its directory if missing
    BufferedWriter ntpConfOut = null;

    try 
    {
      // The privileged block lets file creation and opening be checked against this code's own
      // permissions rather than those of every caller on the stack.
      ntpConfOut = AccessController.doPrivileged(
        new PrivilegedExceptionAction<BufferedWriter>() 
        {
          public BufferedWriter run() 
            throws Exception 
          {
            File ntpConfFile = new File(ntpConfPath);
            if( !ntpConfFile.exists() )
            {
              // make directories if needed
              if( !ntpConfFile.getParentFile().exists() && !ntpConfFile.getParentFile().mkdirs() )
                throw new Exception("Failed to create ntp configuration file at \"" + ntpConfPath + 
                  "\", could not make parent");

              // create the file
              if( !ntpConfFile.createNewFile() )
                throw new Exception("Failed to create ntp configuration file at \"" + ntpConfPath + "\"");
            }
            // FileWriter truncates any existing content, so the file is always rewritten in full.
            return new BufferedWriter(new FileWriter(ntpConfPath));
          }
        }
      );
    }
    catch(PrivilegedActionException pae) 
    {
      // Unwraps the checked exception from run so callers see the original cause, such as the
      // could-not-make-parent message.
      throw pae.getException();
    }

    try
    {
    ntpConfOut.write("#" + ntpConfPath + ": Niagara Network Time Protocol Configuration File\n");
    ntpConfOut.write("#Use the NtpPlatformService UI to modify this file.\n");
    ntpConfOut.write("#Created: " + BAbsTime.now() + "\n");
    ntpConfOut.write("#\n");

    if( log.isLoggable(Level.FINEST) )
      log.finest("Write NTP enabled: " + service.getEnabled());

    ntpConfOut.write("#Niagara NtpPlatformService variable, do not modify\n");
    // These marker lines are comments to ntpd, but loadFromFile reads them back for the enabled
    // and syncAtBoot flags, so the key, one space and the value must stay in this form.
    ntpConfOut.write("#ntpEnabled " + service.getEnabled() + "\n");

    if( service instanceof BNtpPlatformServiceQnx )
    {
      BNtpPlatformServiceQnx serviceQnx = (BNtpPlatformServiceQnx)service;
      if( log.isLoggable(Level.FINEST) )
        log.finest("Write sync at boot: " + serviceQnx.getSyncAtBoot());
      ntpConfOut.write("#syncAtBoot " + serviceQnx.getSyncAtBoot() + "\n");
    }
    ntpConfOut.write("\n");

    // Server strings are written verbatim, so each must already be a full directive starting with
    // server, peer, broadcast or manycastclient, or loadFromFile will not collect it back.
    if( service.getTimeServers().getPropertyCount() > 0 )
    {
      ntpConfOut.write("#server list\n");

      ArrayList<String> servers = new ArrayList<String>();
      SlotCursor<Property> c = service.getTimeServers().getProperties();
      while( c.next() )
        servers.add(((BNtpServer)c.get()).getServerString());

      for( String serverString : servers )
      {
        if( log.isLoggable(Level.FINEST) )
          log.finest("Write server: " + serverString);
          
        ntpConfOut.write(serverString + "\n");
      }

      ntpConfOut.write("\n");
    }

    // Defaults for a service that is neither QNX nor NPSDK: no local clock, server mode with no
    // restrict lines, panic 1000 (then omitted), and bare enable/disable keywords (then omitted).
    boolean useLocalBackup = false;
    BNtpHostMode hostMode = BNtpHostMode.server;
    int panicValue = 1000;
    // Each flag is appended to exactly one of the two builders; for example ntp true and
    // statistics false yields "enable ntp" and "disable stats".
    StringBuilder enabledString = new StringBuilder("enable");
    StringBuilder disabledString = new StringBuilder("disable");
    if( service instanceof BNtpPlatformServiceQnx )
    {
      BNtpPlatformServiceQnx serviceQnx = (BNtpPlatformServiceQnx)service;
      useLocalBackup = serviceQnx.getLocalBackup();
      panicValue = serviceQnx.getPanic();
      hostMode = serviceQnx.getHostMode();
      (serviceQnx.getNtp() ? enabledString : disabledString).append(" ntp");
      (serviceQnx.getStatistics() ? enabledString : disabledString).append(" stats");
    }
    else if( service instanceof BNtpPlatformServiceNpsdk )
    {
      BNtpPlatformServiceNpsdk serviceNpsdk = (BNtpPlatformServiceNpsdk)service;
      useLocalBackup = serviceNpsdk.getLocalBackup();
      panicValue = serviceNpsdk.getPanic();
      hostMode = serviceNpsdk.getHostMode();
      (serviceNpsdk.getNtp() ? enabledString : disabledString).append(" ntp");
      (serviceNpsdk.getStatistics() ? enabledString : disabledString).append(" stats");
    }

    if( log.isLoggable(Level.FINEST) )
      log.finest("Write use local backup: " + useLocalBackup);
     
    if( useLocalBackup )
    {
      ntpConfOut.write("#local backup clock\n");
      ntpConfOut.write("server 127.127.1.0\n");
      ntpConfOut.write("fudge 127.127.1.0 stratum 10\n");
      ntpConfOut.write("\n");
    }
    
    if( log.isLoggable(Level.FINEST) )
      log.finest("Write host mode: " + hostMode);
       
    // Server mode writes no restrict lines at all. The word after "restrict default" is what
    // loadFromFile keys on: "limited" maps back to serverTimeOnly and "ignore" to client.
    if( hostMode == BNtpHostMode.serverTimeOnly )
    {
      ntpConfOut.write("#client only, restrict all remote access\n");
      ntpConfOut.write("restrict default limited kod nomodify notrap nopeer noquery\n");
      ntpConfOut.write("restrict -6 default limited kod nomodify notrap nopeer noquery\n");
      ntpConfOut.write("\n");

      ntpConfOut.write("#localhost exemptions\n");
      ntpConfOut.write("restrict 127.0.0.1\n");
      ntpConfOut.write("restrict -6 ::1\n");
      ntpConfOut.write("\n");
    }
    else if( hostMode == BNtpHostMode.client )
    {
      ntpConfOut.write("#client only, restrict all remote access\n");
      ntpConfOut.write("restrict default ignore\n");
      ntpConfOut.write("restrict -6 default ignore\n");
      ntpConfOut.write("\n");

      ntpConfOut.write("#localhost exemptions\n");
      ntpConfOut.write("restrict 127.0.0.1\n");
      ntpConfOut.write("restrict -6 ::1\n");
      ntpConfOut.write("\n");

    }

    // A builder still equal to its bare keyword means no flag landed in it, so its line is
    // skipped.
    String enabledFeatures = enabledString.toString().trim();
    if( log.isLoggable(Level.FINEST) )
      log.finest("Write enable features: " + enabledFeatures); 

    if( !enabledFeatures.equals("enable") )
    {
      ntpConfOut.write("#ntp features enabled\n");
      ntpConfOut.write(enabledFeatures + "\n");
      ntpConfOut.write("\n");
    }

    String disabledFeatures = disabledString.toString().trim();

    if( log.isLoggable(Level.FINEST) )
      log.finest("Write disable features: " + disabledFeatures);

    if( !disabledFeatures.equals("disable") )
    {
      ntpConfOut.write("#ntp features disabled\n");
      ntpConfOut.write(disabledFeatures + "\n");
      ntpConfOut.write("\n");
    }

    if( log.isLoggable(Level.FINEST) )
      log.finest("Write panic value: " + panicValue);
    
    // 1000 is treated as the default and is not written, except for QNX. On load, a file with no
    // tinker line gives 0 for QNX and 1000 otherwise.
    if( panicValue != 1000 || service instanceof BNtpPlatformServiceQnx )
    {
      ntpConfOut.write("#ntp panic value, if offset exceeds this, ntpd should exit (disabled if 0)\n");
      ntpConfOut.write("tinker panic " + panicValue + "\n");
      ntpConfOut.write("\n");
    }

    // These statistics lines are written for every service whatever the statistics flag; that flag
    // only decides whether "stats" goes on the enable or the disable line above.
    ntpConfOut.write("#gather information about statistics\n");
    ntpConfOut.write("statistics clockstats loopstats\n");
    ntpConfOut.write("filegen clockstats file clockstats type none nolink enable\n");
    ntpConfOut.write("filegen loopstats file loopstats type none nolink enable\n");

    ntpConfOut.flush();
    }
    finally
    {
      // Runs even when a write fails; ntpConfOut is non-null here because a failed open throws
      // before this try is entered.
      ntpConfOut.close();
    }
  }

  /**
   * Reads the file and overwrites the service's slots from it. A missing or unreadable file is
   * treated as empty, so every setting falls to its default: disabled, no servers, no local
   * backup, server host mode, and panic 0 on QNX or 1000 otherwise. Each setting takes the first
   * matching line, except features, which merge all enable or disable lines, and local backup,
   * which checks every line.
   */
  public static synchronized void loadFromFile(BNtpPlatformService service, String ntpConfPath)
  {
    if( log.isLoggable(Level.FINE) )
      log.fine("Loading NTP settings from " + ntpConfPath + "...");
        
    //fileContents contains all of the information found in ntp.conf, trimmed.
    final Array<String> fileContents = new Array<String>(String.class);
    AccessController.doPrivileged(new PrivilegedAction<Void>()
    {
      public Void run()
      {
        String buf = null;  
        // Lines are trimmed, so indented directives still match the startsWith checks below; an
        // IOException partway through keeps the lines already read.
        try(BufferedReader fin = new BufferedReader(new FileReader(ntpConfPath)))
        {  
          while( (buf = fin.readLine()) != null )
            fileContents.add(buf.trim());
        }
        catch(FileNotFoundException fnfe)
        {
          //leave everything as false. ntp.conf does not exist.
        }
        catch(IOException ioe)
        {
          log.log(Level.WARNING, "Exception loading NTP settings, returning unmodified settings", ioe);
          ioe.printStackTrace();
        }
        
        return null;
      }
    });
        
    //first, the easy one.
    boolean isEnabled = false;
    // Only QNX and NPSDK services read #ntpEnabled; any other service is always set disabled.
    boolean checkConfFile = false;
    if( service instanceof BNtpPlatformServiceQnx )
    {
      checkConfFile = true;
    }
    else if( service instanceof BNtpPlatformServiceNpsdk )
    {
      checkConfFile = true;
    }
    
    outterloop:
    if( checkConfFile )
    {
      for( String line : fileContents )
      {
        //look for #ntpEnabled <true/false>
        if( line.startsWith("#ntpEnabled") )
        {
          int space = line.indexOf(" ");
          // Boolean.valueOf gives true only for "true", ignoring case. A marker with no space
          // gives indexOf -1, and substring(-1) throws.
          isEnabled = Boolean.valueOf(line.substring(space).trim());
          // The label sits on the if, so this break leaves the whole scan at the first marker
          // line.
          break outterloop;
        }
      }
    }
    service.setEnabled(isEnabled);  
    
    if( service instanceof BNtpPlatformServiceQnx )
    {
      boolean syncAtBoot = false;
      for( String line : fileContents )
      {
        //look for #syncAtBoot <true/false>
        if( line.startsWith("#syncAtBoot") )
        {
          int space = line.indexOf(" ");
          syncAtBoot = Boolean.valueOf(line.substring(space).trim());
          break;
        }
      }
      ((BNtpPlatformServiceQnx)service).setSyncAtBoot(syncAtBoot);
    }
    
    //Time servers, excluding the local backup clock.
    Array<String> ntpServers = new Array<String>(String.class);
    for( String line : fileContents )
    {
      // Local clock lines are excluded so the backup clock comes back through localBackup rather
      // than as a time server.
      if( !(line.startsWith("server 127.127.1.0") || line.startsWith("server 127.127.1.1")) )
      {
        if(line.startsWith("server")
          ||line.startsWith("peer")
          ||line.startsWith("broadcast")
          ||line.startsWith("manycastclient"))
        {
          //this is a server, so collect it
          ntpServers.add(line);
        }
      }
    }
    // The collected lines, in file order, go to the time server container's sync; an empty or
    // missing file passes an empty array.
    service.getTimeServers().sync(ntpServers.trim());

    //use local backup
    boolean useLocalBackup = false;
    for( String line : fileContents )
    {
      if( line.startsWith("server 127.127.1") )
      {
        useLocalBackup = true;
      }
    }

    //host mode
    BNtpHostMode hostMode = BNtpHostMode.server;
    for( String line : fileContents )
    {
      // Only the IPv4 "restrict default" line is examined, since the "-6" lines don't start with
      // these prefixes; if neither prefix is found the mode stays server.
      if( line.startsWith("restrict default ignore") ) 
      {
        hostMode = BNtpHostMode.client;
        break;
      }
      else if( line.startsWith("restrict default limited") )
      {
        hostMode = BNtpHostMode.serverTimeOnly;
        break;
      }
    }

    //QNX defaults to disabiling panic by default.
    int panicValue = service instanceof BNtpPlatformServiceQnx ? 0 : 1000;
    forloop:
    for( String line : fileContents )
    {
      //tinker panic <panic value>, only the first tinker line is used
      if( line.startsWith("tinker") )
      {
        StringTokenizer tok = new StringTokenizer(line);
        String buf = null;
        while( tok.hasMoreTokens() )
        {
          buf = tok.nextToken();
          if( buf.equals("panic") )
          {
            // Takes the token after "panic"; a missing token or a non-numeric value throws out of
            // loadFromFile.
            panicValue = Integer.valueOf(tok.nextToken());
            break forloop;
          }
        }
        // A tinker line without panic also ends the search, so later tinker lines are ignored and
        // the default stays.
        break;
      }
    }

    //Features, enabled and disabled
    StringBuilder enabledFeatures = new StringBuilder("enable");
    ArrayList<String> enableLines = new ArrayList<String>();
    for( String line : fileContents )
    {
      // Any line whose text begins with "enable" counts; the remainder after the keyword is
      // tokenized.
      if( line.startsWith("enable") )
        enableLines.add(line.substring("enable".length()));
    }
    if( enableLines.size() != 0 ) //there are enable lines
    {
      //enable can have multiple lines, all putting options in the defaults.
      for( String enableLine : enableLines )
      {
        StringTokenizer tokenizer = new StringTokenizer(enableLine);
        while( tokenizer.hasMoreTokens() )
        {
          String token = tokenizer.nextToken();
          //skip duplicates
          if( enabledFeatures.indexOf(token) == -1 )
            enabledFeatures.append(" " + token);
        }
      }
    }
    StringBuilder disabledFeatures = new StringBuilder("disable");
    ArrayList<String> disableLines = new ArrayList<String>();
    for( String line : fileContents )
    {
      if( line.startsWith("disable") )
        disableLines.add(line.substring("disable".length()));
    }
    if( disableLines.size() != 0 ) //there are disable lines
    {
      //disable can have multiple lines, all putting options in the defaults.
      for( String disableLine : disableLines )
      {
        StringTokenizer tokenizer = new StringTokenizer(disableLine);
        while( tokenizer.hasMoreTokens() )
        {
          String token = tokenizer.nextToken();
          //skip duplicates
          if( disabledFeatures.indexOf(token) == -1 )
            disabledFeatures.append(" " + token);
        }
      }
    }

    if( service instanceof BNtpPlatformServiceQnx )
    {
      
      BNtpPlatformServiceQnx serviceQnx = (BNtpPlatformServiceQnx)service;
      serviceQnx.setLocalBackup(useLocalBackup);
      serviceQnx.setPanic(panicValue);
      serviceQnx.setHostMode(hostMode);
      // ntp is true unless listed on a disable line; QNX statistics is true only if listed on an
      // enable line. With the saved lines "enable ntp" and "disable stats" this gives ntp true and
      // statistics false.
      serviceQnx.setNtp(disabledFeatures.indexOf("ntp") == -1);
      serviceQnx.setStatistics(enabledFeatures.indexOf("stats") != -1);
    }
    else if( service instanceof BNtpPlatformServiceNpsdk )
    {
      BNtpPlatformServiceNpsdk serviceNpsdk = (BNtpPlatformServiceNpsdk)service;
      serviceNpsdk.setLocalBackup(useLocalBackup);
      serviceNpsdk.setPanic(panicValue);
      serviceNpsdk.setHostMode(hostMode);
      serviceNpsdk.setNtp(disabledFeatures.indexOf("ntp") == -1);
      // NPSDK derives both flags from the disable lines only, each true unless disabled, so a file
      // with no feature lines gives NPSDK statistics true but QNX statistics false.
      serviceNpsdk.setStatistics(disabledFeatures.indexOf("stats") == -1);
    }
  }

  /**
   * Writes NTP diagnostic tables to a spy page: daemon version and ntpd log lines on QNX only,
   * plus the configuration file, the drift value and, when statistics are on, clock and loop
   * stats. Services other than QNX or NPSDK produce no output. Read errors are written as table
   * rows instead of being thrown.
   */
  public static void spyHelper(final BNtpPlatformService ntpPlatformService, final SpyWriter out)
    throws Exception
  {
    final boolean statsEnabled;
    final String ntpConfigurationFilePath;
    final String ntpDriftFile;
    final String ntpStatsDir;
    // Paths differ per platform; each final is assigned once per branch so the anonymous class
    // below can capture it.
    if( ntpPlatformService instanceof BNtpPlatformServiceQnx )
    {
      ntpConfigurationFilePath = BNtpPlatformServiceQnx._NTP_CONF_PATH;
      ntpDriftFile = "/var/run/ntp.drift";
      ntpStatsDir = "/var/run/ntpdstats";
      statsEnabled = ((BNtpPlatformServiceQnx)ntpPlatformService).getStatistics();
    }
    else if( ntpPlatformService instanceof BNtpPlatformServiceNpsdk )
    {
      ntpConfigurationFilePath = BNtpPlatformServiceNpsdk._NTP_CONF_PATH;
      ntpDriftFile = "/var/lib/ntp/drift";
      ntpStatsDir = "/var/log/ntpstats";
      statsEnabled = ((BNtpPlatformServiceNpsdk)ntpPlatformService).getStatistics();
    }
    else
    {
      return;
    }
    
    AccessController.doPrivileged(new PrivilegedAction<Void>()
    {
      public Void run()
      {
        String lastReadLine = null;
          
        // Gated on the running operating system rather than on the service type.
        if(OperatingSystemEnum.isOS(OperatingSystemEnum.qnx))
        {
          out.startTable(true);
          out.trTitle("NTP Daemon Version", 1);
          // The version is fetched once and cached for later spy views; MONITOR serializes
          // concurrent first requests. If ntpd prints nothing, readLine returns null, the cache
          // stays null and the next view retries; a launch error's message is cached like a real
          // version.
          synchronized(MONITOR)
          {
            if(versionString == null)
            {
              String tempVersionString = null;
              // Only the first output line is kept; stderr is merged so a message ntpd prints
              // there can be that line.
              ProcessBuilder builder = new ProcessBuilder(TextUtil.split("/proc/boot/ntpd --version", ' '));
              builder.redirectErrorStream(true);
        
              BufferedReader outputReader = null;
              Process proc = null;
            
              try
              {
                proc = builder.start();
                outputReader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                tempVersionString = outputReader.readLine();
              }
              catch(Exception e)
              {
                tempVersionString = "Error reading NTP Daemon version: " + e.getMessage();
                log.log(Level.WARNING, "unable to determine ntpd version information", e);
              }
              finally
              {
                if(outputReader != null)
                  try { outputReader.close(); } catch(Exception e){}
              }
              
              versionString = tempVersionString;
            }
          }
          out.tr(versionString);
          out.endTable();
        }
        
        out.startTable(true);
        out.trTitle("NTP Configuration File", 1);
        try(BufferedReader fin = new BufferedReader(new FileReader(ntpConfigurationFilePath)))
        {
          while((lastReadLine = fin.readLine()) != null)
            out.tr(lastReadLine.trim());
        }
        catch(IOException e)
        {
          out.tr("Error reading " + ntpConfigurationFilePath + ": " + e.getMessage());
        }
        out.endTable();
        
        out.startTable(true);
        out.trTitle("NTP Daemon Drift", 1);
        // The .TEMP drift file is tried first; only if opening or reading it fails is the plain
        // drift file shown.
        try(BufferedReader fin = new BufferedReader(new FileReader(ntpDriftFile + ".TEMP")))
        {
          while((lastReadLine = fin.readLine()) != null)
            out.tr(lastReadLine.trim());
        }
        catch(IOException ioe)
        {
          try(BufferedReader fin = new BufferedReader(new FileReader(ntpDriftFile)))
          {
            while((lastReadLine = fin.readLine()) != null)
              out.tr(lastReadLine.trim());
          }
          catch(IOException ioe2)
          {
            out.tr("Error reading " + ntpDriftFile + ": " + ioe2.getMessage());
          }
        }
        out.endTable();
        
        // Header rows name the columns of ntpd's clockstats and loopstats records, which are shown
        // only when the service's statistics flag is set.
        if(statsEnabled)
        {
          out.startTable(true);
          out.trTitle("NTP Daemon Clock Stats", 1);
          out.tr("Modified Julian Day | Secs. Past UTC Midnight | Clock Address | Last Time Code");
          try(BufferedReader fin = new BufferedReader(new FileReader(ntpStatsDir+ File.separator + "clockstats")))
          {
            while ((lastReadLine = fin.readLine()) != null) 
              out.tr(lastReadLine.trim());
          }
          catch(IOException e)
          {
            out.tr("Error reading " + ntpStatsDir + File.separator + "clockstats: " + e.getMessage());
          }
          out.endTable();
        
          out.startTable(true);
          out.trTitle("NTP Daemon Loop Stats", 1);
          out.tr("Modified Julian Day | Secs. Past UTC Midnight | Time Offset Secs. | Drift Compensation | Estimated Error | Stability | Polling Interval");
          try(BufferedReader fin = new BufferedReader(new FileReader(ntpStatsDir + File.separator + "loopstats")))
          {
            while((lastReadLine = fin.readLine()) != null)
              out.tr(lastReadLine.trim());
          }
          catch( IOException e )
          {
            out.tr("Error reading " + ntpStatsDir + File.separator + "loopstats: " + e.getMessage());
          }
          out.endTable();
        }
        
        if(OperatingSystemEnum.isOS(OperatingSystemEnum.qnx))
        {
          out.startTable(true);
          out.trTitle("NTP Daemon Log Messages", 1);
          try 
          {
            // Output is filtered to lines containing "ntpd". The outer catch covers failure to
            // launch the process, the inner one read failures.
            Process child = Runtime.getRuntime().exec("/proc/boot/slog2info");
            try (BufferedReader fin = new BufferedReader(new InputStreamReader(child.getInputStream())))
            {
              while ((lastReadLine = fin.readLine()) != null) 
              {
                if( lastReadLine.contains("ntpd") )
                  out.tr(lastReadLine.trim());
              }
            }
            catch (IOException e) 
            {
              out.tr("Error reading NTP Daemon Log: " + e.getMessage());
            }
          }

          catch (Exception e) 
          {
            out.tr("Error reading NTP Daemon Log: " + e.getMessage());
          }
          out.endTable();
        }
        
        return null;
      }
    });
  }
  
  /**
   * Lock guarding the first computation of versionString.
   */
  private final static String MONITOR = "MONITOR";
  /**
   * First output line of ntpd --version, or the error text; null until a read produces a line.
   */
  private static String versionString               = null;
  
  /**
   * Shared by all three methods; FINE and FINEST levels trace the paths used and the values
   * written or read.
   */
  private static Logger log = Logger.getLogger("plat.ntp");
}
