/*
 * Translates one persistent Orion type into the DDL commands for its database table. These
 * commands cover the column list, the primary, unique and foreign key constraints, a sequence when
 * the dialect calls for one, and single-column and declared multi-column indexes. The constructor
 * caches the database, dialect, a prototype instance, the persistent properties and the table
 * name, and rejects a type with more than one identity property. Every builder method then reads
 * those fields. createTable emits the table, the optional sequence and then the indexes, while
 * dropTable covers the table and the sequence.
 */
package com.tridium.orion.sql;

import com.tridium.orion.BIOrionObject;
import com.tridium.orion.BOrionDatabase;
import com.tridium.orion.BOrionObject;
import com.tridium.orion.BRef;
import com.tridium.orion.Index;
import com.tridium.orion.OrionException;
import com.tridium.orion.OrionType;
import com.tridium.rdb.jdbc.RdbmsDialect;

import javax.baja.nre.util.Array;
import javax.baja.rdb.ddl.BClustered;
import javax.baja.rdb.ddl.Column;
import javax.baja.rdb.ddl.Constraint;
import javax.baja.rdb.ddl.CreateIndex;
import javax.baja.rdb.ddl.CreateSequence;
import javax.baja.rdb.ddl.CreateTable;
import javax.baja.rdb.ddl.DdlCommand;
import javax.baja.rdb.ddl.DropSequence;
import javax.baja.rdb.ddl.DropTable;
import javax.baja.sys.BInteger;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.util.BTypeSpec;

public class TableBuilder
{
  public TableBuilder(BOrionDatabase db, OrionType type)
  {
    this.db = db;
    this.type = type;
    dialect = (RdbmsDialect) db.getRdbms().getRdbmsContext();
    // The prototype instance supplies each column's default value through instance.get(prop) and
    // declares the extra indexes.
    instance = (BIOrionObject) type.getInstance();
    properties = type.getPersistentProperties();
    tableName = db.getTableName(type);

    // Verify that there is only one identity property declared.
    identity = null;
    // A second identity property throws with that second property's name; with no identity
    // property the field stays null.
    for (int i = 0; i < properties.length; ++i)
    {
      if (BOrionObject.isIdentity(properties[i]))
      {
        if (identity != null)
          throw new OrionException("Only one identity column per table is allowed: " + properties[i].getName());
        identity = properties[i];
      }
    }
  }

////////////////////////////////////////////////////////////////
// Tables
////////////////////////////////////////////////////////////////

  public DdlCommand[] createTable()
  {
    Array<DdlCommand> arr = new Array<>(DdlCommand.class);
    arr.add(new CreateTable(getTableName(), makeColumns(), makeConstraints()));

    // <!-- Bogus to create a sequence here, but what can you do? -->
    if (dialect.getInsertionMode() == 0 && identity != null)
      arr.add(new CreateSequence(dialect.getSequenceName(getTableName())));

    // Indexes come after the CREATE TABLE and any sequence because they refer to the table, which
    // must already exist.
    arr.addAll(makeSingleColumnIndexes());
    arr.addAll(makeExtraIndexes());

    return arr.trim();
  }

  public DdlCommand[] dropTable()
  {
    Array<DdlCommand> arr = new Array<>(DdlCommand.class);
    // The sequence test repeats createTable's insertion-mode and identity check, so a sequence is
    // dropped only under the conditions that created one.
    arr.add(new DropTable(getTableName()));

    // <!-- Bogus to drop a sequence here, but what can you do? -->
    if (dialect.getInsertionMode() == 0 && identity != null)
      arr.add(new DropSequence(dialect.getSequenceName(getTableName())));

    return arr.trim();
  }

////////////////////////////////////////////////////////////////
// Columns
////////////////////////////////////////////////////////////////

  private Column[] makeColumns()
  {
    // cols is parallel to properties, so each property yields exactly one column at the same
    // position.
    Column[] cols = new Column[properties.length];

    for (int i=0; i<properties.length; ++i)
    {
      Property prop = properties[i];

      // The branches are checked in precedence order identity, key, unique, clob, so a property
      // carrying several facets is handled by the first that matches.
      if (BOrionObject.isIdentity(prop))
      {
        // The mask lists the facets an identity property may not carry; for example, an identity
        // property marked INDEXED throws "IDENTITY property should not specify INDEXED".
        checkFacets("IDENTITY", prop, FUNIQUE | FINDEXED | FCLOB | FWIDTH);
        if (!prop.getType().is(BInteger.TYPE))
          throw new OrionException("IDENTITY property must be of type BInteger: " + prop);
        cols[i] = Column.makeIdentity(prop.getName(), BOrionObject.isKey(prop));
      }
      else if (BOrionObject.isKey(prop))
      {
        // WIDTH is not in this mask, so key columns may declare a width.
        checkFacets("KEY", prop, FUNIQUE | FINDEXED | FCLOB);
        cols[i] = Column.makeKey(
          prop.getName(),
          prop.getType(),
          instance.get(prop),
          BOrionObject.getWidth(prop));
      }
      else if (BOrionObject.isUnique(prop))
      {
        // A property that is both UNIQUE and CLOB reaches this branch rather than the CLOB one, so
        // the FCLOB bit makes it throw here.
        checkFacets("UNIQUE", prop, FINDEXED | FCLOB);
        cols[i] = Column.makeUnique(
          prop.getName(),
          prop.getType(),
          instance.get(prop),
          BOrionObject.getWidth(prop));
      }
      else if (BOrionObject.isClob(prop))
      {
        checkFacets("CLOB", prop, FINDEXED | FWIDTH);
        if (!prop.getType().is(BString.TYPE))
          throw new OrionException("CLOB property must be of type BString: " + prop);
        cols[i] = Column.makeClob(prop.getName());
      }
      else
        cols[i] = Column.make(
          prop.getName(),
          prop.getType(),
          instance.get(prop),
          BOrionObject.getWidth(prop));
    }

    return cols;
  }

  /**
   * flags is a bitmask of forbidden facets, and each set bit enables one test. For example,
   * FINDEXED | FWIDTH (0x12) checks only INDEXED and WIDTH. A width of -1 means none was declared.
   */
  private static void checkFacets(String name, Property prop, int flags)
  {
    if ((flags & FINDEXED) != 0)
    {
      if (BOrionObject.isIndexed(prop))
        throw new OrionException(name + " property should not specify INDEXED: " + prop);
    }
    if ((flags & FUNIQUE) != 0)
    {
      if (BOrionObject.isUnique(prop))
        throw new OrionException(name + " property should not specify UNIQUE: " + prop);
    }
    if ((flags & FCLOB) != 0)
    {
      if (BOrionObject.isClob(prop))
        throw new OrionException(name + " property should not specify CLOB: " + prop);
    }
    if ((flags & FWIDTH) != 0)
    {
      if (BOrionObject.getWidth(prop) != -1)
        throw new OrionException(name + " property should not specify WIDTH: " + prop);
    }
  }

////////////////////////////////////////////////////////////////
// Constraints
////////////////////////////////////////////////////////////////

  public Constraint[] makeConstraints()
  {
    Array<Constraint> cons = new Array<>(Constraint.class);
    // The primary key columns follow the order that type.getKey() returns.
    Property[] ids = type.getKey();
    String[] idNames = new String[ids.length];
    for (int i = 0; i < ids.length; i++)
      idNames[i] = ids[i].getName();

    // Primary Key

    BClustered clustered = BClustered.unspecified;
    // The key is marked non-clustered if any key property asks for that; otherwise clustering
    // stays unspecified and is never forced to clustered.
    for (int i=0; i<ids.length; ++i)
    {
      if (BOrionObject.isClustered(ids[i]).equals(BClustered.nonClustered))
      {
        clustered = BClustered.nonClustered;
        break;
      }
    }

    // The primary key name is requested with no property, the "PK" tag and true, whereas the
    // foreign key and unique names below pass a property and false.
    cons.add(Constraint.makePrimaryKey(
      db.getConstraintName(type, (Property) null, "PK", true),
      idNames,
      clustered));

    // Foreign Key and Unique Constraints

    for (int i=0; i<properties.length; ++i)
    {
      Property prop = properties[i];
      // Because of the else-if, a BRef property gets a foreign key and never also a unique
      // constraint here.
      if (prop.getType() == BRef.TYPE)
      {
        cons.add(makeForeignKeyConstraint(prop));
      }
      else if (BOrionObject.isUnique(prop))
      {
        cons.add(Constraint.makeUnique(
          db.getConstraintName(type, prop, "UQ", false),
          new String[] { prop.getName() }, BOrionObject.isClustered(prop)));
      }
    }

    return cons.trim();
  }

  private Constraint makeForeignKeyConstraint(Property property)
  {
    // The property's default value is a BRef whose target type spec identifies the referenced
    // Orion type.
    BRef ref = (BRef) property.getDefaultValue();

    BTypeSpec targetSpec = ref.getTargetTypeSpec();

    OrionType targetType = (OrionType) targetSpec.getResolvedType();
    Property[] targetKey = targetType.getKey();
    // A foreign key names a single referenced column, so a target with a composite or empty key is
    // rejected.
    if (targetKey.length != 1)
      throw new OrionException("Ref targets must have exactly one key column");
    return Constraint.makeForeignKey(
      db.getConstraintName(type, property, "FK", false),
      property.getName(),
      db.getTableName(targetType),
      targetKey[0].getName(),
      BOrionObject.getOnDelete(property));
  }

////////////////////////////////////////////////////////////////
// Indexes
////////////////////////////////////////////////////////////////

  public CreateIndex[] makeSingleColumnIndexes()
  {
    Array<CreateIndex> arr = new Array<>(CreateIndex.class);
    for (int i=0; i<properties.length; ++i)
    {
      Property prop = properties[i];
      // The index's uniqueness and clustering come from the same property's facets.
      if (BOrionObject.isIndexed(prop))
        arr.add(new CreateIndex(
          db.getIndexName(type, prop),
          getTableName(),
          BOrionObject.isUnique(prop),
          BOrionObject.isClustered(prop),
          new CreateIndex.Column[] { new CreateIndex.Column(prop.getName(), BOrionObject.isDescending(prop)) }));
    }
    return arr.trim();
  }

  public CreateIndex[] makeExtraIndexes()
  {
    Array<CreateIndex> arr = new Array<>(CreateIndex.class);
    Index[] indexes = instance.getIndexes();
    for (int i=0; i<indexes.length; ++i)
    {
      // Names are checked one at a time, so the first name longer than the dialect's maximum
      // throws before any later index is built.
      if (indexes[i].getName().length() > dialect.getMaxIndexName())
        throw new OrionException("Index name '" + indexes[i].getName() + "' is too long.");
      arr.add(makeIndex(indexes[i], getTableName()));
    }
    return arr.trim();
  }

  /**
   * Unlike single-column indexes, no clustering option is passed here.
   */
  private static CreateIndex makeIndex(Index index, String tableName)
  {
    return new CreateIndex(
      index.getName(),
      tableName,
      index.isUnique(),
      makeColumns(index));
  }

  private static CreateIndex.Column[] makeColumns(Index index)
  {
    Property[] props = index.getProperties();
    // Index columns keep the order of index.getProperties(), and each carries its own descending
    // flag.
    CreateIndex.Column[] columns = new CreateIndex.Column[props.length];

    for (int i=0; i<props.length; ++i)
      columns[i] = new CreateIndex.Column(
        props[i].getName(),
        BOrionObject.isDescending(props[i]));

    return columns;
  }

////////////////////////////////////////////////////////////////
// Accessors
////////////////////////////////////////////////////////////////

  public String getTableName()
  {
    return tableName;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private BOrionDatabase db;
  /**
   * The Orion type being mapped, used for key lookup and for naming constraints and indexes.
   */
  private OrionType type;
  private RdbmsDialect dialect;
  private BIOrionObject instance;
  private String tableName;
  private Property[] properties;
  /**
   * The single identity property, or null when the type has none; it controls whether a sequence
   * is created or dropped.
   */
  private Property identity;

////////////////////////////////////////////////////////////////
// Class Constants
////////////////////////////////////////////////////////////////

  private static final int FINDEXED = 0x02;
  private static final int FUNIQUE  = 0x04;
  private static final int FCLOB    = 0x08;
  private static final int FWIDTH   = 0x10;
}
