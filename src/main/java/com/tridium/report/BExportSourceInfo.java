/*
 * Immutable value holding a source ORD, an exporter agent id and an optional exporter. It is
 * stored as the text "agentId;ord", plus ";" and the ValueDoc-marshalled exporter when one is set.
 * make(String) parses that text back, and encode/decode carry the same text through
 * writeUTF/readUTF. equals compares all three parts, while hashCode uses only the ORD and agent
 * id.
 */
package com.tridium.report;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.file.BExporter;
import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Source ORD, exporter agent id and optional exporter of an export source.
 */
public final class BExportSourceInfo extends BSimple
{  
  
  public static BExportSourceInfo make(BOrd source, 
                                       String agentId,
                                       BExporter exporter)
  {
    return new BExportSourceInfo(source, agentId, exporter);
  }
  
  public static BExportSourceInfo make(String s)
  {
    // Splits at most once, just before the first "<p", so the ORD part stays apart from the
    // marshalled exporter that follows it.
    String[] splitOnPTag = s.split("(?=<p)", 2);
    
    BExporter exporter = null;
    boolean hasValueDocEncoding = splitOnPTag.length == 2;
    if(hasValueDocEncoding)
    {
        try {
          exporter = (BExporter) ValueDocDecoder.unmarshal(splitOnPTag[1]);
        } catch (Exception e) {
          // Unmarshal failures are rethrown unchecked, so decodeFromString can fail with a
          // BajaRuntimeException even though it declares only IOException.
          throw new BajaRuntimeException(e.getMessage(), e);
        }
    }
    
    String[] splitAgentAndSourceOnFirstSemicolon = splitOnPTag[0].split(";", 2);
    String agentId = splitAgentAndSourceOnFirstSemicolon[0];
    // encodeToString writes a null agent id as the literal text "null", so that text is read back
    // as null here.
    if(agentId.equals("null"))
      agentId = null;
    
    String source = null;
    // The split limit of 2 keeps any later semicolons inside the ORD text.
    boolean hasOrdEncoded = splitAgentAndSourceOnFirstSemicolon.length >= 2;
    if(hasOrdEncoded)
      source = splitAgentAndSourceOnFirstSemicolon[1].replaceAll(";$", "");
    
    return new BExportSourceInfo(BOrd.make(source), agentId, exporter);
  }

  private BExportSourceInfo(BOrd source, 
                            String agentId,
                            BExporter exporter)
  {
    this.source = source;
    this.agentId = agentId;
    this.exporter = exporter;
  }
  
  public BOrd getSource()
  {
    return source;
  }
  
  public String getAgentId()
  {
    return agentId;
  }
  
  public BExporter getExporter()
  {
    return exporter;
  }

  @Override
  public int hashCode()
  {
    // The exporter is left out of the hash. Equal values still hash alike, because equals also
    // requires the same ORD and agent id.
    int hash = 23;
    hash += source.hashCode();
    int agentHash = 0;
    if(agentId != null)
      agentHash = agentId.hashCode(); 
    hash = hash * 37 + agentHash;
    return hash;
  }
  
  public boolean equals(Object obj)
  {
    if(obj instanceof BExportSourceInfo)
    {
      BExportSourceInfo info = (BExportSourceInfo)obj;
      if(info.getSource().equals(source))
      {
        // Agent ids match when both are null or both are equal strings. A null paired with a
        // non-null id fails.
        if(agentId == null && info.getAgentId() == null)
          return checkExporter(info);
        else if(agentId != null && info.getAgentId() != null)
          if (agentId.equals(info.getAgentId()))
            return checkExporter(info);
      }
    }
    return false;
  }
  
  private boolean checkExporter(BExportSourceInfo info)
  {
    // Exporters match when both are absent, or when both are present and equivalent() says so.
    if(exporter == null && info.getExporter() == null)
      return true;
    else if(exporter != null && info.getExporter() != null)
      return exporter.equivalent(info.getExporter());
    else 
      return false;
    
  }
  
  public void encode(DataOutput out)
    throws IOException
  {
    out.writeUTF( encodeToString() );
  }
  
  public BObject decode(DataInput in)
    throws IOException
  {
    return decodeFromString(in.readUTF());
  }

  public String encodeToString()
    throws IOException
  {
    // String concatenation turns a null agentId into "null", which make(String) maps back to null.
    String encode = agentId+";"+source.encodeToString();
    if (null != exporter)
      encode += ";"+ValueDocEncoder.marshal(exporter);
    return encode;
  }
  
  public BObject decodeFromString(String s)
    throws IOException
  {
    return make(s);
  }
  
  /**
   * Encodes as "null;" followed by the encoding of BOrd.NULL, with no exporter part.
   */
  public static final BExportSourceInfo NULL = make(BOrd.NULL, null, null);  
  
  public static final BExportSourceInfo DEFAULT = NULL;
  
  @Override
  public Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BExportSourceInfo.class);
    
  private BOrd source;
  private String agentId;
  private BExporter exporter;
}
