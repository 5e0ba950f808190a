/*
 * Singleton factory for template deployment steps. It supplies its own description and type and
 * passes each makeStep call to the shared makeJobStep with the application flag cleared. With the
 * flag cleared no deploy warning is shown, and the result is a BDeployTemplateStep whose factory
 * type points back here.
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

@NiagaraType(agent = @AgentOn(types = "provisioningNiagara:DeployTemplateStep"))
@NiagaraSingleton
public class BDeployTemplateFactory
  extends BAbstractTemplateFactory
{
  public String getDescription(Context cx)
  {
    return LEX.getText("DeployTemplateFactory.description");
  }

  /**
   * currentBatchJob and cx are not passed on; a null result means no file was obtained.
   */
  @Override
  public BJobStep makeStep(BWidget owner,
                           BBatchJob currentBatchJob,
                           BObject jobTarget,
                           BObject source,
                           Context cx)
    throws Exception
  {
    return makeJobStep(owner, jobTarget, source, false);
  }

// Type factory
  public static final Type TYPE = Sys.loadType(BDeployTemplateFactory.class);
  public Type getType()
  {
    return TYPE;
  }

// Singleton code
  public static final BDeployTemplateFactory INSTANCE = new BDeployTemplateFactory();
}
