/*
 * Implements both ends of a provisioning protocol over a Fox channel named "niagaraProv". Each
 * operation is a pair of methods. A client method sends a synchronous request or opens a circuit
 * named after the command. A server method, reached through process or circuitOpened, does the
 * work locally and writes the reply. The operations cover station control and console output
 * through platform daemon sessions, queries and changes to the local license and certificate
 * databases, lookups and registration in the local installable registry, and passphrase checks
 * against distribution files. Multi-item replies are streams of messages tagged by a "type" field
 * and closed by an "endOfData" or "end" message. Bulk file data travels as length-prefixed chunks.
 */
package com.tridium.provisioningNiagara;

import com.tridium.file.types.text.BLicenseFile;
import com.tridium.fox.encoding.BogCodec;
import com.tridium.fox.encoding.DecoderFactory;
import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.message.FoxObject;
import com.tridium.fox.session.FoxCircuit;
import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.session.InvalidCommandException;
import com.tridium.fox.sys.BFoxChannel;
import com.tridium.install.BDependency;
import com.tridium.install.BVersion;
import com.tridium.install.installable.BDistribution;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.BInstallableSpec;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nre.security.PBEEncodingInfo;
import com.tridium.nre.security.SecretChars;
import com.tridium.platform.BFilesystemAttributes;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.BStationSurrogate;
import com.tridium.platform.daemon.ConsoleInputStream;
import com.tridium.platform.daemon.DaemonFileUtil;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.platform.fox.ChunkedInputStream;
import com.tridium.platform.fox.ChunkedOutputStream;
import com.tridium.platform.fox.MessageClient;
import com.tridium.platform.fox.TaskDispatcher;
import com.tridium.platform.fox.TaskListenerClient;
import com.tridium.platform.license.BCertificateSummary;
import com.tridium.platform.license.BEnvLicenseSummary;
import com.tridium.platform.license.BLicenseArchiveFile;
import com.tridium.platform.license.PortalLicenseUtil;
import com.tridium.provisioningNiagara.station.BStationProxy;
import com.tridium.sys.license.dom.CertificateDatabase;
import com.tridium.sys.license.dom.LicenseDatabase;
import com.tridium.sys.license.dom.VendorCertificate;
import com.tridium.sys.license.dom.VendorLicense;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.baja.driver.BDevice;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.BLocalFileStore;
import javax.baja.file.FilePath;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.FileUtil;
import javax.baja.platform.ICancelHint;
import javax.baja.security.BPassword;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.IterableCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * Every message field name and type tag is written by one method and read by its partner in the
 * same class. Renaming a field on one side without the other breaks that operation silently, so
 * change both sides together.
 */
public class BNiagaraProvisioningChannel extends BFoxChannel
{

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraProvisioningChannel.class);

  public BNiagaraProvisioningChannel()
  {
    // Client and server find each other by this channel name, so both ends must register the
    // channel under the same string.
    super("niagaraProv");
  }

  // Top Level Commands
  ////////////////////////////////////////////////////////////////

  /**
   * Process non-circuit commands.
   */
  public FoxResponse process(FoxRequest request)
    throws Exception
  {
    // Only the three single-exchange commands below come through here. Each one rebuilds its
    // arguments from the request fields and returns a filled FoxResponse.
    String command = request.command;

    // Any command name not matched here raises InvalidCommandException instead of returning an
    // empty response.
    if (command.equals("getFilesystemAttributes"))
      return getFilesystemAttributes(request);
    else if (command.equals("validatePassphraseToDist"))
      return validatePassphraseToDist(request);
    else if (command.equals("validateDistPassphraseToPlatform"))
      return validateDistPassphraseToPlatform(request);
    else
      throw new InvalidCommandException(command);
  }

  /**
   * Dispatch circuit commands to their respective server methods.
   */
  public void circuitOpened(FoxCircuit circuit)
    throws Exception
  {
    String command = circuit.command;

    // The case labels must equal the strings the client methods pass to openCircuit. Each server
    // method reads its own request message from the circuit, if it expects one, after dispatch.
    switch (command) {
      case "findInstallable":
        findInstallable(circuit);
        break;
      case "getInstallableByPath":
        getInstallableByPath(circuit);
        break;
      case "findInstallables":
        findInstallables(circuit);
        break;
      case "getInstallables":
        getInstallables(circuit);
        break;
      case "registerInstallable":
        registerInstallable(circuit);
        break;
      case "registerStationInstallable":
        registerStationInstallable(circuit);
        break;
      case "getStationOutput":
        getStationOutput(circuit);
        break;
      case "startStation":
        startStation(circuit);
        break;
      case "stopStation":
        stopStation(circuit);
        break;
      case "killStation":
        killStation(circuit);
        break;
      case "saveStation":
        saveStation(circuit);
        break;
      case "getUpdatedLicenses":
        getUpdatedLicenses(circuit);
        break;
      case "getLicenseSummaries":
        getLicenseSummaries(circuit);
        break;
      case "importLicenseFile":
        importLicenseFile(circuit);
        break;
      case "importLicenseArchiveFile":
        importLicenseArchiveFile(circuit);
        break;
      case "getLicensedHostIds":
        getLicensedHostIds(circuit);
        break;
      case "getLicenses":
        getLicenses(circuit);
        break;
      case "exportLicenses":
        exportLicenses(circuit);
        break;
      case "removeLicense":
        removeLicense(circuit);
        break;
      case "addLicense":
        addLicense(circuit);
        break;
      case "licenseIterator":
        licenseIterator(circuit);
        break;
      case "getCertificateSummaries":
        getCertificateSummaries(circuit);
        break;
      case "addCertificate":
        addCertificate(circuit);
        break;
      default:
        throw new InvalidCommandException(command);
    }
  }

  // Filesystem Attributes
  ////////////////////////////////////////////////////////////////

  public BFilesystemAttributes getFilesystemAttributes(String stationName, FilePath path)
          throws Exception
  {
    if (isTraceOn()) trace("c:getFilesystemAttributes");

    // The path travels as its body string, and the server rebuilds a FilePath from it.
    FoxRequest request = makeRequest("getFilesystemAttributes");
    request.add("stationName", stationName);
    request.add("path", path.getBody());
    FoxResponse response = sendSync(request);

    // Deserialize result
    FoxObject attrsEncoded = (FoxObject) response.getOptional("attributes");

    // The server omits "attributes" when no station with the given name exists, so a null return
    // covers that case.
    if (attrsEncoded == null)
    {
      return null;
    }
    else
    {
      return ((BFilesystemAttributes) DecoderFactory.decode(attrsEncoded, null));
    }
  }

  public FoxResponse getFilesystemAttributes(FoxRequest request)
          throws Exception
  {
    FoxResponse response = new FoxResponse(request);
    FilePath path = new FilePath(request.getString("path"));
    // The station is found by name in the NiagaraNetwork service. With no match the response goes
    // back with no fields added.
    BNiagaraStation s = getStation(request);
    if (s != null)
    {
      // The station's BPlatformConnection mix-in supplies the daemon session used to read
      // attributes on that station's host.
      BPlatformConnection conn = (BPlatformConnection) s.getMixIn(BPlatformConnection.TYPE);
      BogCodec.add(response, "attributes", DaemonFileUtil.getFilesystemAttributes(conn.getDaemonSession(), path), null);
    }

    return response;
  }

  // Station Control
  ////////////////////////////////////////////////////////////////

  public void startStation(String stationName, ICancelHint cancelHint, DaemonSessionTaskListener listener)
          throws Exception
  {
    if (isTraceOn()) trace("c:startStation");
    // All four control commands share stationControl. Only the command string differs.
    stationControl("startStation", stationName, cancelHint, listener);
  }

  public void startStation(FoxCircuit circuit)
          throws Exception
  {
    FoxMessage request = circuit.readMessage();
    if (isTraceOn()) trace("s:startStation");

    // A null surrogate means no station matched the name. The operation is then skipped, but "end"
    // is still written, so the client returns normally.
    BStationSurrogate s = getStationSurrogate(request);
    // The TaskDispatcher sends task progress over the same circuit while the operation runs. The
    // client's TaskListenerClient consumes those messages.
    if (s != null) s.startStation(null, new TaskDispatcher(circuit));

    FoxMessage response = new FoxMessage();
    // This message ends the read loop in stationControl. The client blocks until it arrives.
    response.add("type", "end");
    circuit.writeMessage(response);
    circuit.flush();
  }

  public void saveStation(String stationName, ICancelHint cancelHint, DaemonSessionTaskListener listener)
          throws Exception
  {
    if (isTraceOn()) trace("c:saveStation");
    stationControl("saveStation", stationName, cancelHint, listener);
  }

  public void saveStation(FoxCircuit circuit)
          throws Exception
  {
    FoxMessage request = circuit.readMessage();
    if (isTraceOn()) trace("s:saveStation");

    BStationSurrogate s = getStationSurrogate(request);
    if (s != null) s.saveStation(null, new TaskDispatcher(circuit));

    FoxMessage response = new FoxMessage();
    response.add("type", "end");
    circuit.writeMessage(response);
    circuit.flush();
  }

  public void stopStation(String stationName, ICancelHint cancelHint, DaemonSessionTaskListener listener)
          throws Exception
  {
    if (isTraceOn()) trace("c:stopStation");
    stationControl("stopStation", stationName, cancelHint, listener);
  }

  public void stopStation(FoxCircuit circuit)
          throws Exception
  {
    FoxMessage request = circuit.readMessage();
    if (isTraceOn()) trace("s:stopStation");

    BStationSurrogate s = getStationSurrogate(request);
    // Unlike start, save and kill, the stop operation gets a cancel hint built by BStationProxy
    // rather than null.
    if (s != null) s.stopStation(BStationProxy.stationShutdownCancelHint(null, null), new TaskDispatcher(circuit));

    FoxMessage response = new FoxMessage();
    response.add("type", "end");
    circuit.writeMessage(response);
    circuit.flush();
  }

  public void killStation(String stationName, ICancelHint cancelHint, DaemonSessionTaskListener listener)
          throws Exception
  {
    if (isTraceOn()) trace("c:killStation");
    stationControl("killStation", stationName, cancelHint, listener);
  }

  public void killStation(FoxCircuit circuit)
          throws Exception
  {
    FoxMessage request = circuit.readMessage();
    if (isTraceOn()) trace("s:killStation");

    BStationSurrogate s = getStationSurrogate(request);
    if (s != null) s.killStation(null, new TaskDispatcher(circuit));

    FoxMessage response = new FoxMessage();
    response.add("type", "end");
    circuit.writeMessage(response);
    circuit.flush();
  }

  public InputStream getStationOutput(String stationName, boolean follow, boolean updatesOnly)
          throws Exception
  {
    if (isTraceOn()) trace("c:getStationOutput");

    // The request carries the two flags that choose whether output keeps streaming and whether
    // only new output is sent.
    FoxCircuit circuit = openCircuit("getStationOutput");

    FoxMessage request = new FoxMessage();
    request.add("stationName", stationName);
    request.add("follow", follow);
    request.add("updatesOnly", updatesOnly);
    circuit.writeMessage(request);
    circuit.flush();

    // The raw circuit stream is wrapped and handed to the caller, who must close it to end the
    // transfer. It carries the 4-byte length-prefixed chunks and empty keepalive chunks written by
    // the server side.
    return ConsoleInputStream.make(circuit.getInputStream());
  }

  public void getStationOutput(FoxCircuit circuit)
          throws Exception
  {
    FoxMessage request = circuit.readMessage();
    if (isTraceOn()) trace("s:getStationOutput");

    // read request
    boolean follow = request.getBoolean("follow");
    boolean updatesOnly = request.getBoolean("updatesOnly");

    // get station output and forward stream
    BStationSurrogate s = getStationSurrogate(request);
    // With no matching station this returns without writing any chunk.
    if (s == null) return;

    InputStream in = s.getStationOutput(follow, updatesOnly);
    OutputStream out = circuit.getOutputStream();
    try
    {
      // pipe the stream over as length-prefixed chunks
      int len;

      // when nothing has been written for more than 500 ticks,
      // a zero-length chunk is sent as a keepalive
      byte[] buf = new byte[4096];
      // Four zero bytes form a chunk header whose length is zero. It is sent as a keepalive that
      // carries no data.
      byte[] nullHeader = new byte[4];
      long lastWrite = Clock.ticks();
      while (true)
      {
        try
        {
          // A read returning 0 or throwing InterruptedIOException means no output is ready yet.
          // Both cases lead to the keepalive check instead of ending the loop.
          len = in.read(buf, 0, buf.length);
          // A negative count means the station output is finished. The loop exits and the finally
          // block closes both streams.
          if (len < 0) break;  // end of stream
          if (len == 0)
          {
            // keepalive timeout
            long keepaliveCheck = Clock.ticks();
            // A keepalive goes out only when more than 500 ticks have passed since the last write.
            // With lastWrite at 1000, a check at 1400 sends nothing, while a check at 1501 sends
            // an empty chunk and moves lastWrite to 1501.
            if (keepaliveCheck - lastWrite > 500L)
            {
              out.write(nullHeader, 0, 4);
              lastWrite = keepaliveCheck;
            }
          }
          // write the chunked data
          else
          {
            // The length is written big-endian in four bytes. For len 4096 (0x00001000) the bytes
            // are 0x00, 0x00, 0x10, 0x00, followed by the 4096 data bytes.
            out.write((len >>> 24) & 0xff);
            out.write((len >>> 16) & 0xff);
            out.write((len >>> 8) & 0xff);
            out.write((len >>> 0) & 0xff);
            out.write(buf, 0, len);
            // Only real data resets the keepalive timer here. Empty chunks reset it inside their
            // own branch.
            lastWrite = Clock.ticks();
          }
          // Both the stream and the circuit are flushed after every pass so each chunk reaches the
          // client at once. Otherwise followed output could sit buffered.
          out.flush();
          circuit.flush();
        }
        catch (InterruptedIOException iioe)
        {
          // Check if we need to send another keepalive zero-length block
          long keepaliveCheck = Clock.ticks();
          // This path repeats the keepalive rule for reads that time out, and it flushes itself
          // because the flush after the try block is skipped when the exception is thrown.
          if (keepaliveCheck - lastWrite > 500L)
          {
            out.write(nullHeader, 0, 4);
            out.flush();
            circuit.flush();
            lastWrite = keepaliveCheck;
          }
        }
      }
    }
    catch (IOException e) { }
    finally
    {
      // An IOException, such as a write failing once the client stops reading, ends the pipe
      // without propagating. Each stream is closed in its own try so a failure closing one still
      // closes the other.
      try
      {
        in.close();
      }
      catch (Exception e)
      {}
      try
      {
        out.close();
      }
      catch (Exception e)
      {}
    }
  }

  private void stationControl(String command, String stationName, ICancelHint cancelHint, DaemonSessionTaskListener listener)
          throws Exception
  {
    // The circuit name is the command, so circuitOpened routes it to the server method of the same
    // name.
    FoxCircuit circuit = openCircuit(command);

    FoxMessage request = new FoxMessage();
    request.add("stationName", stationName);

    // Task messages from the server's TaskDispatcher are passed to the caller's listener through
    // this client.
    TaskListenerClient listenerClient = new TaskListenerClient(listener);
    FoxMessage message;
    circuit.writeMessage(request);
    circuit.flush();

    try
    {
      do
      {
        // Cancellation is checked only before each read. A read already blocked waiting for a
        // message is not interrupted by the hint.
        if ((cancelHint != null) && cancelHint.isCanceled())
          throw new ICancelHint.CanceledException();

        // The loop continues while the listener consumes the message or its type is not "end".
        // Only an "end" message the listener does not claim finishes the call, and other unclaimed
        // messages are dropped.
        message = circuit.readMessage();
      }
      while (listenerClient.handleMessage(message) || !message.getString("type").equals("end"));
    }
    finally
    {
      // The listener client is closed on normal completion, on cancellation and on read failure
      // alike.
      listenerClient.close();
    }
  }

  private BNiagaraStation getStation(FoxMessage request)
          throws Exception
  {
    // Every device of the NiagaraNetwork service is cast to BNiagaraStation and compared by exact
    // station name. The first match wins, and null is returned when none matches.
    String stationName = request.getString("stationName");
    BNiagaraNetwork nn = (BNiagaraNetwork) Sys.getService(BNiagaraNetwork.TYPE);
    for (BDevice d : nn.getDevices())
    {
      BNiagaraStation s = (BNiagaraStation) d;
      if (s.getStationName().equals(stationName)) return s;
    }
    return null;
  }

  private BStationSurrogate getStationSurrogate(FoxMessage request)
          throws Exception
  {
    BNiagaraStation s = getStation(request);
    if (s == null) return null;

    BPlatformConnection conn = (BPlatformConnection) s.getMixIn(BPlatformConnection.TYPE);
    // The surrogate pairs the station's platform daemon session with its station name, and it is
    // what the control and output methods act through.
    return BStationSurrogate.make(conn.getDaemonSession(), s.getStationName());
  }

  /////////////////////////////////////////////////////////////////////////
  // License Management
  /////////////////////////////////////////////////////////////////////////

  public VendorLicense[] getUpdatedLicenses(BEnvLicenseSummary[] summaries)
          throws Exception
  {
    if (isTraceOn()) trace("c:getUpdatedLicenses");

    // All summaries and the endOfData marker are written and flushed before any reply is read.
    FoxCircuit circuit = openCircuit("getUpdatedLicenses");
    for (BEnvLicenseSummary summary : summaries)
      writeLicenseSummaryMessage(circuit, summary);
    writeEndOfDataMessage(circuit);
    circuit.flush();

    // read result
    List<VendorLicense> result = new ArrayList<VendorLicense>();
    // readLicense skips messages of other types and returns null at endOfData, which ends this
    // loop.
    for (VendorLicense license = readLicense(circuit); license != null; license = readLicense(circuit))
      result.add(license);

    return result.toArray(new VendorLicense[result.size()]);
  }

  public void getUpdatedLicenses(FoxCircuit circuit)
          throws Exception
  {
    if (isTraceOn()) trace("s:getUpdatedLicenses");

    // read request
    AccessController.doPrivileged(new PrivilegedExceptionAction<Void>()
    {

      // doPrivileged runs the database access with this code's own permissions rather than those
      // of the calling code on the stack.
      public Void run()
              throws Exception
      {
        // The server reads one summary at a time until endOfData, answering each before reading
        // the next.
        for (BEnvLicenseSummary summary = readLicenseSummary(circuit); summary != null; summary = readLicenseSummary(circuit))
        {
          // Each summary is looked up on its own against the local database. Licenses therefore
          // come back grouped by summary in request order, all in one stream.
          VendorLicense[] lics = PortalLicenseUtil.getUpdatedLicenses(new BEnvLicenseSummary[]{summary}, LicenseDatabase.LOCAL_INSTANCE);
          for (VendorLicense lic : lics)
            writeLicenseMessage(circuit, lic);
        }
        return null;
      }

    });

    // A single endOfData ends the whole reply, however many summaries were sent.
    writeEndOfDataMessage(circuit);
    circuit.flush();
  }

  public BEnvLicenseSummary[] getLicenseSummaries(final String[] hostIds)
          throws Exception
  {
    if (isTraceOn()) trace("c:getLicenseSummaries");

    FoxCircuit circuit = openCircuit("getLicenseSummaries");
    FoxMessage request = new FoxMessage();
    // Every host id is added under the same "hostId" key, and the server reads them back as a
    // list. An empty array sends no ids, and the reply is then only endOfData.
    for (String hostId : hostIds)
      request.add("hostId", hostId);
    circuit.writeMessage(request);
    circuit.flush();

    List<BEnvLicenseSummary> result = new ArrayList<BEnvLicenseSummary>();
    for (BEnvLicenseSummary summary = readLicenseSummary(circuit); summary != null; summary = readLicenseSummary(circuit))
      result.add(summary);

    return result.toArray(new BEnvLicenseSummary[result.size()]);
  }

  public void getLicenseSummaries(final FoxCircuit circuit)
          throws Exception
  {
    if (isTraceOn()) trace("s:getLicenseSummaries");

    final FoxMessage request = circuit.readMessage();
    AccessController.doPrivileged(new PrivilegedExceptionAction<Void>()
    {

      public Void run()
              throws Exception
      {
        for (String hostId : request.listStrings("hostId"))
        {
          VendorLicense[] licenses = LicenseDatabase.LOCAL_INSTANCE.getLicenses(hostId);
          // Summaries are built from each host's licenses separately, so the reply holds the
          // summaries of the first host before those of the next.
          for (BEnvLicenseSummary summary : BEnvLicenseSummary.make(licenses))
          {
            writeLicenseSummaryMessage(circuit, summary);
          }
        }
        return null;
      }

    });

    writeEndOfDataMessage(circuit);
    circuit.flush();
  }

  public BCertificateSummary[] getCertificateSummaries()
          throws Exception
  {
    if (isTraceOn()) trace("c:getCertificateSummaries");

    // No request message is written. The server starts sending summaries as soon as the circuit
    // opens.
    FoxCircuit circuit = openCircuit("getCertificateSummaries");

    List<BCertificateSummary> result = new ArrayList<BCertificateSummary>();
    for (BCertificateSummary summary = readCertSummary(circuit); summary != null; summary = readCertSummary(circuit))
      result.add(summary);

    return result.toArray(new BCertificateSummary[result.size()]);
  }

  public void getCertificateSummaries(final FoxCircuit circuit)
          throws Exception
  {
    if (isTraceOn()) trace("s:getCertificateSummaries");

    // The certificate summaries are all built inside the privileged block and only then written to
    // the circuit.
    BCertificateSummary[] summaries = AccessController.doPrivileged(new PrivilegedExceptionAction<BCertificateSummary[]>()
    {

      public BCertificateSummary[] run()
      {
        return BCertificateSummary.make(CertificateDatabase.LOCAL_INSTANCE.getCertificates());
      }

    });

    for (BCertificateSummary summary : summaries)
      writeCertSummaryMessage(circuit, summary);

    writeEndOfDataMessage(circuit);
    circuit.flush();
  }

  public void importLicenseFile(BIFile file)
          throws Exception
  {
    if (isTraceOn()) trace("c:importLicenseFile");

    FoxCircuit circuit;
    // The circuit command is chosen by the file's class, a single license file or a license
    // archive. Any other file is rejected before a circuit is opened.
    if (file instanceof BLicenseFile)
    {
      circuit = openCircuit("importLicenseFile");
    }
    else if (file instanceof BLicenseArchiveFile)
    {
      circuit = openCircuit("importLicenseArchiveFile");
    }
    else
    {
      throw new IllegalArgumentException(file.getFilePath().getBody() + " is not a valid license file");
    }

    InputStream in = file.getInputStream();
    OutputStream out = new ChunkedOutputStream(circuit);
    try
    {
      // The file body is piped as chunks, up to the size the file reports. The finally block
      // closes both streams whether or not the pipe succeeds.
      FileUtil.pipe(in, file.getSize(), out);
    }
    finally
    {
      try
      {
        in.close();
      }
      catch (Exception e)
      {}
      try
      {
        out.close();
      }
      catch (Exception e)
      {}
    }
  }

  public void importLicenseFile(final FoxCircuit circuit)
          throws Exception
  {
    if (isTraceOn()) trace("s:importLicenseFile");

    AccessController.doPrivileged(new PrivilegedExceptionAction<Void>()
    {

      public Void run()
              throws Exception
      {
        // The server parses a single license straight from the chunk stream and adds it to the
        // local database. Nothing is written back to the client.
        LicenseDatabase.LOCAL_INSTANCE.add(VendorLicense.make("provClient", new ChunkedInputStream(circuit), true));
        return null;
      }

    });
  }

  public void importLicenseArchiveFile(final FoxCircuit circuit)
          throws Exception
  {
    if (isTraceOn()) trace("s:importLicenseArchiveFile");

    AccessController.doPrivileged(new PrivilegedExceptionAction<Void>()
    {

      public Void run()
              throws Exception
      {
        // An archive may hold many licenses. The local database imports them all from the chunk
        // stream.
        LicenseDatabase.LOCAL_INSTANCE.importLicenses(new ChunkedInputStream(circuit));
        return null;
      }

    });
  }

  public String[] getLicensedHostIds()
          throws Exception
  {
    if (isTraceOn()) trace("c:getLicensedHostIds");

    // The client sends no request. It reads the single reply the server writes once the circuit
    // opens.
    FoxCircuit circuit = openCircuit("getLicensedHostIds");
    FoxMessage response = circuit.readMessage();
    return response.listStrings("hostId");
  }

  public void getLicensedHostIds(final FoxCircuit circuit)
          throws Exception
  {
    if (isTraceOn()) trace("s:getLicensedHostIds");

    String[] hostIds = AccessController.doPrivileged(new PrivilegedExceptionAction<String[]>()
    {

      public String[] run()
      {
        return LicenseDatabase.LOCAL_INSTANCE.getHostIds();
      }

    });

    FoxMessage response = new FoxMessage();
    // All host ids go in one message under the repeated "hostId" key, matching listStrings on the
    // client.
    for (String hostId : hostIds)
      response.add("hostId", hostId);
    circuit.writeMessage(response);
    circuit.flush();
  }

  public VendorLicense[] getLicenses(String hostId)
          throws Exception
  {
    if (isTraceOn()) trace("c:getLicenses");

    FoxCircuit circuit = openCircuit("getLicenses");
    FoxMessage request = new FoxMessage();
    request.add("hostId", hostId);
    circuit.writeMessage(request);
    circuit.flush();

    List<VendorLicense> result = new ArrayList<VendorLicense>();
    VendorLicense license;
    // Licenses are collected until readLicense meets endOfData.
    while ((license = readLicense(circuit)) != null)
      result.add(license);
    return result.toArray(new VendorLicense[result.size()]);
  }

  public void getLicenses(final FoxCircuit circuit)
          throws Exception
  {
    if (isTraceOn()) trace("s:getLicenses");

    final FoxMessage request = circuit.readMessage();
    AccessController.doPrivileged(new PrivilegedExceptionAction<Void>()
    {

      public Void run()
              throws Exception
      {
        // The host id comes from the request's single "hostId" field. Each license for it is sent
        // as its own message.
        for (VendorLicense license : LicenseDatabase.LOCAL_INSTANCE.getLicenses(request.getString("hostId")))
          writeLicenseMessage(circuit, license);
        return null;
      }

    });

    writeEndOfDataMessage(circuit);
  }

  public void exportLicenses(OutputStream out)
          throws Exception
  {
    if (isTraceOn()) trace("c:exportLicenses");

    FoxCircuit circuit = openCircuit("exportLicenses");
    FoxMessage request = new FoxMessage();
    // The scope tells the server which export form to use. The server tests only for "all" and
    // treats any other value as a host-id list.
    request.add("scope", "all");
    circuit.writeMessage(request);
    circuit.flush();

    // The export arrives as chunks and is copied into out. This method closes out, so the caller
    // must not write to it afterwards.
    InputStream in = new ChunkedInputStream(circuit);
    try
    {
      FileUtil.pipe(in, out);
    }
    finally
    {
      try
      {
        in.close();
      }
      catch (Exception ignore)
      {}
      try
      {
        out.close();
      }
      catch (Exception ignore)
      {}
    }
  }

  public void exportLicenses(String[] hostIds, OutputStream out)
          throws Exception
  {
    if (isTraceOn()) trace("c:exportLicenses");

    FoxCircuit circuit = openCircuit("exportLicenses");
    FoxMessage request = new FoxMessage();
    // This overload sends scope "hostIds" with each id repeated under "hostId", and the server
    // passes that list to the filtered export.
    request.add("scope", "hostIds");
    for (String hostId : hostIds)
      request.add("hostId", hostId);
    circuit.writeMessage(request);
    circuit.flush();

    InputStream in = new ChunkedInputStream(circuit);
    try
    {
      FileUtil.pipe(in, out);
    }
    finally
    {
      try
      {
        in.close();
      }
      catch (Exception ignore)
      {}
      try
      {
        out.close();
      }
      catch (Exception ignore)
      {}
    }
  }

  public void exportLicenses(final FoxCircuit circuit)
          throws Exception
  {
    if (isTraceOn()) trace("s:exportLicenses");

    final FoxMessage request = circuit.readMessage();
    // The database writes the export straight into the chunk stream. The finally block closes it
    // even if the export fails, which ends the client's pipe.
    OutputStream out = new ChunkedOutputStream(circuit);
    try
    {
      AccessController.doPrivileged(new PrivilegedExceptionAction<Void>()
      {

        public Void run()
                throws Exception
        {
          if (request.getString("scope").equals("all"))
          {
            LicenseDatabase.LOCAL_INSTANCE.exportLicenses(out);
          }
          else
          {
            LicenseDatabase.LOCAL_INSTANCE.exportLicenses(request.listStrings("hostId"), out);
          }
          return null;
        }

      });
    }
    finally
    {
      try
      {
        out.close();
      }
      catch (Exception ignore)
      {}
    }
  }

  public void removeLicense(VendorLicense license)
          throws Exception
  {
    if (isTraceOn()) trace("c:removeLicense");

    FoxCircuit circuit = openCircuit("removeLicense");
    // No reply is read. The server side of removeLicense writes none.
    writeLicenseMessage(circuit, license);
  }

  public void removeLicense(final FoxCircuit circuit)
          throws Exception
  {
    if (isTraceOn()) trace("s:removeLicense");

    AccessController.doPrivileged(new PrivilegedExceptionAction<Void>()
    {

      public Void run()
              throws Exception
      {
        // readLicense pulls the one license message written by the client and hands it to the
        // database.
        LicenseDatabase.LOCAL_INSTANCE.remove(readLicense(circuit));
        return null;
      }

    });
  }

  public boolean addLicense(VendorLicense license)
          throws Exception
  {
    if (isTraceOn()) trace("c:addLicense");

    FoxCircuit circuit = openCircuit("addLicense");
    // The reply carries the boolean returned by the server's LicenseDatabase.add.
    writeLicenseMessage(circuit, license);
    FoxMessage response = circuit.readMessage();
    return response.getBoolean("result");
  }

  public void addLicense(final FoxCircuit circuit)
          throws Exception
  {
    if (isTraceOn()) trace("s:addLicense");

    final FoxMessage response = new FoxMessage();
    AccessController.doPrivileged(new PrivilegedExceptionAction<Void>()
    {

      public Void run()
              throws Exception
      {
        // The result field is filled inside the privileged block, but the message is only written
        // after it returns.
        response.add("result", LicenseDatabase.LOCAL_INSTANCE.add(readLicense(circuit)));
        return null;
      }

    });
    circuit.writeMessage(response);
    circuit.flush();
  }

  public boolean addCertificate(VendorCertificate cert)
          throws Exception
  {
    if (isTraceOn()) trace("c:addCertificate");

    FoxCircuit circuit = openCircuit("addCertificate");
    // The certificate is serialized with save(bytes, true) and rebuilt on the server by
    // readCertificate.
    writeCertificateMessage(circuit, cert);
    FoxMessage response = circuit.readMessage();
    return response.getBoolean("result");
  }

  public void addCertificate(final FoxCircuit circuit)
          throws Exception
  {
    if (isTraceOn()) trace("s:addCertificate");

    final FoxMessage response = new FoxMessage();
    try
    {
      AccessController.doPrivileged(new PrivilegedExceptionAction<Void>()
      {

        public Void run()
                throws Exception
        {
          response.add("result", CertificateDatabase.LOCAL_INSTANCE.add(readCertificate(circuit)));
          return null;
        }

      });
    }
    catch (PrivilegedActionException pae)
    {
      // The checked exception that doPrivileged wraps is unwrapped and rethrown, so the
      // server-side caller sees the database's own exception and not the wrapper.
      throw pae.getException();
    }
    circuit.writeMessage(response);
    circuit.flush();
  }

  public Iterator<VendorLicense> licenseIterator()
          throws Exception
  {
    if (isTraceOn()) trace("c:licenseIterator");

    // The iterator reads licenses from the open circuit lazily, one per hasNext call, as the
    // server streams them.
    return new LicenseIterator(openCircuit("licenseIterator"));
  }

  public void licenseIterator(final FoxCircuit circuit)
          throws Exception
  {
    if (isTraceOn()) trace("s:licenseIterator");

    AccessController.doPrivileged(new PrivilegedExceptionAction<Void>()
    {

      public Void run()
              throws Exception
      {
        // Every license in the local database is streamed, followed by one endOfData.
        for (Iterator<VendorLicense> i = LicenseDatabase.LOCAL_INSTANCE.iterator(); i.hasNext();)
          writeLicenseMessage(circuit, i.next());
        return null;
      }

    });

    writeEndOfDataMessage(circuit);
  }

  /**
   * The iterator reads one license ahead and holds it in nextObject until next hands it out. It
   * drops the circuit reference at endOfData or on error, and after that it only reports
   * exhaustion.
   */
  private class LicenseIterator
          implements Iterator<VendorLicense>
  {

    public LicenseIterator(FoxCircuit circuit)
    {
      this.circuit = circuit;
    }

    public boolean hasNext()
    {
      // A null circuit marks the end, whether reached normally or through an error.
      if (circuit == null) return false;
      if (nextObject == null)
      {
        try
        {
          // A read is attempted only when no license is already held, so repeated hasNext calls do
          // not consume extra messages.
          nextObject = readLicense(circuit);
          if (nextObject != null) return true;
          circuit = null;
          return false;
        }
        catch (Exception e)
        {
          // Any read failure ends iteration. The exception is printed rather than thrown, because
          // hasNext cannot throw checked exceptions.
          circuit = null;
          nextObject = null;
          e.printStackTrace();
          return false;
        }
      }
      return true;
    }

    public VendorLicense next()
    {
      if (hasNext())
      {
        // The held license is cleared before it is returned, so the following hasNext reads a
        // fresh message.
        VendorLicense temp = nextObject;
        nextObject = null;
        return temp;
      }
      // When exhausted, next returns null rather than throwing NoSuchElementException.
      return null;
    }

    public void remove()
    {
      // Removal is not supported because licenses arrive as a read-only stream from the server.
      throw new UnsupportedOperationException();
    }

    private FoxCircuit circuit;
    private VendorLicense nextObject = null;

  }

  private void writeLicenseSummaryMessage(FoxCircuit circuit, BEnvLicenseSummary summary)
          throws Exception
  {
    FoxMessage request = new FoxMessage();
    request.add("type", "licenseSummary");
    // The summary is bog-encoded under "data", and readLicenseSummary decodes it from the same
    // key.
    BogCodec.add(request, "data", summary, null);
    circuit.writeMessage(request);
  }

  private BEnvLicenseSummary readLicenseSummary(FoxCircuit circuit)
          throws Exception
  {
    FoxMessage response = circuit.readMessage();
    // Messages with other type tags are skipped. Only "licenseSummary" or "endOfData" ends the
    // loop, returning a summary or null.
    while (true)
    {
      if (response.getString("type").equals("licenseSummary"))
        return (BEnvLicenseSummary) DecoderFactory.decode(response, "data", null);
      if (response.getString("type").equals("endOfData"))
        return null;
      response = circuit.readMessage();
    }
  }

  private void writeCertSummaryMessage(FoxCircuit circuit, BCertificateSummary summary)
          throws Exception
  {
    FoxMessage request = new FoxMessage();
    request.add("type", "certSummary");
    BogCodec.add(request, "data", summary, null);
    circuit.writeMessage(request);
  }

  private BCertificateSummary readCertSummary(FoxCircuit circuit)
          throws Exception
  {
    FoxMessage response = circuit.readMessage();
    while (true)
    {
      // The "certSummary" tag here must match writeCertSummaryMessage. Other types are skipped as
      // in the other readers.
      if (response.getString("type").equals("certSummary"))
        return (BCertificateSummary) DecoderFactory.decode(response, "data", null);
      if (response.getString("type").equals("endOfData"))
        return null;
      response = circuit.readMessage();
    }
  }

  private void writeLicenseMessage(FoxCircuit circuit, VendorLicense license)
          throws Exception
  {
    FoxMessage request = new FoxMessage();
    request.add("type", "license");
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The license is serialized with save(bytes, true) into a byte blob, which readLicense turns
    // back into a license with VendorLicense.make.
    license.save(bytes, true);
    request.add("data", bytes.toByteArray());
    circuit.writeMessage(request);
  }

  private VendorLicense readLicense(FoxCircuit circuit)
          throws Exception
  {
    FoxMessage response = circuit.readMessage();
    while (true)
    {
      if (response.getString("type").equals("license"))
      {
        ByteArrayInputStream bytes = new ByteArrayInputStream(response.getBlob("data"));
        // The rebuilt license is given the source name "provisioning" whichever side reads it.
        return VendorLicense.make("provisioning", bytes, true);
      }
      if (response.getString("type").equals("endOfData"))
        return null;
      response = circuit.readMessage();
    }
  }

  private void writeCertificateMessage(FoxCircuit circuit, VendorCertificate cert)
          throws Exception
  {
    FoxMessage request = new FoxMessage();
    request.add("type", "certificate");
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    cert.save(bytes, true);
    request.add("data", bytes.toByteArray());
    circuit.writeMessage(request);
  }

  private VendorCertificate readCertificate(FoxCircuit circuit)
          throws Exception
  {
    FoxMessage response = circuit.readMessage();
    while (true)
    {
      if (response.getString("type").equals("certificate"))
      {
        ByteArrayInputStream bytes = new ByteArrayInputStream(response.getBlob("data"));
        // Certificates use the same blob scheme as licenses, tagged "certificate" instead of
        // "license".
        return VendorCertificate.make("provisioning", bytes, true);
      }
      if (response.getString("type").equals("endOfData"))
        return null;
      response = circuit.readMessage();
    }
  }

  private void writeEndOfDataMessage(FoxCircuit circuit)
          throws Exception
  {
    FoxMessage response = new FoxMessage();
    // This marker ends every multi-message reply read by readLicense, readLicenseSummary and
    // readCertSummary.
    response.add("type", "endOfData");
    circuit.writeMessage(response);
  }

  //////////////////////////////////////////////////////////////////
  // Installable Registry
  //////////////////////////////////////////////////////////////////

  public BInstallable getInstallableByPath(FilePath path)
          throws Exception
  {
    if (isTraceOn()) trace("c:getInstallableByPath");

    FoxCircuit circuit = openCircuit("getInstallableByPath");
    FoxMessage request = new FoxMessage();
    request.add("pathString", path.getBody());
    circuit.writeMessage(request);
    circuit.flush();

    FoxMessage response = circuit.readMessage();
    // A "notFound" status returns null. Any other status is treated as success and the payload is
    // decoded.
    if ("notFound".equals(response.getString("status")))
    {
      return null;
    }
    else
    {
      return (BInstallable) DecoderFactory.decode(response, "payload", null);
    }
  }

  public void getInstallableByPath(FoxCircuit circuit)
          throws Exception
  {
    FoxMessage request = circuit.readMessage();
    if (isTraceOn()) trace("s:getInstallableByPath");

    // notFound is sent both when no file exists at the path and when BInstallable.make returns
    // null for the file found.
    BIFile file = BFileSystem.INSTANCE.findFile(new FilePath(request.getString("pathString")));
    BInstallable result = null;
    if (file != null)
    {
      result = BInstallable.make(file);
    }

    FoxMessage response = new FoxMessage();
    if (result == null)
    {
      response.add("status", "notFound");
    }
    else
    {
      response.add("status", "ok");
      BogCodec.add(response, "payload", result, null);
    }
    circuit.writeMessage(response);
    circuit.flush();
  }

  public void registerStationInstallable(BInstallable inst, DaemonSessionTaskListener listener)
          throws Exception
  {
    if (isTraceOn()) trace("c:registerStationInstallable");
    // Only metadata and the file ord are sent, with no file content. The server resolves the ord
    // itself, so the ord must resolve on the server.
    if (inst.getInstallableFileOrd().isNull())
      throw new IllegalArgumentException("Installable has no associated file");

    FoxCircuit circuit = openCircuit("registerStationInstallable");
    FoxMessage request = new FoxMessage();
    request.add("name", inst.getInstallableName());
    request.add("fileName", inst.getInstallableFileName());
    BogCodec.add(request, "version", inst.getVersion(), null);
    BogCodec.add(request, "typeSpec", inst.getType().getTypeSpec(), null);
    BogCodec.add(request, "fileOrd", inst.getInstallableFileOrd(), null);
    circuit.writeMessage(request);
    circuit.flush();

    // read intermediate task messages
    TaskListenerClient listenerClient = new TaskListenerClient(listener);
    FoxMessage response;
    try
    {
      // Task messages go to the listener until a message of type "status" arrives. Its status
      // value is not examined.
      while (true)
      {
        response = circuit.readMessage();
        if ("status".equals(response.getString("type"))) break;
        listenerClient.handleMessage(response);
      }
    }
    finally
    {
      listenerClient.close();
    }
  }

  public void registerStationInstallable(FoxCircuit circuit)
          throws Exception
  {
    FoxMessage request = circuit.readMessage();
    if (isTraceOn()) trace("s:registerStationInstallable");
    try
    {
      String name = request.getString("name");
      BVersion version = (BVersion) DecoderFactory.decode(request, "version", null);
      BTypeSpec typeSpec = (BTypeSpec) DecoderFactory.decode(request, "typeSpec", null);
      BOrd fileOrd = (BOrd) DecoderFactory.decode(request, "fileOrd", null);
      // An installable is treated as already registered when one matches the name, vendor version
      // and resolved type.
      BInstallable existing = LocalInstallableRegistry.getInstance().findInstallable(name,
              version.getVendorVersion(), typeSpec.getResolvedType(), new TaskDispatcher(circuit));

      FoxMessage response = new FoxMessage();
      if (existing == null)
      {
        // When no match exists, the server resolves the ord to a file and registers whatever
        // BInstallable.make builds from it. A null result registers nothing.
        BIFile file = (BIFile)fileOrd.get();
        BInstallable inst = BInstallable.make(file);
        if (inst != null) LocalInstallableRegistry.getInstance().register(inst, null);
      }
      // "ok" is reported whether or not anything was registered, including when a match already
      // existed.
      response.add("type", "status");
      response.add("status", "ok");
      circuit.writeMessage(response);
      circuit.flush();
    }
    finally
    {
      circuit.close();
    }
  }
  public void registerInstallable(BInstallable inst, DaemonSessionTaskListener listener)
          throws Exception
  {
    if (isTraceOn()) trace("c:registerInstallable");
    if (inst.getInstallableFileOrd().isNull())
      throw new IllegalArgumentException("Installable has no associated file");

    // The file must be in a local store because this method streams its bytes to the server itself
    // when asked.
    BIFile file = (BIFile) inst.getInstallableFileOrd().get();
    if ((file == null) || !(file.getStore() instanceof BLocalFileStore))
      throw new IllegalArgumentException("Installable is not a local file");

    FoxCircuit circuit = openCircuit("registerInstallable");
    FoxMessage request = new FoxMessage();
    request.add("name", inst.getInstallableName());
    request.add("fileName", inst.getInstallableFileName());
    BogCodec.add(request, "version", inst.getVersion(), null);
    BogCodec.add(request, "typeSpec", inst.getType().getTypeSpec(), null);
    circuit.writeMessage(request);
    circuit.flush();

    // read intermediate task messages
    TaskListenerClient listenerClient = new TaskListenerClient(listener);
    FoxMessage response;
    try
    {
      while (true)
      {
        response = circuit.readMessage();
        if ("status".equals(response.getString("type")))
        {
          // Only a "continue" status triggers the upload. "duplicate" or any other status ends the
          // call without sending the file.
          if ("continue".equals(response.getString("status")))
          {
            // transfer the file as a chunked stream
            OutputStream out = new ChunkedOutputStream(circuit);
            InputStream in = file.getInputStream();
            try
            {
              // The file is piped as chunks up to its reported size. Closing out in finally ends
              // the stream the server registers from.
              FileUtil.pipe(in, file.getSize(), out);
            }
            finally
            {
              try
              {
                in.close();
              }
              catch (Exception e)
              {
              }
              try
              {
                out.close();
              }
              catch (Exception e)
              {
              }
            }
          }
          break;
        }
        listenerClient.handleMessage(response);
      }
    }
    finally
    {
      listenerClient.close();
    }
  }

  public void registerInstallable(FoxCircuit circuit)
          throws Exception
  {
    FoxMessage request = circuit.readMessage();
    if (isTraceOn()) trace("s:registerInstallable");
    try
    {
      String name = request.getString("name");
      String fileName = request.getString("fileName");
      BVersion version = (BVersion) DecoderFactory.decode(request, "version", null);
      BTypeSpec typeSpec = (BTypeSpec) DecoderFactory.decode(request, "typeSpec", null);
      BInstallable existing = LocalInstallableRegistry.getInstance().findInstallable(name,
              version.getVendorVersion(), typeSpec.getResolvedType(), new TaskDispatcher(circuit));

      FoxMessage response = new FoxMessage();
      if (existing == null)
      {
        response.add("type", "status");
        response.add("status", "continue");
        circuit.writeMessage(response);
        circuit.flush();
        // "continue" is flushed before the registry reads, so the client starts uploading. The
        // registry then consumes the chunk stream directly from the circuit.
        LocalInstallableRegistry.getInstance().register(name, fileName, version, new ChunkedInputStream(circuit), null);
      }
      else
      {
        response.add("type", "status");
        // With a matching installable already present, only "duplicate" is sent and no file data
        // is expected.
        response.add("status", "duplicate");
        circuit.writeMessage(response);
        circuit.flush();
      }
    }
    finally
    {
      // The circuit is closed here on both the success and failure paths.
      circuit.close();
    }
  }

  /**
   * The returned cursor reads results lazily from the open circuit. The caller should close it if
   * iteration stops before "end", since only reaching "end" closes it automatically.
   */
  public <T> IterableCursor<T> getInstallables(boolean latestOnly, boolean sendSpec,
          DaemonSessionTaskListener listener, String includes, String excludes)
    throws Exception
  {
    if (isTraceOn()) trace("c:getInstallables");

    FoxCircuit circuit = openCircuit("getInstallables");
    FoxMessage request = new FoxMessage();
    request.add("latestOnly", latestOnly);
    // When sendSpec is true the server sends BInstallableSpec payloads instead of full
    // installables, and T must be chosen to match.
    request.add("sendSpec", sendSpec);

    // add includes & excludes
    if (includes!=null) request.add("includes", includes);
    // The includes and excludes filters are sent only when non-null. The server reads a missing
    // field as null.
    if (excludes!=null) request.add("excludes", excludes);

    circuit.writeMessage(request);
    circuit.flush();

    return new GetInstallablesCursor<>(circuit, listener);
  }

  public IterableCursor<BInstallable> getInstallables(BDependency depend, DaemonSessionTaskListener listener)
          throws Exception
  {
    if (isTraceOn()) trace("c:getInstallables");

    FoxCircuit circuit = openCircuit("getInstallables");
    FoxMessage request = new FoxMessage();
    request.add("latestOnly", false);
    request.add("sendSpec", false);
    // Because a "depend" field is present, the server runs the dependency query, and latestOnly
    // and the filters play no part.
    BogCodec.add(request, "depend", depend, null);
    circuit.writeMessage(request);
    circuit.flush();

    return new GetInstallablesCursor<BInstallable>(circuit, listener);
  }

  public void getInstallables(FoxCircuit circuit)
          throws Exception
  {
    FoxMessage request = circuit.readMessage();
    if (isTraceOn()) trace("s:getInstallables");
    try
    {
      // Missing flags default to false and missing filters to null, so every field in the request
      // is optional.
      boolean latestOnly = request.getBoolean("latestOnly", false);
      boolean sendSpec = request.getBoolean("sendSpec", false);

      String includes = request.getString("includes", null);
      String excludes = request.getString("excludes", null);

      // The presence of an encoded "depend" object selects the dependency query. Otherwise the
      // latestOnly and filter query runs.
      FoxObject dependEncoded = (FoxObject)request.getOptional("depend");

      // execute query
      try(IterableCursor<BInstallable> cursor = dependEncoded == null ?
              LocalInstallableRegistry.getInstance().getInstallables(latestOnly, new TaskDispatcher(circuit), includes, excludes) :
              LocalInstallableRegistry.getInstance().getInstallables(
                      (BDependency)DecoderFactory.decode(dependEncoded, null),
                      new TaskDispatcher(circuit))
      )
      {
        // Each result is written and flushed at once, so the client's cursor can consume it before
        // the query ends.
        while (cursor.next())
        {
          BInstallable inst = cursor.get();
          FoxMessage response = new FoxMessage();
          if (sendSpec)
          {
            response.add("type", "spec");
            BogCodec.add(response, "payload", BInstallableSpec.make(inst), null);
          }
          else
          {
            response.add("type", "installable");
            // load dependencies before encoding
            inst.getDependencies();
            BogCodec.add(response, "payload", inst, null);
          }
          circuit.writeMessage(response);
          circuit.flush();
        }

        // terminate query
        FoxMessage response = new FoxMessage();
        // "end" tells the client cursor to close itself and return false from next.
        response.add("type", "end");
        circuit.writeMessage(response);
        circuit.flush();
      }
    }
    finally
    {
      // The circuit is closed after the cursor's try-with-resources block, even when the query
      // fails.
      circuit.close();
    }
  }

  public BInstallable[] findInstallables(BDependency depend, DaemonSessionTaskListener listener)
          throws Exception
  {
    if (isTraceOn()) trace("c:findInstallable");

    FoxCircuit circuit = openCircuit("findInstallables");
    FoxMessage request = new FoxMessage();
    BogCodec.add(request, "depend", depend, null);
    circuit.writeMessage(request);
    circuit.flush();

    // read results
    TaskListenerClient listenerClient = new TaskListenerClient(listener);
    List<BInstallable> result = new ArrayList<BInstallable>();
    try
    {
      while (true)
      {
        FoxMessage message = circuit.readMessage();
        // Task messages claimed by the listener are skipped. Unclaimed messages of types other
        // than "result" or "end" are ignored.
        if (!listenerClient.handleMessage(message))
        {
          String messageType = message.getString("type");
          if (messageType.equals("result"))
          {
            result.add((BInstallable) DecoderFactory.decode(message, "payload", null));
          }
          else if (messageType.equals("end"))
          {
            // "end" returns all collected results. The finally block closes both the listener and
            // the circuit.
            return result.toArray(new BInstallable[result.size()]);
          }
        }
      }
    }
    finally
    {
      listenerClient.close();
      circuit.close();
    }
  }

  public void findInstallables(FoxCircuit circuit)
          throws Exception
  {
    FoxMessage request = circuit.readMessage();
    if (isTraceOn()) trace("s:findInstallables");

    BDependency depend = (BDependency) DecoderFactory.decode(request, "depend", null);
    // Every match for the dependency is sent as a "result" message, and the batch is flushed only
    // with the final "end".
    for (BInstallable inst : LocalInstallableRegistry.getInstance().getInstallables(depend, new TaskDispatcher(circuit)))
    {
      FoxMessage response = new FoxMessage();
      response.add("type", "result");
      inst.getDependencies();

      BogCodec.add(response, "payload", inst, null);
      circuit.writeMessage(response);
    }

    FoxMessage response = new FoxMessage();
    response.add("type", "end");
    circuit.writeMessage(response);
    circuit.flush();
    circuit.close();
  }

  public BInstallable findInstallable(BDependency depend, DaemonSessionTaskListener listener)
          throws Exception
  {
    if (isTraceOn()) trace("c:findInstallable");

    FoxCircuit circuit = openCircuit("findInstallable");
    FoxMessage request = new FoxMessage();
    BogCodec.add(request, "depend", depend, null);
    circuit.writeMessage(request);
    circuit.flush();

    // read results
    TaskListenerClient listenerClient = new TaskListenerClient(listener);
    try
    {
      while (true)
      {
        FoxMessage message = circuit.readMessage();
        if (!listenerClient.handleMessage(message))
        {
          String messageType = message.getString("type");
          if (messageType.equals("result"))
          {
            // The first "result" payload is returned. The server sends at most one, or "notFound"
            // instead.
            return (BInstallable) DecoderFactory.decode(message, "payload", null);
          }
          else if (messageType.equals("notFound"))
          {
            return null;
          }
        }
      }
    }
    finally
    {
      listenerClient.close();
      circuit.close();
    }
  }

  public void findInstallable(FoxCircuit circuit)
          throws Exception
  {
    FoxMessage request = circuit.readMessage();
    if (isTraceOn()) trace("s:findInstallable");

    BDependency depend = (BDependency) DecoderFactory.decode(request, "depend", null);
    // The registry picks a single installable for the dependency. A null result produces a
    // "notFound" reply.
    BInstallable result = LocalInstallableRegistry.getInstance().findInstallable(depend, new TaskDispatcher(circuit));

    FoxMessage response = new FoxMessage();
    if (result == null)
    {
      response.add("type", "notFound");
    }
    else
    {
      response.add("type", "result");
      result.getDependencies();

      BogCodec.add(response, "payload", result, null);
    }
    circuit.writeMessage(response);
    circuit.flush();
    circuit.close();
  }

  public boolean validateDistPassphraseToPlatform(String stationName, FilePath path) throws Exception
  {
    if (isTraceOn()) trace("c:validateDistPassphraseToPlatform");

    FoxRequest request = makeRequest("validateDistPassphraseToPlatform");
    request.add("stationName", stationName);
    request.add("path", path.getBody());
    FoxResponse response = sendSync(request);
    // A reply missing the field reads as false.
    return response.getBoolean("isPassphraseValid", false);
  }

  public boolean validatePassphraseToDist(FilePath path, BPassword password) throws Exception
  {
    if (isTraceOn()) trace("c:validatePassphraseToDist");

    FoxRequest request = makeRequest("validatePassphraseToDist");
    request.add("path", path.getBody());

    // the password is marshalled with this channel's encryption context
    request.add("encodedPassword", marshal(password, null));

    // The password is marshaled with this channel's encryption context and unmarshaled the same
    // way on the server.
    FoxResponse response = sendSync(request);
    return response.getBoolean("isPassphraseValid", false);
  }

  public FoxResponse validateDistPassphraseToPlatform(FoxRequest request)
          throws Exception
  {
    FoxResponse response = new FoxResponse(request);
    FilePath path = new FilePath(request.getString("path"));
    BNiagaraStation station = getStation(request);
    boolean result = false;

    // The station lookup decides the result here. With no matching station it stays false.
    if (path != null && station != null)
    {
      BPlatformConnection platformConn = (BPlatformConnection) station.getMixIn(BPlatformConnection.TYPE);
      BDaemonSession daemonSession = platformConn.getDaemonSession();
      BIFile backupDistFile = BFileSystem.INSTANCE.findFile(path);
      BDistribution dist = new BDistribution(backupDistFile);
      PBEEncodingInfo distEncodingInfo = dist.getManifest().getPBEEncodingInfo();
      // The result is true only when the distribution's manifest carries PBE encoding info and the
      // station's daemon session accepts its system passphrase against that info.
      result = distEncodingInfo != null && daemonSession.validateSystemPassPhrase(distEncodingInfo);

    }
    response.add("isPassphraseValid", result);
    return response;
  }

  public FoxResponse validatePassphraseToDist(FoxRequest request)
          throws Exception
  {
    FoxResponse response = new FoxResponse(request);
    FilePath path = new FilePath(request.getString("path"));
    // The password is recovered with the same encryption context used to marshal it on the client.
    BPassword passphrase = (BPassword)unmarshal(request.getString("encodedPassword"), null);
    boolean result = false;

    if (path != null && passphrase != null)
    {
      BIFile backupDistFile = BFileSystem.INSTANCE.findFile(path);
      BDistribution dist = new BDistribution(backupDistFile);
      PBEEncodingInfo distEncodingInfo = dist.getManifest().getPBEEncodingInfo();
      // The result is true only when the manifest has PBE info and that info accepts the
      // passphrase. The secret characters are read inside a privileged action.
      result = distEncodingInfo != null && distEncodingInfo.test(AccessController.doPrivileged((PrivilegedAction<SecretChars>) passphrase::getSecretChars));
    }
    response.add("isPassphraseValid", result);
    return response;
  }

  @Override
  protected final boolean useSharedKeyEncryption()
  {
    // Shared-key encryption is always enabled for this channel, and marking the method final keeps
    // subclasses from turning it off.
    return true;
  }

  @Override
  public Context getEncryptionContext(Context context, boolean outgoing)
  {
    // The encryption context for both directions comes from makeEncryptionContext. The marshal and
    // unmarshal calls for passwords rely on it.
    return makeEncryptionContext(context, outgoing);
  }

  ////////////////////////////////////////////////////////////////////
  // Cursor
  ////////////////////////////////////////////////////////////////////

  /**
   * Cursor implementation for get/find queries.
   */
  private static class GetInstallablesCursor<T> implements IterableCursor<T>
  {

    public GetInstallablesCursor(FoxCircuit pCircuit, DaemonSessionTaskListener listener)
    {
      // A single task listener is wrapped as the only message client in the array.
      this(pCircuit, new MessageClient[] { new TaskListenerClient(listener) });
    }

    public GetInstallablesCursor(FoxCircuit pCircuit, MessageClient[] messageClients)
    {
      this.messageClients = messageClients;
      this.circuit = pCircuit;
    }

    @Override
    public Context getContext()
    {
      return null;
    }

    @Override
    public boolean next()
    {
      try
      {
        FoxMessage message = null;
        String messageType;
        // The inner loop keeps reading while any message client claims the message. The outer loop
        // skips unclaimed messages until it meets "installable", "spec" or "end".
        do
        {
          boolean handled = true;
          while (handled)
          {
            handled = false;
            message = circuit.readMessage();
            for (MessageClient messageClient : messageClients)
            {
              if (messageClient.handleMessage(message))
              {
                handled = true;
                break;
              }
            }
          }
          messageType = message.getString("type");
          if (messageType.equals("end"))
          {
            // Reaching "end" closes the circuit and the message clients before returning false, so
            // no close is needed after full iteration.
            close();
            return false;
          }
        }
        while (!messageType.equals("installable") && !messageType.equals("spec"));

        // The payload is cast unchecked to T. T has to be BInstallable for "installable" messages
        // or BInstallableSpec for "spec" messages, and a mismatch shows up only where the value is
        // used.
        current = (T)DecoderFactory.decode(message, "payload", null);
        return true;
      }
      catch (RuntimeException re)
      {
        // Any failure closes the cursor first. A runtime exception is rethrown as is, and a
        // checked one is wrapped in BajaRuntimeException because next cannot throw it.
        close();
        throw re;
      }
      catch (Exception e)
      {
        close();
        throw new BajaRuntimeException(e);
      }
    }

    @Override
    public T get()
    {
      // This returns the item decoded by the last successful next. It is null before the first
      // call.
      return this.current;
    }

    @Override
    public void close()
    {
      // Closing the circuit and every message client here also backs the automatic close on "end"
      // and on errors.
      circuit.close();
      for (MessageClient messageClient : messageClients)
        messageClient.close();
    }

    private FoxCircuit circuit;
    private MessageClient messageClients[];
    private T current = null;
  }

}
