// Stand-in for the template module's service (com.tridium.template): installs an application
// template file into its station. The stand-in runs no template engine: the install job it submits
// fails with that reason.
package com.tridium.template;

import com.tridium.template.application.BApplicationInstallSpecs;
import com.tridium.template.job.BInstallApplicationTemplateJob;

import javax.baja.naming.BOrd;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BTemplateService
  extends BAbstractService
  implements javax.baja.util.BIRestrictedComponent
{
  /** Submits the job that installs the application template the specs name; the job's ord. */
  public BOrd installApplication(BApplicationInstallSpecs specs)
  {
    return new BInstallApplicationTemplateJob(specs.getTemplateFileOrd()).submit(null);
  }

  /** As installApplication, for stations older than optional template parts. */
  public BOrd checkAndInstallApplicationTemplate(BOrd templateFileOrd)
  {
    return new BInstallApplicationTemplateJob(templateFileOrd).submit(null);
  }

  /** fw(404, module): the version of the module's template support (this stand-in's framework version). */
  public Object fw(int x, Object a, Object b, Object c, Object d)
  {
    if (x == 404) return Sys.getBajaVersion();
    return super.fw(x, a, b, c, d);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTemplateService.class);
}
