/*
 * Backs up a BACnet device's configuration files by driving it through the backup sequence, then
 * saves each file either into a zip streamed over an HTTP response or into the station file
 * system. run reads the device's protocol revision and vendor id to decide whether backup/restore
 * properties are read under ids offset by 1000 (through readBRProp and propId). It then checks the
 * backup state, sends START_BACKUP, polls until preparation completes, reads the
 * Configuration_Files list and copies each file. Once these steps begin, the finally block sends
 * END_BACKUP and either finishes or abandons the HTTP response. With waitForResponse set, another
 * thread must call setResponse within about eleven seconds after the file list is read.
 */
package com.tridium.bacnetAws.job;

import com.tridium.bacnet.asn.AsnUtil;
import com.tridium.bacnet.job.BDeviceManagerJob;
import com.tridium.bacnetAws.BBacnetAwsNetwork;
import com.tridium.bacnetAws.datatypes.BBackupConfig;

import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.baja.bacnet.BBacnetDevice;
import javax.baja.bacnet.BacnetException;
import javax.baja.bacnet.config.BBacnetFile;
import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.bacnet.enums.BBacnetBackupState;
import javax.baja.bacnet.enums.BBacnetPropertyIdentifier;
import javax.baja.bacnet.enums.BBacnetReinitializedDeviceState;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;
import javax.servlet.http.HttpServletResponse;

/**
 * BBackupJob is a Job to back up a BACnet device.
 */
public class BBackupJob
        extends BDeviceManagerJob
{
    /*-
    class BBackupJob
    {
    }
    -*/

    //region /*+ ------------- BEGIN COMPONENT GENERATED CODE ------------- */
    //region /*+ @interface +*/
    ////////////////////////////////////////////////////////////////
    // +++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++ 
    //+++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++ 
    ////////////////////////////////////////////////////////////////
    //endregion /*+ @interface +*/
    
    //region /*+ @begin type +*/
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BBackupJob.class);
    
    
    
    //endregion /*+ @end type +*/
    
    //endregion /*+ ------------- END COMPONENT GENERATED CODE ----------- */

    private BBacnetAwsNetwork bacnetAws;
    private BBackupConfig params;
    /**
     * Volatile because setResponse is called from another thread while run polls this field; run
     * clears it again in its finally block.
     */
    private volatile HttpServletResponse response;
    /**
     * When true, run pauses after reading the file list until a response is set, and writes the
     * files into a zip on that response instead of the file system.
     */
    private boolean waitForResponse;

    /**
     * Constructor.
     */
    public BBackupJob()
    {
    }

    /**
     * The network goes to the base job, which run checks through its bacnet field; the typed
     * bacnetAws reference is kept for device lookup by id.
     */
    public BBackupJob(BBacnetAwsNetwork bacnet, BBackupConfig params)
    {
        super(bacnet);
        bacnetAws = bacnet;
        this.params = params;
    }

    public BBackupJob(BBacnetAwsNetwork bacnet, BBackupConfig params, boolean waitForResponse)
    {
        this(bacnet,params);
        this.waitForResponse = waitForResponse;
    }

    /**
     * Supplies the download target for a job created with waitForResponse; the value must arrive
     * before the wait loop in run gives up.
     */
    public void setResponse(HttpServletResponse response)
    {
        this.response = response;
    }

    @Override
    public void run(Context cx)
            throws Exception
    {
        // Tells the finally block whether to finish the zip or to send an error status on the
        // response.
        boolean success = false;
        if (bacnet == null)
            throw new IllegalStateException("Must submit thru BacnetNetwork.submitDeviceManagerJob()");

        if (params == null)
            return;

        progress(0);

        if (logger.isLoggable(Level.FINE))
            logger.fine("Backing up device at " + params.getDeviceAddress() + "...");
        
        ZipOutputStream zipOutDownload = null;
        
        String password = null;
        // The password is read in a privileged block; an empty value leaves password null, and
        // that null is what both reinitializeDevice calls receive.
        String pw = AccessController.doPrivileged((PrivilegedAction<String>) params.getPassword()::getValue);
        if (pw.length() > 0)
            password = pw;

        try
        {
            // Both stay 0 when their read throws, so a failed revision read with a vendor id of 36
            // still selects the offset ids.
            long protRev = 0;
            long vendorId = 0;
            try
            {
                // Find Protocol Revision and Vendor ID so that for vendor 36 devices below
                // protocol revision 10 the proprietary property ids (standard id + 1000) are used.

                // 139 = Protocol_Revision
                protRev = AsnUtil.fromAsnUnsignedInteger(client().readProperty(params.getDeviceAddress(),
                        params.getDeviceId(), 139));
            }
            catch (Exception e)
            {
                log().message("Protocol Revision cannot be determined: " + e);
            }
            progress(2);

            try
            {
                // 120 = Vendor_Identifier
                vendorId = AsnUtil.fromAsnUnsignedInteger(
                        client().readProperty(params.getDeviceAddress(), params.getDeviceId(),
                                120));
            }
            catch (Exception e)
            {
                log().message("Vendor ID cannot be determined: " + e);
            }
            progress(4);

            int brState = 5;
            boolean useTridiumIds = false;
            // Example: revision 7 and vendor 36 make readBRProp ask for 1338 instead of 338;
            // revision 10 or any other vendor keeps the standard ids.
            if (protRev < 10 && vendorId == 36)
                useTridiumIds = true;

            // 338 = Backup_And_Restore_State, read as enumerated (9)
            brState = readBRProp(338, useTridiumIds, -1, 9);

            // readBRProp returns its default of -1 when the read throws, so a device without the
            // state property skips the preparation-time read and the state polling below.
            boolean hasBRState = brState >= 0;

            // Only the idle state (0) and states from 5 on allow a backup to start
            if(brState > 0 && brState < 5)
            {
                throw new IllegalStateException("Cannot backup device; BackupAndRestoreState "
                        + BBacnetBackupState.tag(brState) + " is not IDLE!");
            }

            progress(6);
            // Requests 90 seconds; if the write is rejected, the device's own value is read
            // instead, falling back to 15 when that read also fails.
            int backupFailureTimeout = 90;
            try
            {
                // Try to set a longer backup failure timeout... not required by standard.
                // BacnetException would be thrown if timeout couldn't be set.
                // 153 = Backup_Failure_Timeout
                client().writeProperty(params.getDeviceAddress(), params.getDeviceId(),
                        153,
                        AsnUtil.toAsnUnsigned(backupFailureTimeout));
            }
            catch (BacnetException e)
            {
                log().message("Could not write Backup_Failure_Timeout property:" + e);
                backupFailureTimeout = readBRProp(153, false,
                        15, 2);
            }
            progress(8);

            // The 60 second default holds when the state property is absent or the read fails.
            long backupPreparationTime = 60;

            if(hasBRState)
            {
                // 339 = Backup_Preparation_Time, read as unsigned (2)
                backupPreparationTime = readBRProp(339,
                        useTridiumIds, 60, 2);
            }
            // Converted to milliseconds to compare with Clock.ticks differences; 60 becomes 60000,
            // allowing about twelve 5 second polls.
            backupPreparationTime *= 1000;
            progress(10);

            log().message("Sending START_BACKUP command...");
            
            client().reinitializeDevice(params.getDeviceAddress(), BBacnetReinitializedDeviceState.startBackup,
                    password, params.getCharacterSet());

            progress(12);

            if (hasBRState)
            {
                log().message("Monitoring Backup_And_Restore_State...");
                brState = readBRProp(338, useTridiumIds,
                        -1, 9);

                //////////////////////////////////
                // Wait for backup preparation to complete (state 3)
                //////////////////////////////////

                long waitStart = Clock.ticks();
                long waitTime = 0L;
                // The loop ends on state 3 or when the preparation time has elapsed; running out
                // of time without reaching state 3 does not throw, and the job goes on to read the
                // files.
                while (waitTime < backupPreparationTime && brState != 3)
                {
                    log().message("Waiting for device backup preparation to complete (" + (waitTime / 1000) + " sec)...");
                    try
                    {
                        Thread.sleep(5 * 1000L);
                    }
                    catch (InterruptedException e)
                    {
                        /* ignore */
                    }
                    // Lets a canceled job stop between polls, before the next state read.
                    checkCancel(lex.getText("backup.canceled"));
                    waitTime = (Clock.ticks() - waitStart);

                    brState = readBRProp(338, useTridiumIds,
                            -1, 9);

                    // -1 = read failed, 5 = backup failure
                    if (brState == -1 || brState == 5)
                        throw new RuntimeException("BACKUP_FAILURE received from device: unable to enter backup mode!");
                }
            }
            
            progress(15);

            log().message("Reading Configuration_Files...");

            // Read Configuration Files (154 = Configuration_Files, array index 0 = length)
            int idsLen = AsnUtil.fromAsnUnsignedInt(client().readProperty(params.getDeviceAddress(),
                    params.getDeviceId(), 154, 0));
            
            // Element 0 of the array gives the count, used to size the identifier array; the full
            // read that follows must decode to that same count.
            checkCancel(lex.getText("backup.canceled"));
            
            BBacnetObjectIdentifier[] configurationFileIds = new BBacnetObjectIdentifier[idsLen];
            byte[] val = client().readProperty(params.getDeviceAddress(), params.getDeviceId(),
                    154);
            BValue[] ids = AsnUtil.fromAsn(val);
            // A mismatch between the counted and decoded list sizes stops the backup rather than
            // leaving array slots empty or overrunning the array.
            if (ids.length != configurationFileIds.length)
                throw new BajaRuntimeException("ids.length=" + ids.length + ", configFileIds.length=" + configurationFileIds.length);

            progress(20);
            
            if (waitForResponse)
            {
                // Pause until the response to stream the download into has been set.
                int i = 0;
                while (response == null)
                {
                    (Thread.currentThread()).sleep(1000);
                    // The counter reaches 11 after eleven one-second sleeps, so the wait lasts
                    // about eleven seconds before failing.
                    if (++i > 10)
                        throw new Exception("Waiting for Download Stream took too long");
                }
                
                // The zip wraps the servlet output stream directly, so entries go to the client as
                // each file is read.
                zipOutDownload = new ZipOutputStream(response.getOutputStream());
                zipOutDownload.setMethod(ZipOutputStream.DEFLATED);
                zipOutDownload.setLevel(Deflater.BEST_COMPRESSION);
            }

            progress(25);

            // Set up objects to get file system and open file
            BFileSystem fs = BFileSystem.INSTANCE;

            for (int i = 0; i < configurationFileIds.length; i++)
            {
                checkCancel(lex.getText("backup.canceled"));

                // Each decoded element is cast, so the list must hold only object identifiers.
                configurationFileIds[i] = (BBacnetObjectIdentifier)ids[i];

                // 77 = Object_Name
                String fileName = AsnUtil.fromAsnCharacterString(client().readProperty(params.getDeviceAddress(),
                        configurationFileIds[i], 77));

                BBacnetDevice dev = bacnetAws.lookupDeviceById(params.getDeviceId());
                // The whole file content is read into memory before it is written out.
                byte[] fileBytes = BBacnetFile.readFile(dev, configurationFileIds[i]);
                // File Name Format:  BACnet file object name _ BACnet file instance number _ index
                String fullFileName = fileName + "_"
                        + configurationFileIds[i].getInstanceNumber()
                        +"_"+i;
                // Example: object name "config", instance 5, index 0 gives "config_5_0"; the index
                // keeps entry names distinct when two file objects share a name.
                checkFileName(fullFileName);

                // Only the file-system branch reports per-file progress; the zip branch stays at
                // 25 until the job ends.
                if (zipOutDownload != null)
                {
                    logger.fine("writing file from BackupJob to stream");
                    zipOutDownload.putNextEntry(new ZipEntry(fullFileName));
                    zipOutDownload.write(fileBytes);
                    zipOutDownload.closeEntry();
                    logger.fine("BackupJob stream complete");
                }
                else // write to file system
                {
                    OutputStream out = null;
                    try
                    {
                        // The target path is the base directory, then the device subdirectory,
                        // then the file name.
                        FilePath dir = toFilePath(params.getBaseDirectory().normalize()); 
                        logger.fine("fileId:"+configurationFileIds[i]+" fileName="+fileName+" dir="+dir);
                        
                        dir = dir.merge(params.getDeviceDirectoryName());
                        logger.fine("  dir->" + dir);
                        FilePath fp = dir.merge(fullFileName);
                        logger.fine("fp=" + fp);
 
                        BIFile file = fs.makeFile(fp, null);
                        out = file.getOutputStream();
                        out.write(fileBytes);
                    }
                    finally
                    {
                        // A failure while closing is swallowed so it cannot replace an exception
                        // thrown by the write.
                        if (out != null)
                        {
                            try
                            {
                                out.close();
                            }
                            catch (Exception e)
                            {
                                /* ignore */
                            }
                        }
                    }
                    // Reports progress for file i of the total within the span from 25 to 100.
                    progress(i, configurationFileIds.length, 25, 100);
                }
            }

            log().success("Finished Backup Procedure!");
            success = true;
        }
        catch (Exception e)
        {
            // Logs the cause, stores it in a failureCause slot on the job, marks the job log
            // failed and rethrows so the job ends in failure.
            logger.log(Level.INFO, "Exception backing up device: " + e, e);
            String msg = MessageFormat.format(lex.getText("backup.fail"), e);
            add("failureCause", BString.make(e.toString()));
            log().failed(msg);
            throw(e);
        }
        finally
        {
            // END_BACKUP is sent on success and on failure so the device is told the backup is
            // over either way.
            log().message("Sending END_BACKUP command...");

            client().reinitializeDevice(params.getDeviceAddress(), BBacnetReinitializedDeviceState.endBackup,
                    password, params.getCharacterSet());
            // The response is non-null only after setResponse was called.
            if (response != null)
            {
                if (success)
                {
                    zipOutDownload.finish();
                    zipOutDownload.close();
                }
                else
                {
                    // An error status can only be set before any bytes are committed; once zip
                    // data has gone out, the stream is just closed.
                    if (!response.isCommitted())
                        response.sendError(HttpServletResponse.SC_NOT_FOUND);
                    if (zipOutDownload != null)
                    {
                        try
                        {
                            // The response stream is closed without finishing the zip, so a
                            // failed backup does not download as a valid archive.
                            response.getOutputStream().close();
                        }
                        catch (Exception e)
                        {
                            /* ignore */
                        }
                    }
                }
                // Clearing the field releases the response once it has been completed or
                // abandoned.
                response = null;
            }
        }
    }

    /**
     * Ensure a file name read from the device stays relative to the backup directory.
     */
    private static void checkFileName(String name)
    {
        // Rejects empty names and names starting with a slash, backslash, tilde, caret or
        // exclamation mark; "/etc" fails here.
        if (name.isEmpty() || "/\\~^!".indexOf(name.charAt(0)) >= 0)
            throw new BajaRuntimeException("Invalid configuration file name: " + name);
        // Splits on both slash kinds so any ".." segment is caught; "a/../b" and "..\\x" are
        // rejected.
        for (String part : name.split("[/\\\\]"))
        {
            if (part.equals(".."))
                throw new BajaRuntimeException("Invalid configuration file name: " + name);
        }
    }

    /**
     * Helper to take an absolute ord and turn it into a FilePath ord.
     */
    public static FilePath toFilePath(BOrd ord)
    {
        // Returns the first FilePath query in the parsed ord; an ord with none throws
        // IllegalStateException.
        OrdQuery[] queries = ord.parse();
        for (int i=0; i<queries.length; ++i)
            if (queries[i] instanceof FilePath)
                return (FilePath)queries[i];
        throw new IllegalStateException();
    }

    /**
     * Read a backup/restore property as unsigned (asnType 2) or enumerated (asnType 9).
     * The Niagara property id is used for the read if requested; the standard
     * property name is used in logging. Returns defValue if the read fails.
     */
    private int readBRProp(int propId, boolean useTridium, int defValue, int asnType)
    {
        // The standard property name is used in log messages even when the offset id is read.
        String propName = BBacnetPropertyIdentifier.tag(propId);
        if (useTridium)
            propName += " (Niagara)";

        int ret = defValue;
        try
        {
            // An unsupported asnType throws inside the try, so it is logged by the catch and
            // defValue is returned like any failed read.
            switch (asnType)
            {
                case 2:
                    // The unsigned value is narrowed to int.
                    ret = (int)AsnUtil.fromAsnUnsignedInteger(
                            client().readProperty(params.getDeviceAddress(), params.getDeviceId(),
                            propId(propId, useTridium)));
                    break;
                case 9:
                    ret = AsnUtil.fromAsnEnumerated(
                            client().readProperty(params.getDeviceAddress(), params.getDeviceId(),
                            propId(propId, useTridium)));
                    break;
                default:
                    throw new IllegalArgumentException(
                            "invalid asnType supplied to readBRProp:" + asnType);
            }
        }
        catch (Exception e)
        {
            log().message("Error reading " + propName + ":" + e);
        }
        return ret;
    }

    /**
     * Return the property identifier to use for BACnet ops (Use Niagara property if needed).
     */
    private int propId(int basePropId, boolean useTridium)
    {
        // Example: 338 becomes 1338 when the offset is requested.
        return useTridium ? basePropId + 1000 : basePropId;
    }

    /**
     * Supplies the cancel and failure texts used by run.
     */
    static Lexicon lex = Lexicon.make("bacnetAws");
}
