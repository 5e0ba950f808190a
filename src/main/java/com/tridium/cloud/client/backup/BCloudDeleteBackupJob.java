/*
 * Deletes a list of cloud backups one request at a time. After checking that the cloud connector
 * is present and connected, it sends an authenticated DELETE for each id to the configured backup
 * URL under the connector's system id, logging progress as a count such as 2 of 5. Nothing here
 * catches a failed request, so an exception from one stops the loop and leaves the later ids in
 * place.
 */
package com.tridium.cloud.client.backup;

import com.tridium.cloud.client.BCloudConnector;
import com.tridium.cloud.client.BIBearerTokenProvider;
import com.tridium.cloud.util.HttpUtils;
import com.tridium.cloud.util.StandardHttpUtils;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public final class BCloudDeleteBackupJob extends BCloudBackupJob
{

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCloudDeleteBackupJob.class);

  
  public BCloudDeleteBackupJob()
  {
  }

  /**
   * The list is used as given; with the no-argument constructor it stays empty, and run then logs
   * only its start and end messages.
   */
  public BCloudDeleteBackupJob(List<String> backupIds)
  {
    this.backupIds = backupIds;
  }

  
  @Override
  public void run(final Context cx)
    throws Exception
  {
    final String moduleName = getType().getModule().getModuleName();
    log().message(moduleName, "cloudBackupDeleteJob.deletingBackups");

    final BCloudBackupService backupSrv = BCloudBackupService.getBackupService();
    final Optional<BCloudConnector> connectorSrv = BIBearerTokenProvider.getCloudConnector();
    if (!connectorSrv.isPresent())
    {
      throw new LocalizableException(getType().getModule().getModuleName(), "connectorNotAvailable");
    }
    if  (!connectorSrv.get().isConnected())
    {
      throw new LocalizableException(getType().getModule().getModuleName(), "notConnected");
    }

    for (int i = 0; i < backupIds.size(); i++)
    {
      log().message(
        moduleName, "cloudBackupDeleteJob.deletingBackup",
        new String[]{"" + (i + 1), "" + backupIds.size()});

      final String id = backupIds.get(i);
      final String deleteUri =
        String.format(
          "%s/api/v1/systems/%s/backups/%s",
          backupSrv.getBackupUrl(),
          connectorSrv.get().getId(),
          id);
      httpUtils.delete(
        deleteUri,
        HttpUtils.makeAuthHeaderMap(backupSrv.getBearerToken()),
        Optional.empty(),
        Optional.empty());
    }
    log().message(moduleName, "cloudBackupDeleteJob.deletedBackups");
  }

  private List<String> backupIds = Collections.emptyList();

  private final HttpUtils httpUtils = StandardHttpUtils.getInstance();
}
