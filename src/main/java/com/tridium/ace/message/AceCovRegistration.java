/*
 * Builds an outgoing COV registration that lists object and property id pairs under one register
 * type. A make factory sets the type and takes a new tag, and addObjProp appends pairs.
 * toTypedOutputStream writes the type ordinal, a one-byte pair count, and then each pair in
 * insertion order. isMaxCount reports whether the list has reached 200 pairs.
 */
package com.tridium.ace.message;

import com.tridium.ace.enums.BAceCovRegisterTypeEnum;
import com.tridium.ndriver.io.TypedInputStream;
import com.tridium.ndriver.io.TypedOutputStream;

import java.util.ArrayList;

/**
 * Registration for a list of AceObjProp pairs
 */
public class AceCovRegistration
  extends AceMessage
{
  /**
   * Default Constructor is only for response parsing. Use static create methods instead.
   */
  public AceCovRegistration()
  {
    super( 3 );
  }
  
///////////////////////////////////////////////////////////////////////////
// Construction
///////////////////////////////////////////////////////////////////////////
  
  public static AceCovRegistration make( BAceCovRegisterTypeEnum typ )
  {
    AceCovRegistration rd = new AceCovRegistration();
    rd.regType = typ;
    rd.setNextTag();
    return rd;
  }
  
  public static AceCovRegistration make(
    BAceCovRegisterTypeEnum typ, int objectId, int propertyId )
  {
    // Reuses the single-argument factory, so the tag is taken once, before the first pair is
    // added.
    AceCovRegistration rd = make( typ );
    rd.addObjProp( objectId, propertyId );
    return rd;
  }
  
  public void addObjProp( int objectId, int propertyId )
  {
    // Pairs are not checked for duplicates; adding the same pair twice writes it twice.
    AceObjProp opv = new AceObjProp( objectId, propertyId );
    objProps.add( opv );
  }
  
  public boolean isMaxCount()
  {
    // Reached at 200 pairs. addObjProp does not consult it, so the caller decides when to stop
    // adding; 200 stays below the 255 that the one-byte count can express.
    return objProps.size() >= 200;
  }
  
///////////////////////////////////////////////////////////////////////////
// Encoding
///////////////////////////////////////////////////////////////////////////
  
  protected void toTypedOutputStream( TypedOutputStream out )
  {
    int pvCnt = objProps.size();
    out.writeUnsigned8( regType.getOrdinal() );
    // The count is written as one unsigned byte ahead of the pairs, for example 3 followed by
    // three encoded pairs.
    out.writeUnsigned8( pvCnt );
    for( int i = 0; i < pvCnt; i++ )
    {
      objProps.get( i ).toOutputStream( out );
    }
  }
  
  protected void fromTypedInputStream( TypedInputStream in )
  {
    throw new RuntimeException( "Not implemented" );
  }
  
///////////////////////////////////////////////////////////////////////////
// Debug
///////////////////////////////////////////////////////////////////////////
  
  protected void toTraceString( StringBuffer sb )
  {
    sb.append( " regType=" ).append( regType.getTag() ).append( '\n' );
    int pvCnt = objProps.size();
    for( int i = 0; i < pvCnt; i++ )
    {
      objProps.get( i ).toTraceString( sb );
    }
  }
  
///////////////////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////////////////
  
  BAceCovRegisterTypeEnum regType = BAceCovRegisterTypeEnum.Register;
  /**
   * Kept in insertion order, which is the order pairs are encoded and traced.
   */
  ArrayList<AceObjProp>   objProps = new ArrayList<>();
}
