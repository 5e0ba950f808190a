/*
 * Walks the device's component tree from the children of id 0 and reports each component's id,
 * type name and full name to the collector. Each component costs queries to the device address for
 * its type, its full name and, on recursion, its children. Kit points are added through the base
 * class only for type names the collector does not yet have.
 */
package com.tridium.ace.point;

import com.tridium.ace.enums.BAceCompQueryTypeEnum;
import com.tridium.ace.kit.Catalog;
import com.tridium.ace.message.AceComponentQuery;
import com.tridium.ace.message.AceComponentQueryResp;
import com.tridium.ace.message.AceError;
import com.tridium.ace.message.AceMessage;
import com.tridium.ndriver.datatypes.BAddress;

import javax.baja.sys.BajaException;

/**
 * OnlinePointGatherer queries a device for all its data points
 * over the network.
 *
 */
public class OnlinePointGatherer extends BasePointGatherer
{
    public OnlinePointGatherer(ICommStandIn comm, BAddress deviceAddress, Catalog catalog)
    {
        super(catalog);
        this.comm = comm;
        this.deviceAddress = deviceAddress;
    }

    @Override
    public void gatherAllAppComponents(ComponentCollector collector)
            throws Exception
    {
        gatherChildAppComponents(collector, 0);
    }

    private void gatherChildAppComponents(ComponentCollector collector, int parentId)
            throws Exception
    {
        int[] childIds = loadChildIds(parentId);
        for (int childId : childIds)
        {
            String typeName = loadComponentTypeName(childId);
            String fullName = loadAppComponentFullName(childId);
            collector.foundAppComponentId(childId);
            collector.foundAppComponentTypeName(childId, typeName);
            collector.foundAppComponentFullName(childId, fullName);

            if (!collector.hasKitComponent(typeName))
            {
                gatherKitComponentPoints(collector, typeName);
            }

            // Depth-first: a component's whole subtree is reported before its next sibling.
            gatherChildAppComponents(collector, childId);
        }
    }

    private String loadAppComponentFullName(int appComponentId)
            throws Exception
    {
        AceComponentQueryResp queryResp = sendQuery(appComponentId, BAceCompQueryTypeEnum.fullName);
        String fullName = queryResp.getFullName();
        // A leading "app." is removed regardless of case, so "App.Floor1.Ahu" becomes
        // "Floor1.Ahu"; other names are kept as returned.
        if (fullName.regionMatches(true, 0, "app.", 0, 4))
        {
            fullName = fullName.substring(4);
        }
        return fullName;
    }

    private String loadComponentTypeName(int appComponentId)
            throws Exception
    {
        AceComponentQueryResp queryResp = sendQuery(appComponentId, BAceCompQueryTypeEnum.compType);
        return queryResp.getCompType();
    }

    private int[] loadChildIds(int parentId)
            throws Exception
    {
        AceComponentQueryResp queryResp = sendQuery(parentId, BAceCompQueryTypeEnum.children);
        return queryResp.getChildren();
    }

    private AceComponentQueryResp sendQuery(int appComponentId, BAceCompQueryTypeEnum action)
            throws Exception
    {
        AceComponentQuery queryReq = AceComponentQuery.make(appComponentId, action);
        queryReq.setAddress(deviceAddress);
        // An error response becomes a BajaException carrying the device's message, which ends the
        // whole walk. Any other response is cast to the query response type.
        AceMessage resp = (AceMessage)comm.sendRequest(queryReq);
        if (resp.isError())
            throw new BajaException(((AceError)resp).toExceptionMessage());

        return (AceComponentQueryResp)resp;
    }

    private final ICommStandIn comm;
    private final BAddress deviceAddress;
}
