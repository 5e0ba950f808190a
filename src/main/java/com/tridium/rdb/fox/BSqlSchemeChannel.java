/*
 * Carries SQL query results over a fox channel. On the client, resolve(OrdTarget) opens a
 * "resolve" circuit, sends the base ord text, checks the reply message, then reads a binary column
 * header and rows from the circuit stream into a BResultSetTable. On the server, circuitOpened
 * passes resolve circuits to resolve(FoxCircuit), which cuts the ord at its SqlQuery part,
 * resolves the database and lets BSqlScheme push rows into a BSqlSchemeResultEncoder. Both sides
 * must agree on the stream layout: column count, column headers, each row's cells, with a boolean
 * between rows that is true after the last one.
 */
package com.tridium.rdb.fox;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.Fox;
import com.tridium.fox.session.FoxCircuit;
import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.session.InvalidCommandException;
import com.tridium.fox.sys.BFoxChannel;
import com.tridium.rdb.BResultSetTable;

import java.io.DataInputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.data.DataTypes;
import javax.baja.io.BIEncodable;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.Array;
import javax.baja.rdb.sql.BSqlScheme;
import javax.baja.rdb.sql.SqlQuery;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.util.BTypeSpec;

/**
 * BSqlSchemeChannel manages the "rdb" fox channel
 */
@NiagaraType
public class BSqlSchemeChannel extends BFoxChannel {

/*-
 class BSqlSchemeChannel
 {
 } 
 -*/
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Type

  @Override
  public Type getType() { return TYPE; }
  /** Instance of {@link BSqlSchemeChannel}. */
  public static final Type TYPE = Sys.loadType(BSqlSchemeChannel.class);
  
  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Constructor that sets the channel used to send
   * Fox messages.
   */
  public BSqlSchemeChannel() { super("rdb"); }

  /**
   * Process a non-openCircuit Fox request.
   */
  @Override
  public FoxResponse process(FoxRequest req)
    throws Throwable
  {
    // All work on this channel goes through opened circuits, so a plain request is always
    // rejected.
    throw new InvalidCommandException(req.command);
  }

  /**
   * Process a Fox circuit upon open.
   */
  @Override
  public void circuitOpened(FoxCircuit circuit)
    throws Exception
  {
    String command = circuit.command;

    if (command == "resolve")
      resolve(circuit);
    else
      throw new InvalidCommandException(command);
  }

  //////////////////////////////////////////////////////////////////////////
  // Client Side
  //////////////////////////////////////////////////////////////////////////

  /**
   * Client side resolve implementation.
   */
  public OrdTarget resolve(OrdTarget base)
    throws Exception
  {
    // The circuit is closed in the finally block whether reading succeeds or throws.
    FoxCircuit circuit = openCircuit("resolve");
    try
    {
      // send request
      FoxMessage req = new FoxMessage();
      req.add("base", base.getOrd().toString());
      circuit.writeMessage(req);
      circuit.flush();

      // read response
      FoxMessage resp = circuit.readMessage();
      // The server sends an exception message instead of the resolved flag when resolving fails
      // before any row was produced.
      if (resp.getString("exception", null) != null)
        throw Fox.exceptionTranslator.messageToException(resp);
      // A missing flag counts as unresolved, as does the explicit false sent when the request had
      // no base ord.
      boolean resolved = resp.getBoolean("resolved", false);
      if (!resolved)
        throw new UnresolvedException("Could not resolve " + base);

      // After the reply message, the rest of the result arrives as raw binary data on the same
      // circuit.
      DataInputStream in = new DataInputStream(circuit.getInputStream());
      Array<BComponent> rows = new Array<BComponent>(BComponent.class);
      boolean done = false;

      // A count of zero means the query produced no rows; no headers, rows or end flag are read
      // then.
      int colCount = in.readInt();
      if (colCount > 0 )
      {
        String[] colNames = new String[colCount];
        int[] typeSymbols = new int[colCount];
        Type[] colTypes = new Type[colCount];

        for (int ci=0; ci<colCount; ++ci)
        {
          colNames[ci] = in.readUTF();
          typeSymbols[ci] = in.readInt();
          // A symbol of zero means the type has no data-type symbol, so its full type spec string
          // follows and is resolved here.
          if (typeSymbols[ci] == 0)
          {
            String dataType = in.readUTF();
            colTypes[ci] = BTypeSpec.make(dataType).getResolvedType();
          }
          else
            colTypes[ci] = DataTypes.getBySymbol((char) typeSymbols[ci]);
        }

        while(!done)
        {
          BComponent row = new BComponent();
          for (int col=0; col<colCount; ++col)
          {
            BIEncodable decodable = (BIEncodable) colTypes[col].getInstance();
            row.add(colNames[col], (BValue) decodable.decode(in), null);
          }
          rows.add(row);
          // The flag read after each row is false when another row follows and true after the last
          // row.
          done = in.readBoolean();
        }
      }
      // With no columns this builds an empty table.
      BResultSetTable<BComponent> result = new BResultSetTable<>((BComponent[])rows.trim());

      return new OrdTarget(base, result);
    }
    finally
    {
      circuit.close();
    }
  }

  //////////////////////////////////////////////////////////////////////////
  // Server Side
  //////////////////////////////////////////////////////////////////////////

  /**
   * Server side resolve.
   */
  public void resolve(FoxCircuit circuit)
    throws Exception
  {
    // read session local ord
    FoxMessage req = circuit.readMessage();
    String ordBaseText = req.getString("base");
    // Without a base ord the client gets an unresolved reply and throws UnresolvedException.
    if (ordBaseText == null) { circuit.writeMessage(unresolved()); circuit.flush(); return; }
    BOrd ord = BOrd.make(ordBaseText).getOrd().relativizeToSession();

    // parse ord and walk forward looking for the SqlQuery
    OrdQuery[] parts = ord.parse();
    // Defaults to 2 when no SqlQuery part is found. For parts [station, slot, sql] the loop finds
    // index 2, so the sub ord of parts 0 and 1 names the database and parts[2] is the query.
    int sqlSchemeIndex = 2;
    for (int p=1; p<parts.length; ++p)
    {
      OrdQuery part = parts[p];
      if (part instanceof SqlQuery)
      {
        sqlSchemeIndex = p;
        break;
      }
    }

    // resolve database
    BOrd dbOrd = ord.getSubOrd(0, sqlSchemeIndex);
    BUser user = circuit.session().getUser();
    // With no session user the database ord is resolved without user checks.
    OrdTarget db = (user == null) ? dbOrd.resolve() : dbOrd.resolve(user);

    BSqlSchemeResultEncoder encoder = new  BSqlSchemeResultEncoder();
    try {
      encoder.init(circuit);
      BSqlScheme.INSTANCE.resolve(encoder, db, parts[sqlSchemeIndex]);
    }
    catch (Exception x)
    {
      LOG.log(Level.SEVERE, x.getLocalizedMessage(), x);
      // Once the first row has gone out, the client is already reading binary rows, so an
      // exception message can only be sent before that.
      if (!encoder.isResolved())
        circuit.writeMessage(Fox.exceptionTranslator.exceptionToMessage(x));
      circuit.flush();
    }
    finally
    {
      // Always ends the stream with the end flag, and writes an empty result when no row was sent.
      encoder.destroy();
    }
  }

  /**
   * Unsuccessful resolve.
   */
  private static FoxMessage unresolved() { return unresolved(null); }

  /**
   * Unsuccessful resolved.
   */
  private static FoxMessage unresolved(String msg) {
    // The optional msg field gives the client a reason.
    FoxMessage m = new FoxMessage();
    m.add("resolved", false);
    if (msg != null) m.add("msg", msg);
    return m;
  }

  //////////////////////////////////////////////////////////////////////////
  // Attributes
  //////////////////////////////////////////////////////////////////////////

  public static final Logger LOG = Logger.getLogger("rdb");
  public static final String CHANNEL_NAME = "sql";

}
