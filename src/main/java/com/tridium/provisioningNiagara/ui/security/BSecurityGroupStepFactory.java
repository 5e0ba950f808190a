/*
 * Builds one composite security step from every concrete registry type implementing
 * BISecurityJobStepFactory. makeStep instantiates each type, asks each for its own step, and wraps
 * the collected steps in a BSecurityGroupJobStep. A null from any sub-factory, or an empty type
 * list, makes the whole result null. The description and icon text come from the
 * provisioningNiagara lexicon.
 */
package com.tridium.provisioningNiagara.ui.security;

import com.tridium.provisioningNiagara.security.BISecurityJobStepFactory;
import com.tridium.provisioningNiagara.security.BSecurityGroupJobStep;

import java.util.ArrayList;
import java.util.List;

import javax.baja.batchJob.BBatchJob;
import javax.baja.batchJob.BJobStep;
import javax.baja.batchJob.ui.BJobStepFactory;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.provisioningNiagara.ui.BStationStepFactory;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.util.Lexicon;

@NiagaraType
public class BSecurityGroupStepFactory
  extends BStationStepFactory
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public static final BSecurityGroupStepFactory INSTANCE = new BSecurityGroupStepFactory();

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSecurityGroupStepFactory.class);

////////////////////////////////////////////////////////////////
//  BStationStepFactory
////////////////////////////////////////////////////////////////
  
  @Override
  public String getDescription(Context cx)
  {
    return lex.getText("SecurityGroupStepFactory.description");
  }

  @Override
  public BJobStep makeStep(BWidget owner, BBatchJob currentBatchJob, BObject jobTarget, BObject factoryArg, Context cx)
    throws Exception
  {
    // Create an instance of each substep factory included with the security step
    List<BISecurityJobStepFactory> factories = new ArrayList<>();
    // Sub-step order follows the order the registry returns the concrete types.
    for (TypeInfo factoryType : Sys.getRegistry().getConcreteTypes(BISecurityJobStepFactory.TYPE.getTypeInfo()))
      factories.add((BISecurityJobStepFactory)factoryType.getInstance());
    // Collect the substeps; cancelling any of them cancels the whole step
    List<BJobStep> subSteps = new ArrayList<>();
    for (BISecurityJobStepFactory tempFactory : factories)
    {
      // Each discovered type must also be a BJobStepFactory for this cast to work; the
      // four-argument call drops factoryArg.
      BJobStep jobStep = ((BJobStepFactory)tempFactory).makeStep(owner, currentBatchJob, jobTarget, cx);
      // With three factories where the second returns null, the method returns null, the first
      // step is discarded and the third factory is never asked.
      if (jobStep == null)
        return null;
      subSteps.add(jobStep);
    }
    // No registered sub-factories gives null rather than an empty group.
    return subSteps.size() == 0 ? null : new BSecurityGroupJobStep(subSteps);
  }

  @Override
  public BIcon getIcon()
  {
    return icon;
  }

////////////////////////////////////////////////////////////////
//  Fields
////////////////////////////////////////////////////////////////
  private static final Lexicon lex = Lexicon.make("provisioningNiagara");
  /**
   * Static fields initialize in order, so lex above must exist before this icon text is read.
   */
  private static final BIcon icon = BIcon.make(lex.getText("SecurityGroupStepFactory.displayIcon"));
}
