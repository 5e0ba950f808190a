package com.tridium.platDataRecovery;

import com.tridium.platform.BPlatformServiceContainer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.baja.dataRecovery.BIDataRecoverySource;
import javax.baja.dataRecovery.IDataRecoveryRecord;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tridium.platDataRecovery.block.BDataRecoveryBlockAppendManager;
import com.tridium.platDataRecovery.block.BDataRecoveryBlockManager;
import com.tridium.platDataRecovery.block.BDataRecoveryBlockManagerStatus;
import com.tridium.platDataRecovery.block.BDataRecoveryBlockUpdateManager;
import com.tridium.platDataRecovery.config.BDataRecoveryPersistenceCapacity;
import com.tridium.platDataRecovery.ui.BDataRecoveryPersistenceCapacityFE;

/**
 * The data recovery service faults at start while its licence feature is refused; behind that
 * check, its block store journals a component's changes into an active file and, after a restart
 * that closed nothing and saved nothing, replays them to the component.
 */
class DataRecoveryServiceTest
{
  @TempDir Path home;

  @AfterEach void removeService()
  {
    if (Sys.getStation().getServices().get("DataRecovery") != null) Sys.getStation().getServices().remove("DataRecovery");
  }

  @Test void faultsUnlicensedAtStart()
  {
    BDataRecoveryService svc = new BDataRecoveryService();
    Sys.getStation().getServices().add("DataRecovery", new BPlatformServiceContainer());   // a platform service goes in the container
    Sys.getStation().getServices().get("DataRecovery").asComponent().add("DataRecoveryService", svc);
    assertEquals(BDataRecoveryServiceStatus.fault, svc.getDataRecoveryStatus());
    assertTrue(!svc.isEnabled());
  }

  /** Journals through the append store; the file left as a crash leaves it replays every change in order. */
  @Test void appendedChangesReplayAfterUncleanRestart() throws Exception
  {
    BDataRecoveryBlockManager.initializeDirectories(dir("active"), dir("persist"));
    BDataRecoveryBlockManager store = open(new BDataRecoveryBlockAppendManager());
    store.appendData((byte)1, bytes("setpoint"), bytes("72.5"));
    store.appendData((byte)1, bytes("mode"), bytes("heat"));
    store.appendData((byte)1, bytes("setpoint"), bytes("73.0"));

    Recorder target = replay();
    assertEquals(List.of("setpoint=72.5", "mode=heat", "setpoint=73.0"), target.restored);
    assertEquals("73.0", target.getString(target.getProperty("setpoint")));
    assertEquals("heat", target.getString(target.getProperty("mode")));
    assertTrue(target.complete);
  }

  /** The update store keeps one record a key: only the last value of the key replays. */
  @Test void updatedChangesReplayTheLastValue() throws Exception
  {
    BDataRecoveryBlockManager.initializeDirectories(dir("active2"), dir("persist2"));
    BDataRecoveryBlockManager store = open(new BDataRecoveryBlockUpdateManager());
    store.updateData((byte)1, bytes("setpoint"), bytes("72.5"));
    store.updateData((byte)1, bytes("setpoint"), bytes("73.0"));

    assertEquals(List.of("setpoint=73.0"), replay().restored);
  }

  /** A block torn by a crash at the file's end is cut off on reopen, so what is journaled next still replays. */
  @Test void appendsAfterATornBlockReplay() throws Exception
  {
    BDataRecoveryBlockManager.initializeDirectories(dir("active3"), dir("persist3"));
    BDataRecoveryBlockManager store = open(new BDataRecoveryBlockAppendManager());
    store.appendData((byte)1, bytes("setpoint"), bytes("72.5"));
    byte[] block = Files.readAllBytes(store.getFile().toPath());
    Files.write(store.getFile().toPath(), Arrays.copyOf(block, 6), StandardOpenOption.APPEND);

    open(new BDataRecoveryBlockAppendManager()).appendData((byte)1, bytes("mode"), bytes("heat"));
    assertEquals(List.of("setpoint=72.5", "mode=heat"), replay().restored);
  }

  /** The capacity editor keeps a storage size above 2 GiB as it is, on load and on save. */
  @Test void capacityEditorKeepsALargeStorageSize() throws Exception
  {
    BDataRecoveryPersistenceCapacity size = BDataRecoveryPersistenceCapacity.makeByStorageSize(3L << 30);
    BDataRecoveryPersistenceCapacityFE fe = new BDataRecoveryPersistenceCapacityFE();
    fe.loadValue(size);
    assertEquals(size.getMaxStorage(), ((BDataRecoveryPersistenceCapacity)fe.saveValue()).getMaxStorage());
  }

  private String dir(String name) throws Exception
  {
    return Files.createDirectories(home.resolve("dataRecovery").resolve(name)).toFile().getAbsolutePath();
  }

  private static BDataRecoveryBlockManager open(BDataRecoveryBlockManager store) throws Exception
  {
    store.setMaxCapacity(4096);
    store.openActiveFile(BDataRecoveryService.DATA_RECOVERY_FILE_PREFIX + 0 + BDataRecoveryService.DATA_RECOVERY_FILE_EXTENSION);
    store.setCurrentManagerStatus(BDataRecoveryBlockManagerStatus.active);
    return store;
  }

  /** A station started afresh: its component gets the journaled changes of source 1. */
  private static Recorder replay()
  {
    Recorder target = new Recorder();
    HashMap<Byte, BIDataRecoverySource> sources = new HashMap<>();
    sources.put((byte)1, target);
    BDataRecoveryBlockManager.replayRecoveryData(sources);
    return target;
  }

  private static byte[] bytes(String s) { return s.getBytes(StandardCharsets.UTF_8); }

  /** A component whose journaled changes are its string slots: the key names the slot, the data is the value. */
  public static class Recorder extends BComponent implements BIDataRecoverySource
  {
    final List<String> restored = new ArrayList<>();
    boolean complete;

    public boolean dataRecoveryRestore(IDataRecoveryRecord record)
    {
      String slot = new String(record.getKey(), StandardCharsets.UTF_8), value = new String(record.getData(), StandardCharsets.UTF_8);
      restored.add(slot + "=" + value);
      if (getProperty(slot) == null) add(slot, BString.make(value));
      else set(slot, BString.make(value));
      return true;
    }

    public void dataRecoveryRestoreComplete() { complete = true; }
    public void dataRecoverySpy(SpyWriter out, Iterator<IDataRecoveryRecord> records) {}

    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(Recorder.class);
  }
}
