/*
 * Singleton factory for application deployment steps. It supplies its own description and type and
 * passes each makeStep call to the shared makeJobStep with the application flag set. That flag
 * adds the deploy and backup warning and produces a BDeployApplicationStep whose factory type
 * points back here.
 */
package com.tridium.provisioningNiagara.ui.software;

import javax.baja.batchJob.BBatchJob;
import javax.baja.batchJob.BJobStep;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

@NiagaraType(agent = @AgentOn(types = "provisioningNiagara:DeployApplicationStep"))
@NiagaraSingleton
public class BDeployApplicationFactory
  extends BAbstractTemplateFactory
{
  public String getDescription(Context cx)
  {
    return LEX.getText("DeployApplicationFactory.description");
  }

  /**
   * currentBatchJob and cx are not passed on; a null result means no file was obtained or the
   * warning was declined.
   */
  @Override
  public BJobStep makeStep(BWidget owner,
                           BBatchJob currentBatchJob,
                           BObject jobTarget,
                           BObject source,
                           Context cx)
    throws Exception
  {
    return makeJobStep(owner, jobTarget, source, true);
  }

// Type factory
  public static final Type TYPE = Sys.loadType(BDeployApplicationFactory.class);
  public Type getType()
  {
    return TYPE;
  }

// Singleton code
  public static final BDeployApplicationFactory INSTANCE = new BDeployApplicationFactory();
}
