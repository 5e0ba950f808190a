// Stand-in for the station's web framework (com.tridium.web.stub.StubHttpServletResponse): the
// response of a request the station makes of itself (a warmup's StubWebOp), that no user sees.
package com.tridium.web.stub;

import javax.servlet.http.HttpServletResponse;

public interface StubHttpServletResponse
  extends HttpServletResponse
{
}
