package com.tridium.migrator.fox;

import com.tridium.fox.sys.BFoxService;
import com.tridium.migrator.MigrationUtils;
import com.tridium.util.ComponentTreeCursor;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.baja.io.ValueDocDecoder;
import javax.baja.migration.BIBogElementConverter;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.crypto.BTlsCipherSuiteGroup;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BServiceContainer;
import javax.baja.util.Version;
import javax.baja.xml.XElem;
import javax.baja.xml.XWriter;

/**
 * Converts a NiagaraFoxService object to the new FoxService object
 * <p>
 * The foxsMinProtocol, requireStrongCipherSuites, tunnelingEnabled, onlyTunnelKnownStations, port and foxsPort
 * properties of the old niagaraDriver NiagaraFoxService are handled by the fox:FoxService. This converter moves
 * the relevant settings to the fox service and deletes the obsolete ones from the old niagaraDriver object.
 * <p>
 * Expected XML layout in station:
 * db
 * <ul>
 *   <li>network (niagaraDriver::NiagaraNetwork)</li>
 *   <ul>
 *     <li>niagaraFoxService (niagaraDriver::NiagaraFoxService)</li>
 *   </ul>
 *   <li>services (services::BServiceContainer)</li>
 *   <ul>
 *     <li>foxService (fox::FoxService)</li>
 *   </ul>
 * </ul>
 * If foxService exists, it is used as the target service.
 * If foxService does not exist, a new one is installed in the services container.
 * If niagaraFoxService exists, its data is copied to the target service.
 *
 * This converter also updates the services list of LocalSysDefStation and ProviderStation objects and removes
 * their tunneling properties.
 */
@NiagaraType
public class BFoxServiceConverter
  extends BComponent
  implements BIBogElementConverter
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxServiceConverter.class);

  // --------------------------------------------------------------------------
  // BIObjectConverter Impl
  // --------------------------------------------------------------------------

  public List<String> getConvertTypes()
  {
    return convertTypes;
  }
  
  /**
   * Runs per element and keeps state in fields, so one instance must see the niagaraDriver
   * elements before convertComplex reads them.
   */
  public XElem convertXElem(XElem x, String typeSpecName, Version sourceVersion)
  {
    // Assumes a "module:type" spec; a spec with no colon makes index 1 throw.
    String[] moduleAndType = typeSpecName.split(":");
    if (moduleAndType[0].equals("niagaraDriver"))
    {
      if ( moduleAndType[1].equals("NiagaraFoxService"))
      {
        // Kept for convertComplex, which copies the retyped element's remaining properties onto
        // the target FoxService.
        niagaraFoxServiceElem = x;
        niagaraFoxServiceElem.setAttr("m", "fox=fox");
        niagaraFoxServiceElem.setAttr("t", "fox:FoxService");
        for (XElem el : niagaraFoxServiceElem.elems())
        {
          String elemName = el.get("n", "");
          switch (elemName)
          {
            //minProto is out, tls in
            case "foxsMinProtocol":
              el.setAttr("v", "tlsv1");
              break;
            case "port":
              // A ServerPort-typed value keeps the target's default; any other type is read as a
              // plain integer and removed, so only the number is applied later.
              if (el.get("t", "null").endsWith(":ServerPort"))
              {
                //keep default
                foxPort = -1;
              }
              else 
              {
                //now holds an integer
                foxPort = el.geti("v", 1911);
                // Removing an element inside the elems() loop relies on elems() returning a copy,
                // as the LocalSysDefStation loop below also does.
                niagaraFoxServiceElem.removeContent(el);
              }
              break;
            case "foxsPort":
              if (el.get("t", "null").endsWith(":ServerPort"))
              {
                //keep default
                foxsPort = -1;
              }
              else
              {
                //now holds an integer
                foxsPort = el.geti("v", 4911);
                niagaraFoxServiceElem.removeContent(el);
              }
              break;
            case "requireStrongCipherSuites":
              requireStrongCipherSuites = el.getb("v", false);
              niagaraFoxServiceElem.removeContent(el);
              break;
            case "tunnelingEnabled":
            case "onlyTunnelKnownStations":
            case "authenticationPolicy":
              niagaraFoxServiceElem.removeContent(el);
              break;
            default:
          }
        }
        if (log.isLoggable(Level.CONFIG))
        {
          log.config("Found NiagaraFoxService:" + x + "\n" + MigrationUtils.dumpToString(x));
        }
        // The old element is dropped from the tree; its data now lives only in
        // niagaraFoxServiceElem.
        return BIBogElementConverter.typeRemoved(typeSpecName);
      }
      else if (moduleAndType[1].equals("LocalSysDefStation") || moduleAndType[1].equals("ProviderStation"))
      {
        for (XElem sysDefStationProp : x.elems("p"))
        {
          //replace the old fox service type in the list of services meta-data with the new one
          if (sysDefStationProp.get("n").equals("services"))
          {
            // The services list is escaped text, so the type is matched in its "$3a" form with the
            // trailing ';' to hit the whole entry.
            sysDefStationProp.setAttr("v", sysDefStationProp.get("v").replace("niagaraDriver$3aNiagaraFoxService;", "fox$3aFoxService;"));
            break;
          }
        }
        // Zap:
        //   property foxTunneling
        //   property httpTunneling
        //   property onlyTunnelKnownStations
        //   property proxyAuthenticationWhenTunneling
        for (XElem el : x.elems())
        {
          // get("n") without a default assumes every child element carries a name attribute.
          if (el.get("n").equals("foxTunneling")
            || el.get("n").equals("httpTunneling")
            || el.get("n").equals("onlyTunnelKnownStations")
            || el.get("n").equals("proxyAuthenticationWhenTunneling"))
          {
            x.removeContent(el);
          }
        }
        return x;
      }
    }
    else if (moduleAndType[0].equals("fox") && moduleAndType[1].equals("FoxService"))
    {
      //existing FoxService: drop tunneling properties and pick up port and cipher settings
      for (XElem el : x.elems())
      {
        if (el.get("n").equals("tunnelingEnabled") || el.get("n").equals("onlyTunnelKnownStations"))
        {
          x.removeContent(el);
        }
        else if (el.get("n").equals("foxsMinProtocol"))
        {
          el.setAttr("v", "tlsv1");
        }
        else if (el.get("n").equals("port"))
        {
          if (el.get("t", "null").endsWith(":ServerPort"))
          {
            //keep default
            foxPort = -1;
          }
          else
          {
            //now holds an integer
            foxPort = el.geti("v", 1911);
            x.removeContent(el);
          }
        }
        else if (el.get("n").equals("foxsPort"))
        {
          if (el.get("t", "null").endsWith(":ServerPort"))
          {
            //keep default
            foxsPort = -1;
          }
          else
          {
            //now holds an integer
            foxsPort = el.geti("v", 4911);
            x.removeContent(el);
          }
        }
        else if (el.get("n").equals("requireStrongCipherSuites"))
        {
          requireStrongCipherSuites = el.getb("v", false);
          x.removeContent(el);
        }
      }
    }
    return x;
  }

  @Override
  public void convertComplex(BComponent root, ValueDocDecoder.ITypeResolver resolver, BComplex toConvert, Version sourceVersion) throws Exception
  {
    // Stops early once both the service container and the NiagaraNetwork are found; if no
    // container is found, services stays null and the next step throws.
    ComponentTreeCursor ctc = new ComponentTreeCursor(root, null);
    while (ctc.nextComponent()) 
    {
      BComponent c = ctc.get().asComponent();
      if (services == null && c.getType().is(BServiceContainer.TYPE))
      {
        services = (BServiceContainer)c.as(BServiceContainer.class);
        if (readyToMigrate())
        {
          break;
        }
      }
      else if (c.getType().getTypeSpec().toString().equals("niagaraDriver:NiagaraNetwork"))
      {
        niagaraNetwork = c;
        if (readyToMigrate())
        {
          break;
        }
      }
    }
    //set up to convert
    SlotCursor<Property> c = services.getProperties();
    BFoxService newFoxService;

    // An existing FoxService in the container wins over installing a new one.
    if (c.next(BFoxService.class))
    {
      //we have an existing service, this takes precedence
      newFoxService = (BFoxService)c.get();
    }
    else 
    {
      //new fox service arrangement, using settings this converter converted from old niagaraFoxService in niagaraDriver
      newFoxService = new BFoxService();
      log.info("Installing new FoxService in Services Container");
      // add returns the slot name, so the installed instance is fetched back from the container.
      newFoxService = (BFoxService)services.get(services.add(newFoxService.getType().getTypeName(), newFoxService));
    }

    if (niagaraFoxServiceElem != null)
    {
      if (toConvert instanceof BFoxService)
      {
        log.info("Installing migrated FoxService in Services Container");
      }

      // Copied before the port and cipher values below, so those values win over anything in the
      // old element.
      setFoxServiceFromElem(newFoxService, niagaraFoxServiceElem, resolver);
    }

    // -1 means the old port was already a ServerPort, so the service's own port is left alone.
    if (foxPort != -1)
      newFoxService.getFoxPort().setPublicServerPort(foxPort);
    if (foxsPort != -1)
      newFoxService.getFoxsPort().setPublicServerPort(foxsPort);
    // The old boolean maps to a cipher group: true gives recommended, false or absent gives
    // supported.
    if (requireStrongCipherSuites)
      newFoxService.setCipherSuiteGroup(BTlsCipherSuiteGroup.recommended);
    else
      newFoxService.setCipherSuiteGroup(BTlsCipherSuiteGroup.supported);
  }
  
  @Override
  public String newTypeSpec(String typeSpecName)
  {
    if (typeSpecName.equals("niagaraDriver:NiagaraFoxService"))
      return "fox:FoxService";
    else 
      return typeSpecName;
  }
  
  // --------------------------------------------------------------------------
  // Convenience Methods
  // --------------------------------------------------------------------------
  
  private boolean readyToMigrate()
  {
    return services != null && niagaraNetwork != null;
  }
  
  private void setFoxServiceFromElem(BFoxService fox, XElem x, ValueDocDecoder.ITypeResolver resolver) throws Exception
  {
    try (ByteArrayOutputStream os = new ByteArrayOutputStream())
    {
      try (XWriter xw = new XWriter(os))
      {
        x.write(xw);
        xw.flush();
        String s = os.toString();
        BValue value = ValueDocDecoder.unmarshal(s, resolver);
        fox.copyFrom(value.asComplex());
      }
    }
  }

  // --------------------------------------------------------------------------
  // Class vars
  // --------------------------------------------------------------------------
  
  private static final List<String> convertTypes = new ArrayList<>();
  private BServiceContainer services = null;
  private BComponent niagaraNetwork = null;
  private XElem niagaraFoxServiceElem = null;
  //-1 means the port was already a ServerPort and the default is kept
  private int foxPort         = 1911;
  private int foxsPort        = 4911;
  private boolean requireStrongCipherSuites = false;

  /**
   * Keep list of supported convert types
   */
  static
  {
    convertTypes.add("fox:FoxService");
    convertTypes.add("niagaraDriver:NiagaraFoxService");
    convertTypes.add("niagaraDriver:LocalSysDefStation");
    convertTypes.add("niagaraDriver:ProviderStation");
  }
}
