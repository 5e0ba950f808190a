// Stand-in for the template-engine module's profile contract (javax.baja.velocity.BIVelocityWebProfile):
// a web profile that writes velocity views through its own page template.
package javax.baja.velocity;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BIWebProfile;
import javax.baja.web.WebOp;

import org.apache.velocity.VelocityContext;

public interface BIVelocityWebProfile
  extends BIWebProfile, BInterface
{
  /** The context the profile's page template is merged with, for the view. */
  VelocityContext makeVelocityContext(BVelocityView view, WebOp op) throws Exception;

  /** Writes the view's page. */
  void write(BVelocityView view, VelocityContext context, WebOp op) throws Exception;

  Type TYPE = Sys.loadType(BIVelocityWebProfile.class);
}
