/*
 * Describes what an ndio module offers for a given configuration code: whether it needs a second
 * processor, its input and output counts, which universal input types are enabled, and per-output
 * types and override mappings. make() serves instances from a static cache keyed by the code's
 * decimal string and loads missing entries from the /lib/ndio.properties resource. Code 0 and any
 * load failure yield the shared DEFAULT, whose every count is zero and every flag false.
 */
package com.tridium.ndio;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

import javax.baja.log.Log;

public class NdioProperties
{
////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public static NdioProperties make(int configCode)
  {
    log.trace("retrieving properties for config code "+configCode);

    // Code 0 means no configuration was read, so the all-zero default is returned without touching
    // the resource.
    if (configCode == 0)
      return DEFAULT;

    NdioProperties props = properties.get(Integer.toString(configCode));

    if (props == null)
    {
      // A missing resource (props.load on a null stream throws), a non-numeric value, or more than
      // 4 analog or 16 boolean outputs all end in DEFAULT; that result is not cached, so the load
      // is retried on the next call.
      try
      {
        props = new NdioProperties(configCode);
      } catch (Exception e)
      {
        log.error("error reading ndio.properties file", e);
        return DEFAULT;
      }

      // Once an instance is cached, later calls for the same code reuse it and never reread the
      // file.
      properties.put(Integer.toString(configCode), props);
    }

    return props;
  }

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  private NdioProperties()
  {
  }

  private NdioProperties(int configCode)
  throws Exception
  {
    this.configCode = configCode;

    loadProperties();
  }

////////////////////////////////////////////////////////////////
// access
////////////////////////////////////////////////////////////////

  /**
   * Descriptions:
   * 
   * <configCode>.multipleProcessors          1 = master device requires a second processor
   *
   * <configCode>.uicount                     universal input count
   *
   * <configCode>.docount                     boolean output count
   * 
   * <configCode>.aocount                     analog output count
   * 
   * <configCode>.uidiEnabled/.uihsEnabled/.uithEnabled/.uiplEnabled/.uivEnabled/.uimaEnabled
   *                                            enabled types of universal inputs,
   *                                            (digital input/high side/thermistor/potentiometer/voltage/current)
   * 
   * <configCode>.aoType.<index>              type of analog output at index
   * 
   * <configCode>.aoOverrideMap.<index>       override analog output associated with index
   * 
   * <configCode>.doOverrideMap.<index>       override boolean output associated with index
   */

  public boolean getMultipleProcessors()     { return multipleProcessors; }
  public int     getUiCount()                { return uiCount; }
  public int     getBoCount()                { return boCount; }
  public int     getAoCount()                { return aoCount; }
  
  public boolean getUiBiEnabled()            { return uiBiEnabled; }
  public boolean getUiHsEnabled()            { return uiHsEnabled; }
  public boolean getUiThEnabled()            { return uiThEnabled; }
  public boolean getUiPlEnabled()            { return uiPlEnabled; }
  public boolean getUiVEnabled()             { return uiVEnabled; }
  public boolean getUiMaEnabled()            { return uiMaEnabled; }

  /**
   * Type 0 gives the universal input count, 2 the analog output count and 3 the boolean output
   * count; every other type, including 1, gives 0.
   */
  public int getCount(int type)
  {
    switch (type)
    {
      case 0  : return getUiCount();
      case 2  : return getAoCount();
      case 3  : return getBoCount();
      default : return 0;
    }
  }
  
  /**
   * The index is 1-based, while the file keys are 0-based: index 1 reads key "<code>.aoType.0".
   */
  public int     getAoType(int index)        { return aoType[index-1]; }
  
  /**
   * The stored value is 0-based and is returned 1-based, so a stored 2 comes back as 3.
   */
  int     getAoOverrideMap(int index)        { return aoOverrideMap[index-1]+1; }
  int     getDoOverrideMap(int index)        { return doOverrideMap[index-1]+1; }

////////////////////////////////////////////////////////////////
// loadProperties
////////////////////////////////////////////////////////////////

  private void loadProperties()
  throws Exception
  {
    InputStream in = null;
    Properties props = new Properties();

    in = getClass().getResourceAsStream("/lib/ndio.properties");
    props.load(in);
    in.close();

    String code = Integer.toString(configCode);
    String value = null;

    // For code 17, the key "17.multipleProcessors" is read; any nonzero integer means true, and a
    // missing key means false.
    value = props.getProperty(code+".multipleProcessors", "0");
    multipleProcessors = 0 != Integer.parseInt(value);
    
    value = props.getProperty(code+".uicount", "0");
    uiCount = Integer.parseInt(value);
    
    value = props.getProperty(code+".aocount", "0");
    aoCount = Integer.parseInt(value);

    value = props.getProperty(code+".docount", "0");
    boCount = Integer.parseInt(value);

    value = props.getProperty(code+".uidiEnabled", "0");
    uiBiEnabled = 0 != Integer.parseInt(value);

    value = props.getProperty(code+".uihsEnabled", "0");
    uiHsEnabled = 0 != Integer.parseInt(value);

    value = props.getProperty(code+".uithEnabled", "0");
    uiThEnabled = 0 != Integer.parseInt(value);

    value = props.getProperty(code+".uiplEnabled", "0");
    uiPlEnabled = 0 != Integer.parseInt(value);

    value = props.getProperty(code+".uivEnabled", "0");
    uiVEnabled = 0 != Integer.parseInt(value);

    value = props.getProperty(code+".uimaEnabled", "0");
    uiMaEnabled = 0 != Integer.parseInt(value);

    // A missing per-output key keeps the array's current value of 0; aoCount above 4 overruns the
    // array and throws.
    for (int i=0; i<aoCount; i++)
    {
      value = props.getProperty(code+".aoType."+String.valueOf(i), String.valueOf(aoType[i]));
      aoType[i] = Integer.parseInt(value);
      
      value = props.getProperty(code+".aoOverrideMap."+String.valueOf(i), String.valueOf(aoOverrideMap[i]));
      aoOverrideMap[i] = Integer.parseInt(value);
    }

    for (int i=0; i<boCount; i++)
    {
      value = props.getProperty(code+".doOverrideMap."+String.valueOf(i), String.valueOf(doOverrideMap[i]));
      doOverrideMap[i] = Integer.parseInt(value);
    }
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static Hashtable<String, NdioProperties> properties = new Hashtable<String, NdioProperties>();
  private static final Log log = Log.getLog("ndio");
  /**
   * Shared fallback for unknown or unreadable configurations; it is built with the private no-arg
   * constructor, so every field keeps its initial value.
   */
  public static final NdioProperties DEFAULT = new NdioProperties();

  /**
   * Fixed capacity of 4 analog outputs and 16 boolean outputs.
   */
  private int[]                    aoType          = { 0, 0, 0, 0 };
  private int[]                    aoOverrideMap   = { 0, 0, 0, 0 };
  private int[]                    doOverrideMap   = { 0, 0, 0, 0, 0 ,0 ,0 ,0, 0, 0, 0, 0, 0, 0 ,0 ,0 };
  
  private int                      configCode              = 0;
  
  private boolean                  multipleProcessors      = false;
  private int                      uiCount                 = 0;
  private int                      boCount                 = 0;
  private int                      aoCount                 = 0;
  private boolean                  uiBiEnabled             = false;
  private boolean                  uiHsEnabled             = false;
  private boolean                  uiThEnabled             = false;
  private boolean                  uiPlEnabled             = false;
  private boolean                  uiVEnabled              = false;
  private boolean                  uiMaEnabled             = false;
}
