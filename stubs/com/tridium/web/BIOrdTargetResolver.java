// Stand-in for the station's web framework (com.tridium.web.BIOrdTargetResolver): resolves the ord
// target a web request is for (the resolver a request's "typeSpec" parameter names).
package com.tridium.web;

import java.io.IOException;

import javax.baja.naming.OrdTarget;
import javax.baja.sys.BInterface;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface BIOrdTargetResolver extends BInterface
{
  OrdTarget resolve(HttpServletRequest req, HttpServletResponse res) throws IOException;
}
