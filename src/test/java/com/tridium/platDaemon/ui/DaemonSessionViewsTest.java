package com.tridium.platDaemon.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.install.BRemoteDaemonPlatform;
import com.tridium.platDaemon.ConfigDetails;
import com.tridium.platDaemon.SessionSurrogates;
import com.tridium.platDaemon.ui.widget.BReplaceDialog;
import com.tridium.platDaemon.ui.lexiconinstall.BLexiconInstaller;
import com.tridium.platDaemon.ui.lexiconinstall.BLexiconList;
import com.tridium.platDaemon.ui.lexiconinstall.LexiconDirListModel;
import com.tridium.platform.daemon.BAppSurrogate;
import com.tridium.platform.daemon.BDaemonSession;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.ToIntFunction;

import javax.baja.file.BFileSystem;
import javax.baja.file.BIDirectory;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.naming.BIpHost;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The workbench views on a daemon session, signed in to the stand-in daemon on this machine. */
class DaemonSessionViewsTest
{
  @TempDir Path dir;
  standin.PlatformDaemon daemon;
  BDaemonSession session;

  @BeforeEach void start() throws Exception
  {
    daemon = new standin.PlatformDaemon(dir.resolve("daemon").toFile(), 0, Map.of("admin", "secret123")).start();
    Files.createDirectories(dir.resolve("daemon/niagara_user/stations/demo"));
    session = BDaemonSession.make(new BIpHost("localhost"), daemon.getPort());
    session.setCredentials(new BUsernameAndPassword("admin", "secret123"), true);
    session.connect();
  }

  @AfterEach void stop() { daemon.stop(); }

  /** The application list of the daemon gives its stations, and the details report names them. */
  @Test void configDetailsListTheStations() throws Exception
  {
    BAppSurrogate[] apps = new SessionSurrogates(session).getAll();
    assertEquals(1, apps.length);
    assertEquals("demo", apps[0].getAppName());
    StringWriter out = new StringWriter();
    ConfigDetails.printDetails(BRemoteDaemonPlatform.make(session, null), apps, new PrintWriter(out));
    assertTrue(out.toString().contains("demo"), out.toString());
  }

  /** A local lexicon folder is copied to the host's lexicon home and deleted from it again. */
  @Test void lexiconInstallerAddsAndDeletes() throws Exception
  {
    Files.createDirectories(dir.resolve("fr"));
    Files.writeString(dir.resolve("fr/baja.lexicon"), "ok=oui\n");
    Files.writeString(dir.resolve("fr/readme.txt"), "not sent");

    BLexiconInstaller view = new BLexiconInstaller();
    view.loadValue(session);
    LexiconDirListModel model = ((BLexiconList)view.getTransferWidget()).getLexiconDirListModel();
    assertEquals(0, model.getItemCount());

    model.transferDirectory((BIDirectory)BFileSystem.INSTANCE.findFile(new FilePath(dir.resolve("fr").toString())));
    assertEquals(1, model.getItemCount());
    assertEquals("fr", model.getFileName(0));
    Path sent = Files.walk(dir.resolve("daemon")).filter(p -> p.endsWith("fr/baja.lexicon")).findFirst().orElseThrow();
    assertEquals("ok=oui\n", Files.readString(sent));
    assertFalse(Files.exists(sent.resolveSibling("readme.txt")));

    model.deleteFile(0);
    assertEquals(0, model.getItemCount());
    assertFalse(Files.exists(sent));
  }

  /** The replace prompt names the existing entry's kind first: a folder replaced by a file, then a file by a folder. */
  @Test void replacePromptNamesWhichKindReplacesWhich() throws Exception
  {
    Files.createDirectories(dir.resolve("sub"));
    Files.writeString(dir.resolve("a.txt"), "a");
    BIFile folder = (BIFile)BFileSystem.INSTANCE.findFile(new FilePath(dir.resolve("sub").toString()));
    BIFile file = (BIFile)BFileSystem.INSTANCE.findFile(new FilePath(dir.resolve("a.txt").toString()));
    List<String> shown = new ArrayList<>();
    ToIntFunction<BDialog> old = BDialog.responder;
    BDialog.responder = d -> { shown.add(((BLabel)d.getContent()).getText()); return BDialog.NO; };
    try
    {
      BReplaceDialog prompt = new BReplaceDialog(null);
      prompt.promptResult(folder, file);
      prompt.promptResult(file, folder);
    }
    finally { BDialog.responder = old; }
    assertEquals(List.of("ReplaceDialog.message.replaceDirWithFile", "ReplaceDialog.message.replaceFileWithDir"), shown);
  }
}
