package com.tridium.hx.warmup;

import com.tridium.hx.BHxOrdTargetResolver;
import com.tridium.util.warmup.BWarmup;
import com.tridium.web.filters.cache.HeapMemoryFileCache;
import com.tridium.web.stub.StubWebOp;

import java.net.URI;

import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BWebService;

/**
 * BHxAppWarmup is a warmup service handler for accesses to
 * <code>/vfile/hx/app*</code>.
 */
@NiagaraType(agent = @AgentOn(types = { "web:WebWarmupConfig" }))
public final class BHxAppWarmup
  extends BWarmup
{
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BHxAppWarmup.class);

  // Only the web service's main warmup instance receives user-activity notices.
  private static BWarmup mainInstance;
  
  @Override
  public void started()
    throws Exception
  {
    super.started();

    if (isMainWarmup(BWebService.TYPE, this))
    {
      mainInstance = this;
    }
  }
  
  public void runWarmup()
    throws Exception
  {
    // Loads the hx app script and stylesheet into the web cache ahead of the first real request.
    warmupFile("/vfile/hx/app.js");
    warmupFile("/vfile/hx/app.css");
  }

  private static final String CACHE_NAME = "vFileWebCache";

  private static void warmupFile(String fileName)
    throws Exception
  {
    // Resolved only to give the stub op a target; the file itself comes from the request URI.
    BOrd ord = BOrd.make("root:");
    OrdTarget target = ord.resolve();
  
    // Create a StubWebOp with request URI. Stub request URI always identifies
    // the ord resolver.
    StubWebOp firstStubOp = new StubWebOp(target);
    // typeSpec names HxOrdTargetResolver, URL-encoded with %3A for the colon.
    firstStubOp.setRequestUri(new URI(fileName + "?typeSpec=hx%3AHxOrdTargetResolver"));
  
    // Resolve the file through the hx ord target resolver.
    OrdTarget proxyTarget =
      BHxOrdTargetResolver.INSTANCE.resolve(firstStubOp.getRequest(), firstStubOp.getResponse());
  
    // Throws ClassCastException if the resolved object is not a file.
    BIFile file = (BIFile)proxyTarget.get();
  
    // Load the file into the web cache.
    HeapMemoryFileCache.warmup(fileName, CACHE_NAME, file);    
  }

  /**
   * Should be called whenever there is user activity, to shut down
   * warmup in an orderly manner.
   */
  public static void webActivity()
  {
    // No-op until a main instance has started.
    if (mainInstance != null)
    {
      mainInstance.userActivity();
    }
  }
}
