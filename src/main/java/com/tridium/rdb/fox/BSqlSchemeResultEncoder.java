/*
 * Writes SQL rows pushed by BSqlScheme into a fox circuit in the layout BSqlSchemeChannel's client
 * reads. The first row triggers the resolved reply and the column header; destroy must be called
 * last to write the end flag, or an empty result if no row came.
 */
package com.tridium.rdb.fox;

import com.tridium.collection.GenericColumnList;
import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.FoxCircuit;

import java.io.DataOutputStream;

import javax.baja.collection.Column;
import javax.baja.io.BIEncodable;
import javax.baja.rdb.sql.SqlSchemeConsumer;
import javax.baja.sys.BComponent;

public class BSqlSchemeResultEncoder implements SqlSchemeConsumer {
    private FoxCircuit circuit;
    /**
     * Stays true until the first row is written; isResolved and destroy use it to tell whether
     * headers were sent.
     */
    private boolean firstRow = true;
    private Column[] columns;
    private DataOutputStream out;

    BSqlSchemeResultEncoder() { }

    void init(FoxCircuit circuit)
    {
        out = new DataOutputStream(circuit.getOutputStream());
        this.circuit = circuit;
    }

    public boolean isResolved() { return !firstRow; }

    @Override
    public void acceptRow(BComponent row)
            throws Exception {
        // Only before the first row are the reply and headers written; every later row is preceded
        // by false, telling the client another row follows.
        if (firstRow)
        {
            FoxMessage resp = new FoxMessage();
            resp.add("resolved", true);
            circuit.writeMessage(resp);
            circuit.flush();
            // The columns come only from the first row, and later rows are read by these same
            // column names.
            columns =  (Column[]) new GenericColumnList(new BComponent[] {row}).list();
            firstRow = false;
            int colCount = columns.length;
            out.writeInt(colCount);
            for (Column column : columns)
            {
                out.writeUTF(column.getName());
                char dataTypeSymbol = column.getType().getDataTypeSymbol();
                out.writeInt((int)dataTypeSymbol);
                // A zero symbol means the type has no short symbol, so its type spec string is
                // sent for the client to resolve.
                if (dataTypeSymbol == 0x0000)
                {
                    String dataType = column.getType().toString();
                    out.writeUTF(dataType);
                }
            }
        }
        else
            out.writeBoolean(false);
        for (Column column : columns)
        {
            BIEncodable cell = (BIEncodable) row.get(column.getName());
            cell.encode(out);
        }
    }

    void destroy()
            throws Exception {

        // When no row came, the reply and a column count of zero are written so the client sees an
        // empty result.
        if (firstRow)  // no rows returned, but let the result know that we are resolved
        {
            FoxMessage resp = new FoxMessage();
            resp.add("resolved", true);
            circuit.writeMessage(resp);
            circuit.flush();
            out.writeInt(0);
        }
        if (out  != null)
        {
            // True marks the end of the rows, ending the client's read loop.
            out.writeBoolean(true);
            out.flush();
            out.close();
        }
    }
}
