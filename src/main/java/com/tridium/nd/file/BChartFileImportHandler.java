/*
 * Imports a chart JSON file from a remote station by rewriting shorthand history ORDs into
 * absolute ones for that station. pipeFileData reads the source JSON and walks model.series,
 * parsing each series ord and replacing every shorthand HistoryQuery. If at least one series
 * changed, the edited JSON is written to the destination. Otherwise, or if any step inside the try
 * fails, the source bytes are piped across unchanged.
 */
package com.tridium.nd.file;

import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import com.tridium.json.JSONTokener;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.logging.Level;

import javax.baja.driver.util.BDescriptor;
import javax.baja.file.BIFile;
import javax.baja.file.BajaFileUtil;
import javax.baja.history.BHistoryId;
import javax.baja.history.HistoryQuery;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This handler is responsible for importing chart JSON configurations.<br/>
 * While importing a chart file, it replaces shorthand history ORDs<br/>
 * with absolute ones for the remote station.<br/>
 */
@NiagaraType(
        agent = @AgentOn(types = {"webChart:ChartFile"})
)
@NiagaraSingleton
public final class BChartFileImportHandler extends BNiagaraFileTypeImportHandler {

    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
    /**
     * Singleton instance.
     */
    public static final BChartFileImportHandler INSTANCE = new BChartFileImportHandler();

    //region Type

    /**
     * Get the type object associated with this instance.
     * @return the {@code Type} object
     */
    @Override
    public Type getType() { return TYPE; }

    /**
     * The type object instance associated with this class.
     * @return an instance of {@code Type}
     */
    public static final Type TYPE = Sys.loadType(BChartFileImportHandler.class);

    //endregion Type

    /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

    @Override
    public boolean isAcceptableOverwritePolicy(BFileOverwritePolicy policy)
    {
        // Only lastModified is accepted, so the default checksum policy is rejected for chart
        // files.
        return BFileOverwritePolicy.lastModified.equals(policy);
    }

    @Override
    public void pipeFileData(BDescriptor fileDescriptor, BIFile srcFile, BIFile dstFile)
            throws IOException
    {
        // Set only after a series ord has been rewritten; once true it also means the destination
        // is written from the edited JSON instead of by a raw copy.
        boolean optimizeHistoryOrds = false;
        // This runs outside the try, so a failure reading the device name propagates instead of
        // falling back to a plain copy.
        String station = fileDescriptor.getDevice().getName();

        try
        {
            try(Reader reader = new InputStreamReader(srcFile.getInputStream()))
            {
                // A missing "model" or "series" key, a non-string "ord" or malformed JSON throws
                // here and falls through to the plain copy.
                JSONObject json = new JSONObject(new JSONTokener(reader));
                JSONObject model = json.getJSONObject("model");
                JSONArray series = model.getJSONArray("series");
                for (int i = 0; i < series.length(); i++)
                {
                    JSONObject jsonSeries = series.getJSONObject(i);
                    String ord = jsonSeries.getString("ord");
                    BOrd bOrd = BOrd.make(ord);
                    OrdQuery[] oqs = bOrd.parse();
                    boolean changeOrd = false;
                    for (int j = 0; j < oqs.length; j++)
                    {
                        OrdQuery oq = oqs[j];
                        if (oq instanceof HistoryQuery)
                        {
                            HistoryQuery hq = (HistoryQuery)oq;
                            BHistoryId historyId = hq.getHistoryId();
                            if (historyId.isShorthand())
                            {
                                // The remote device's name turns the shorthand id into an absolute
                                // id scoped to that station.
                                BHistoryId bHisId = historyId.fromShorthand(station);
                                // Every occurrence of the encoded shorthand id in the query body
                                // is replaced, and the rest of the body is kept.
                                String newQuery = oq.getBody().replace(historyId.encodeToString(),
                                        bHisId.encodeToString());
                                // The query is swapped in place so BOrd.make(oqs) can rebuild the
                                // ORD with the other queries unchanged.
                                oqs[j] = new HistoryQuery(oq.getScheme(), newQuery);
                                changeOrd = true;
                            }
                        }
                    }
                    if (changeOrd)
                    {
                        // Only series with a rewritten query get a new ord string, and the other
                        // series keep their text.
                        jsonSeries.put("ord", BOrd.make(oqs).encodeToString());
                        optimizeHistoryOrds = true;
                    }
                }
                // When no series changed, nothing is written here and the pipe below copies the
                // file as is.
                if (optimizeHistoryOrds)
                {
                    try(Writer outWriter = new OutputStreamWriter(dstFile.getOutputStream()))
                    {
                        json.write(outWriter);
                    }
                }
            }
        } catch (Exception e)
        {
            // If the ORD rewrite fails, fall back to a plain copy of the file.
            if (BNiagaraFileDescriptor.LOG.isLoggable(Level.WARNING))
            {
                BNiagaraFileDescriptor.LOG.log(Level.WARNING, "Failed in special handling while importing remote chart file " +
                        srcFile.getFilePath() + " from station '" + station + "' to local file " +
                        dstFile.getFilePath() + ". Reverting to default file import with no special handling " +
                        "for shorthand history ORDS", e);
            }
            // Reset so the plain copy runs even if the edited JSON was already partly or fully
            // written before the failure.
            optimizeHistoryOrds = false;
        }

        if (!optimizeHistoryOrds)
        {
            BajaFileUtil.pipe(srcFile, dstFile);
        }
    }
}
