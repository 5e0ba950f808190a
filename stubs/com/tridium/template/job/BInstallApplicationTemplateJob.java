// Stand-in for the template module's application install job (com.tridium.template.job): installs
// an application template file into the station. The stand-in runs no template engine: the job
// fails with that reason.
package com.tridium.template.job;

import javax.baja.job.BSimpleJob;
import javax.baja.naming.BOrd;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BInstallApplicationTemplateJob
  extends BSimpleJob
{
  public static final Property templateFileOrd = newProperty(1, BOrd.NULL, null);
  public BOrd getTemplateFileOrd() { return (BOrd)get(templateFileOrd); }

  public BInstallApplicationTemplateJob() {}
  public BInstallApplicationTemplateJob(BOrd file) { set(templateFileOrd, file, null); }

  public void run(Context cx) throws Exception
  {
    throw new UnsupportedOperationException("no template engine to install " + getTemplateFileOrd());
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BInstallApplicationTemplateJob.class);
}
