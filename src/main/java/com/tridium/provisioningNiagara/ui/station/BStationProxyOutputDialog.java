package com.tridium.provisioningNiagara.ui.station;

import com.tridium.platform.ui.util.BButtonPane;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.provisioningNiagara.station.BStationProxy;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.net.ConnectException;

import javax.baja.file.FilePath;
import javax.baja.gx.BImage;
import javax.baja.gx.IRectGeom;
import javax.baja.gx.RectGeom;
import javax.baja.security.AuthenticationException;
import javax.baja.sys.BComponent;
import javax.baja.sys.BInteger;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BFrame;
import javax.baja.ui.BLabel;
import javax.baja.ui.BToggleButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BWindowEvent;
import javax.baja.ui.options.BOptions;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.util.BFolder;
import javax.baja.util.Lexicon;

////////////////////////////////////////////////////////////////
// Class BStationProxyOutputDialog
////////////////////////////////////////////////////////////////

/**
 * A dialog which displays the output of a station.
 */
public class BStationProxyOutputDialog
        extends BFrame
{


    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.provisioningNiagara.ui.station.BStationProxyOutputDialog(1634560790)1.0$ @*/

    //region Type

    @Override
    public Type getType() { return TYPE; }

    /** The type for this class. */
    public static final Type TYPE = Sys.loadType(BStationProxyOutputDialog.class);

    //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

    /**
     * Null Constructor.
     */
    public BStationProxyOutputDialog()
    {
        // The no-argument form cannot be used; the dialog needs an owner and a station.
        throw new UnsupportedOperationException();
    }

    /**
     * Construct an StationProxyOutputDialog to the specified BStation.
     */
    public BStationProxyOutputDialog(BWidget owner, BStationProxy station) throws ConnectException, AuthenticationException
    {
        this(owner, station, null);
    }

    /**
     * Construct an StationProxyOutputDialog to the specified BStation, capturing
     * output to the specified FilePath.
     */
    public BStationProxyOutputDialog(BWidget owner, BStationProxy station, FilePath captureTo) throws ConnectException, AuthenticationException
    {
        // The title is built from the station's display name through the module lexicon.
        super(lex.getText("StationProxyOutputDialog.stationTitle", new Object[]{station.getDisplayName(null)}));

        setIconImage(BImage.make(lex.getText("StationProxyOutputDialog.icon")));

        // Create the output pane
        outputPane = new BStationProxyOutputPane();

        // Create the button pane
        BButtonPane buttonPane = new BButtonPane();
        // Thread dump and clear output act for the owner widget, so their errors and dialogs go to
        // the caller's widget rather than this frame.
        buttonPane.add(new DumpThreadCommand(owner, station));
        BToggleButton pauseButton = new BToggleButton();
        buttonPane.add(pauseButton);
        ToggleCommand pauseOutputCommand = new PauseOutputCommand(pauseButton);
        pauseButton.setCommand(pauseOutputCommand, true, false);
        buttonPane.add(new ClearOutputCommand(owner, outputPane));
        buttonPane.add(new CloseCommand());

        // Create the content pane
        //   The outside border gives space for the button pane.
        BWidget outputPane;
        // The local outputPane hides the field; it is the widget placed in the layout, which gains
        // a capture label above it when capturing.
        if (captureTo == null)
        {
            outputPane = this.outputPane;
        }
        else
        {
            BFlowPane flow = new BFlowPane(BHalign.left);
            flow.add("capture", new BLabel(getLexicon().getText("StationProxyOutputDialog.capture", new Object[]{captureTo.getBody()})));
            outputPane = new BEdgePane(
                    new BBorderPane(flow, 0, 0, 5, 0),
                    null, null, null,
                    this.outputPane);
            // The capture path must be set before loadStation below, since the capture file is
            // opened when updates start.
            this.outputPane.setCapturePath(captureTo);
        }
        setContent(
                new BEdgePane(
                        null,
                        new BBorderPane(buttonPane, 0, 10, 10, 10),
                        null,
                        null,
                        new BBorderPane(outputPane, 10, 10, 10, 10)
                ));

        // Setup frame size.
        //   Use x, y, width, height from the saved options if
        //   present.  If not present, size the frame from the
        //   screen size.
        loadBounds();

        // Load the station after applying the bounds, since loading
        //   sets up the streams.
        this.outputPane.loadStation(station);
    }

////////////////////////////////////////////////////////////////
// Bounds
////////////////////////////////////////////////////////////////

    /**
     * Size and frame window based on the values in the saved options,
     * or set the bounds based on the size of the screen.
     */
    private void loadBounds()
    {
        try
        {
            // Bounds come from options stored under this dialog's type name, saved by close().
            BOptions options = BOptions.load(getType().toString(), BOptions.TYPE);
            BComponent bounds = (BComponent) options.get("bounds");
            if (bounds == null)
            {
                Dimension ss = Toolkit.getDefaultToolkit().getScreenSize();
                // With no saved bounds the frame takes 90% of the screen, e.g. 1728x972 on a
                // 1920x1080 screen.
                setPreferredSize((int) (0.9 * ss.getWidth()), (int) (0.9 * ss.getHeight()));
                setBoundsCenteredOnScreen();
            }
            else
            {
                setScreenBounds(
                        bounds.getInt(bounds.getProperty("x")),
                        bounds.getInt(bounds.getProperty("y")),
                        bounds.getInt(bounds.getProperty("width")),
                        bounds.getInt(bounds.getProperty("height")));
            }
        }
        catch (Exception e)
        {
            // Any failure reading the options leaves the frame at its default size.
            e.printStackTrace();
        }
    }

    /**
     * Set the bounds to be centered in the screen.
     */
    public void setBoundsCenteredOnScreen()
    {
        Dimension sd = Toolkit.getDefaultToolkit().getScreenSize();
        setBoundsCenteredOn(new RectGeom(0, 0, sd.width, sd.height));
    }

    /**
     * Set the bounds to be centered on the specified
     * rectangle.  The width and height of the panel are
     * determined computePreferredSize().
     */
    public void setBoundsCenteredOn(RectGeom screenRect)
    {
        computePreferredSize();
        // Extra 8 wide and 27 high are added to the preferred size before centering.
        double w = getPreferredWidth() + 8.0;
        double h = getPreferredHeight() + 27.0;

        // Centering example: a 1000-wide frame on a 1920-wide rectangle at x 0 starts at x 460.
        double x = screenRect.x + ((screenRect.width - w) / 2.0);
        double y = screenRect.y + ((screenRect.height - h) / 2.0);

        // Bound against the size of the entire screen.
        Dimension ss = Toolkit.getDefaultToolkit().getScreenSize();
        double sw = ss.width, sh = ss.height;
        // Right and bottom are clamped first, then left and top, so a frame larger than the screen
        // is pinned at 0.
        if (x + w > sw) x = sw - w;
        if (y + h > sh) y = sh - h;

        if (x < 0) x = 0;
        if (y < 0) y = 0;

        setScreenBounds(x, y, w, h);
    }

////////////////////////////////////////////////////////////////
// Closing
////////////////////////////////////////////////////////////////

    /**
     * Save the bounds and close the window.
     */
    public void close()
    {
        try
        {
            // Stop and release all of the streams.
            outputPane.stop();

            // Bounds are stored as a new folder with integer x, y, width and height, the shape
            // loadBounds reads back.
            BOptions options = BOptions.load(getType().toString(), BOptions.TYPE);
            BComponent bounds = new BFolder();
            IRectGeom screenBounds = getScreenBounds();
            bounds.add("x", BInteger.make((int) screenBounds.x()));
            bounds.add("y", BInteger.make((int) screenBounds.y()));
            bounds.add("width", BInteger.make((int) screenBounds.width()));
            bounds.add("height", BInteger.make((int) screenBounds.height()));
            // add is used the first time, set after that, so an existing bounds entry is replaced
            // rather than duplicated.
            if (options.get("bounds") == null)
            {
                options.add("bounds", bounds);
            }
            else
            {
                options.set("bounds", bounds);
            }
            options.save();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // The frame always closes even if stopping the streams or saving options fails.
            super.close();
        }
    }

    /**
     * Close the window.
     */
    public void windowClosing(BWindowEvent event)
    {
        close();
    }

    private class CloseCommand
            extends Command
    {
        public CloseCommand()
        {
            super(BStationProxyOutputDialog.this, TYPE.getModule(), "StationProxyOutputDialog.closeCommand");
        }

        public CommandArtifact doInvoke() throws Exception
        {
            // The close still happens in finally after an error is reported.
            try
            {
                outputPane.deactivated();
            }
            catch (Throwable t)
            {
                CommandUtil.error(this, t);
                return null;
            }
            finally
            {
                BStationProxyOutputDialog.this.close();
            }
            return null;
        }
    }


    /**
     * The command used to stop receiving output.
     */
    private class PauseOutputCommand
            extends ToggleCommand
    {
        public PauseOutputCommand(BAbstractButton owner)
        {
            // The label comes from getLabel, which depends on the toggle state, not from a lexicon
            // key.
            super(owner, TYPE.getModule(), "");
        }

        public String getLabel()
        {
            if (isSelected()) return
                    BStationProxyOutputDialog.this.getLexicon().getText("ProvisioningStationDirector.pauseOutputCommand.loadOutput.label");
            else return BStationProxyOutputDialog.this.getLexicon().getText("ProvisioningStationDirector.pauseOutputCommand.pauseOutput.label");
        }

        public CommandArtifact doInvoke() throws Exception
        {
            try
            {
                BAbstractButton button = (BAbstractButton) getOwner();
                button.setText(getLabel());
                // Selected means paused: updates stop. Deselecting reloads the output.
                if (isSelected()) outputPane.stopUpdates();
                else outputPane.load();
            }
            catch (Throwable t)
            {
                CommandUtil.error(this, t);
            }
            return null;
        }
    }


////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

    private BStationProxyOutputPane outputPane;

    private static Lexicon lex = TYPE.getModule().getLexicon();

}
