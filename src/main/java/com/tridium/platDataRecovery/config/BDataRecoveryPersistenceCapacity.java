package com.tridium.platDataRecovery.config;

import java.io.IOException;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * How much persistent storage the data recovery service may use for the files it flushes:
 * unlimited, or at most a storage size in bytes. Its string form is "unlimited" or the size in
 * bytes.
 */
public final class BDataRecoveryPersistenceCapacity
  extends BSimple
{
  public static final BDataRecoveryPersistenceCapacity UNLIMITED = new BDataRecoveryPersistenceCapacity(-1);
  public static final BDataRecoveryPersistenceCapacity DEFAULT = UNLIMITED;

  public static BDataRecoveryPersistenceCapacity makeUnlimited() { return UNLIMITED; }

  /** At most the given number of bytes; a negative size is unlimited. */
  public static BDataRecoveryPersistenceCapacity makeByStorageSize(long maxBytes)
  {
    return maxBytes < 0 ? UNLIMITED : new BDataRecoveryPersistenceCapacity(maxBytes);
  }

  private BDataRecoveryPersistenceCapacity(long maxStorage) { this.maxStorage = maxStorage; }

  public boolean isUnlimited() { return maxStorage < 0; }
  public boolean isByStorageSize() { return maxStorage >= 0; }

  /** The maximum storage in bytes, or -1 when unlimited. */
  public long getMaxStorage() { return maxStorage; }

  @Override
  public String encodeToString() { return isUnlimited() ? "unlimited" : String.valueOf(maxStorage); }

  @Override
  public BObject decodeFromString(String s) throws IOException
  {
    s = s.trim();
    if (s.equals("unlimited")) return UNLIMITED;
    try { return makeByStorageSize(Long.parseLong(s)); }
    catch (NumberFormatException e) { throw new IOException("Invalid capacity: " + s); }
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDataRecoveryPersistenceCapacity.class);

  private final long maxStorage;
}
