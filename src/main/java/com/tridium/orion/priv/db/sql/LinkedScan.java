package com.tridium.orion.priv.db.sql;

import com.tridium.orion.BIOrionObject;
import com.tridium.orion.BOrionTypeId;
import com.tridium.orion.BRef;
import com.tridium.orion.OrionCursor;
import com.tridium.orion.OrionException;
import com.tridium.orion.OrionType;
import com.tridium.orion.priv.db.DbCursor;
import com.tridium.orion.priv.db.DbOrionSession;
import com.tridium.orion.priv.db.TableDefinition;
import com.tridium.orion.sql.PropertyValue;
import com.tridium.rdb.jdbc.RdbmsPreparedStatement;

import java.sql.SQLException;

import javax.baja.sys.Property;

/**
 * Scans the objects of one type that are joined to a given object through
 * a link type whose reference properties point at both.
 * <p>
 *
 * <pre>
 *        TypeId:AInfo   {k:a, string p0}
 *        TypeId:BInfo   {k:b, string p1}
 *        TypeId:A       {string a0, int a1, k:Ref(Info) info}
 *        TypeId:B       {string b0, k:Ref(Info) info}
 *        TypeId:AB      {k:ref(A) a, k:ref(B) b, string ab1}
 * </pre>
 * <p>
 * In the sample above, the association between "A" and "B" is described by
 * another group of objects, in this case those of type "AB".
 */
public class LinkedScan
  extends Scan
{
  public LinkedScan(DbOrionSession session)
  {
    super(session);
  }

////////////////////////////////////////////////////////////////
// LinkedScan Methods 
////////////////////////////////////////////////////////////////  
  
  public OrionCursor linkedScan(BIOrionObject obj, OrionType linkType, OrionType scanType)
  {
    OrionType objType = obj.getOrionType();

    TableDefinition objDef = TableDefinition.get(db, objType);
    TableDefinition linkDef = TableDefinition.get(db, linkType);
    TableDefinition scanDef = TableDefinition.get(db, scanType);
    
    // Only a single-column key can be bound to the one "?" in the WHERE clause of the generated
    // join.
    Property[] ko = objType.getKey();  // object type must have exactly one key
    
    if (ko.length != 1)
      throw new OrionException("Type " + objType + " must have " +
        "exactly one key property.");
    
    Property objKey = ko[0];
    
    // The query selects the scanned table's columns, joins the link table on the scanned key,
    // joins the object table on the object key, and filters on the object's key value.
    String sql = makeLinkScanSql(objDef, linkDef, scanDef, objType, linkType, scanType, 
      scanDef.getTableName(), linkDef.getTableName(), objDef.getTableName(), objKey.getName());
      
    RdbmsPreparedStatement prep = null;
    try
    {
      PropertyValue[] pv = {
        new PropertyValue(objKey, obj.get(objKey))
      };
      
      prep = session.makeStatement(db, conn, sql);
      
      loadPreparedSelect(objDef, pv, prep);               

      // The cursor yields objects of scanType, because only the scanned table's columns are
      // selected.
      return new DbCursor(
        session, 
        scanType, 
        prep.executeQuery(),
        false,
        false);
    }
    catch(SQLException | RuntimeException e)
    {
      // RdbmsPreparedStatement reports its failures (executeQuery) as runtime exceptions.
      if (prep != null)
      {
        try { prep.getStatement().close(); } catch(Exception ignore) {}
      }
      if (e instanceof RuntimeException) throw (RuntimeException)e;
      throw new OrionException(e);
    }
  }
////////////////////////////////////////////////////////////////    

  private String makeLinkScanSql(
    TableDefinition objDef,
    TableDefinition linkDef,
    TableDefinition scanDef,    
    OrionType objType,
    OrionType linkType,
    OrionType scanType,    
    String scan, 
    String link, 
    String obj,
    String objKey)
  {                                 
    Property[] ka = scanType.getKey(); // scanned type must have exactly one key too
    
    if (ka.length != 1)
      throw new OrionException("Type " + scanType + " must have " +
        "exactly one key property.");    
    
    String scanKey = ka[0].getName();                      
    
    // Each side of the link type must be matched by exactly one reference property; findLinkage
    // throws when there are none or several.
    String linkScan = findLinkage(linkType, scanType).getName();
    String linkObj = findLinkage(linkType, objType).getName();    
    
    // Example with the AB sample: scanning B from an A gives "... INNER JOIN AB ON B.k = AB.b
    // INNER JOIN A ON AB.a = A.k WHERE A.k = ?".
    return makeSqlForType(scanDef).toString() +
      " INNER JOIN " + link + 
      " ON " + scan + '.' + scanKey + " = " + link + '.' + linkScan +
      " INNER JOIN " + obj + " ON " + link + '.' + linkObj + " = " + obj + '.' + objKey +
      " WHERE " + obj + '.' + objKey + " = ?";    
  }
////////////////////////////////////////////////////////////////    

  private Property findLinkage(OrionType linkType, OrionType keyType)
  {    
    Property[] props = linkType.getProperties();
    Property link = null;
    
    for(int i=0; i<props.length; i++)
    {
      if (props[i].getType().is(BRef.TYPE))
      {
        // The target type is taken from the reference property's default value, so that default
        // must name the referenced Orion type.
        BRef ref = (BRef)props[i].getDefaultValue();
        
        BOrionTypeId targetTypeId = ref.getTargetOrionTypeId();
        
        OrionType targetType = db.getType(targetTypeId);        
      
        // is() also matches subtypes, so a reference to a supertype of keyType counts as a link
        // and can cause the "more than one" error.
        if (keyType.is(targetType))
        {
          if (link != null)
            throw new OrionException(
              "More than one link property found on " + linkType + " for " + keyType); 
            
          link = props[i];
        }
      }
    }
    
    if (link == null)
      throw new OrionException(
        "Could not find link property on " + linkType + " for key " + keyType);
    
    return link;
  }
////////////////////////////////////////////////////////////////    
} // LinkedScan
