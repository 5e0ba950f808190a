package com.tridium.provisioningNiagara.ui.station;

import com.tridium.platform.daemon.BStationSurrogate;
import com.tridium.platform.ui.util.BInputStreamPane;
import com.tridium.provisioningNiagara.station.BStationProxy;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.baja.file.BFileSystem;
import javax.baja.file.FilePath;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

////////////////////////////////////////////////////////////////
// Class BStationProxyOutputPane
////////////////////////////////////////////////////////////////

/**
 * Pane which displays the output of a BStationProxy, optionally
 * capturing it to a file.
 */
public class BStationProxyOutputPane
        extends BInputStreamPane
{


    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.provisioningNiagara.ui.station.BStationProxyOutputPane(302744728)1.0$ @*/

    //region Type

    @Override
    public Type getType() { return TYPE; }

    /** The type for this class. */
    public static final Type TYPE = Sys.loadType(BStationProxyOutputPane.class);

    //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

    /**
     * Null constructor.
     */
    public BStationProxyOutputPane()
    {
        // A buffer time of -1 is passed to BInputStreamPane in every constructor.
        setBufferTime(-1);
    }

    /**
     * Construct a BStationProxyOutputPane with the specified
     * number of rows and columns.  These numbers are used to
     * determine the preferred size of the pane---they do not
     * restrict the amount of text which is buffered.
     */
    public BStationProxyOutputPane(int rows, int cols)
    {
        super(rows, cols);
        setBufferTime(-1);
    }

    /**
     * @param updatesOnly passed on to BStationProxy.getStationOutput()
     */
    public BStationProxyOutputPane(int rows, int cols, boolean updatesOnly)
    {
        super(rows, cols);
        setBufferTime(-1);
        this.updatesOnly = updatesOnly;
    }

////////////////////////////////////////////////////////////////
// Streams
////////////////////////////////////////////////////////////////

    /**
     * Return the InputStream which is appended to
     * the updates. This is a wrapper around
     * BStationProxy.getStationOutput().
     */
    protected InputStream getInputStream()
    {
        try
        {
            // Checked exceptions from the proxy are wrapped in BajaRuntimeException so this method
            // can throw them; runtime exceptions pass through unchanged.
            return station.getStationOutput(true, updatesOnly);
        }
        catch (RuntimeException re)
        {
            throw re;
        }
        catch (Exception e)
        {
            throw new BajaRuntimeException(e);
        }
    }


////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

    /**
     * Load the specified station.
     */
    public void loadStation(BStationProxy newStation)
    {
        BStationProxy oldStation = station;
        station = newStation;
        // Output reloads only when a different station object is given; passing the same station
        // again does nothing.
        if (oldStation != station) load();
    }

    /**
     * Set the Path used for capture.
     */
    public void setCapturePath(FilePath path)
    {
        capturePath = path;
    }

////////////////////////////////////////////////////////////////
// OutputPane
////////////////////////////////////////////////////////////////

    /**
     * Start the stream.
     */
    protected synchronized void startUpdates(BInputStreamPane.OutputWatcher watcher)
    {
        // A failure opening the capture file is printed and updates still start, with no capture.
        if (capturePath != null)
            try
            {
                captureWriter = new BufferedWriter(new OutputStreamWriter(
                        BFileSystem.INSTANCE.makeFile(capturePath).getOutputStream()));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        super.startUpdates(watcher);
    }

    /**
     * Append specified text to the bottom of the output.
     * If we are capturing output, the text is also written
     * to the capture file.
     */
    public void append(String text)
    {
        super.append(text);
        // After a write failure the writer is closed and dropped, so text is still shown but
        // capture stops for the rest of this run.
        if (captureWriter != null)
            try
            {
                captureWriter.write(text);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                try
                {
                    captureWriter.close();
                }
                catch (Exception ex)
                {
                }
                captureWriter = null;
            }
    }

    /**
     * Stop the stream.  If we are capturing output, the
     * capture file is flushed and closed.
     */
    public synchronized void stopUpdates()
    {
        super.stopUpdates();
        try
        {
            // give the stream reader thread time to stop
            Thread.sleep(BStationSurrogate.getStreamTimeoutMillis() + 100);
        }
        catch (Exception e)
        {
        }
        // The sleep runs before the writer is flushed and closed so the reader thread has time to
        // stop appending before capture closes.
        if (captureWriter != null)
        {
            try
            {
                try
                {
                    captureWriter.flush();
                }
                finally
                {
                    captureWriter.close();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            captureWriter = null;
        }
    }

////////////////////////////////////////////////////////////////
// Accessors
////////////////////////////////////////////////////////////////

    public BStationProxy getStation()
    {
        return station;
    }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

    private BStationProxy station = null;
    private boolean updatesOnly = false;
    private FilePath capturePath = null;
    private Writer captureWriter = null;

}
