/*
 * Carries hierarchy level elements between a client and a station over Fox circuits on the
 * "hierarchy" channel. The client side opens a "getLevelElems" circuit and sends the context
 * params and tags as encoded facets. The server side decodes them, asks the hierarchy service for
 * root or child elements, and writes a count header followed by each element as a value document.
 * The client reads exactly that many elements back. Plain request/response messages are rejected.
 */
package com.tridium.hierarchy.fox;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.FoxCircuit;
import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.session.InvalidCommandException;
import com.tridium.fox.sys.BFoxChannel;

import javax.baja.hierarchy.BHierarchyService;
import javax.baja.hierarchy.BLevelElem;
import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BFacets;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BFoxHierarchyChannel
    extends BFoxChannel
{
//region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxHierarchyChannel.class);

//endregion Type

//region Constructor

  public BFoxHierarchyChannel()
  {
    super("hierarchy");
  }

//endregion Constructor

//region Request Server Handling

  @Override
  public FoxResponse process(FoxRequest req)
    throws Throwable
  {
    // Only circuits carry this channel's command, so any plain request is refused.
    throw new InvalidCommandException(req.command);
  }

//endregion Request Server Handling

//region Circuit Server Handling

  @Override
  public void circuitOpened(FoxCircuit circuit) throws Throwable {
    // "getLevelElems" is the only circuit command recognized; anything else throws.
    if ("getLevelElems".equals(circuit.command)){
      getLevelElems(circuit);
    } else {
      throw new InvalidCommandException(circuit.command);
    }
  }

  /**
   * Reads the context params and tags from the circuit, then writes a count header
   * followed by one encoded element per level elem.
   */
  public void getLevelElems(FoxCircuit circuit) throws Exception {
    try {
      FoxMessage msg = circuit.readMessage();

      // Both facets strings come from encodeToString on the client side.
      BFacets contextParams = (BFacets)BFacets.DEFAULT.decodeFromString(msg.getString("contextParams"));
      BFacets tags = (BFacets)BFacets.DEFAULT.decodeFromString(msg.getString("tags"));

      BHierarchyService service = (BHierarchyService)Sys.getService(BHierarchyService.TYPE);

      BLevelElem[] elems;
      String levelDefPath = contextParams.gets("levelDefPath", "");
      // A missing levelDefPath yields "" and selects the roots; getRootLevelElems sends
      // BFacets.NULL for exactly this branch.
      if (levelDefPath.isEmpty()) {
        elems = service.getHierarchyRootElems(getSessionContext());
      } else {
        elems = service.getChildElems(levelDefPath, contextParams, tags, getSessionContext());
      }
      ValueDocEncoder enc = new ValueDocEncoder(circuit.getOutputStream());
      FoxMessage header = new FoxMessage();
      // The count goes out before the elements so the client can size its array; it must equal the
      // number encoded, since the client rejects both too few and too many.
      header.add("count", elems.length);
      circuit.writeMessage(header);
      for (BLevelElem elem : elems) {
        enc.encode(elem);
        enc.flush();
      }
      enc.close();
    }
    finally {
      // Closing in finally ends the circuit for the client even when lookup or encoding fails.
      circuit.close();
    }
  }

//endregion Circuit Server Handling

//region Client Handling

  public BLevelElem[] getRootLevelElems()
    throws Exception
  {
    return getLevelElems(BFacets.NULL, BFacets.NULL);
  }

  public BLevelElem[] getLevelElems(BFacets contextParams, BFacets tags)
    throws Exception
  {
    FoxCircuit circuit = openCircuit("getLevelElems");
    FoxMessage msg = new FoxMessage();
    msg.add("contextParams", contextParams.encodeToString());
    msg.add("tags", tags.encodeToString());

    circuit.writeMessage(msg);
    circuit.flush();
    msg = circuit.readMessage();
    int count = msg.getInt("count", 0);
    ValueDocDecoder dec = new ValueDocDecoder(circuit.getInputStream());
    BLevelElem[] elems = new BLevelElem[count];
    for (int i=0; i<count; ++i) {
      // A next() of -1 means the stream ended before count elements arrived.
      if (dec.next() == -1) {
        throw new IllegalStateException("Not enough elems in the circuit");
      }
      elems[i] = (BLevelElem)dec.decode();
    }
    if (dec.next() != -1) {
      throw new IllegalStateException("The number of elems in the circuit stream exceeds the count");
    }
    return elems;
  }

//endregion Client Handling
}
