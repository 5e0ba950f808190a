/*
 * Reads an app file named by an ord and decodes it with a JSON app reader. It then walks the
 * component tree depth first, reporting each component's id, kit-qualified type name and dotted
 * full name to the collector. Resolving the ord and opening the stream run inside a privileged
 * action.
 */
package com.tridium.ace.point;

import com.tridium.ace.app.AceAppReader;
import com.tridium.ace.app.App;
import com.tridium.ace.app.Component;
import com.tridium.ace.json.JAppReader;
import com.tridium.ace.kit.Catalog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;

public class OfflinePointGatherer
    extends BasePointGatherer
{
    public OfflinePointGatherer(BOrd appOrd, Catalog catalog)
    {
        super(catalog);
        this.appOrd = appOrd;
    }

    @Override
    public void gatherAllAppComponents(ComponentCollector collector)
            throws Exception
    {
        InputStream appFileStream;
        try
        {
            appFileStream = AccessController.doPrivileged((PrivilegedExceptionAction<InputStream>) () ->
            {
                BIFile appFile = (BIFile)appOrd.resolve().get();
                return appFile.getInputStream();
            });
        }
        catch (PrivilegedActionException e)
        {
            // If resolving or opening fails, the exception is dropped and nothing is gathered.
            appFileStream = null;
        }

        if (appFileStream != null)
        {
            // The whole file is buffered in memory because it is decoded twice: first for its
            // catalog, then for the app using that catalog.
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try
            {
                byte[] buf = new byte[1024];
                int len;
                while ((len = appFileStream.read(buf)) > -1)
                {
                    output.write(buf, 0, len);
                }
            }
            finally
            {
                appFileStream.close();
            }
            output.flush();

            AceAppReader appReader = new JAppReader();
            // This catalog comes from the file itself, not from the one passed to the constructor.
            Catalog catalog = appReader.decodeCatalog(new ByteArrayInputStream(output.toByteArray()));

            App aceApp = appReader.decode(new ByteArrayInputStream(output.toByteArray()), catalog);

            Component root = aceApp.getRootComponent();
            if (root != null)
            {
                gatherChildAppComponents(collector, root, null);
            }
        }
    }

    private void gatherChildAppComponents(ComponentCollector collector, Component parent, String parentFullName)
    {
        for (Component child : parent.getChildren())
        {
            int childId = child.getId();
            String typeName = child.getKitName() + "::" + child.getTypeName();
            // The root's own name is never included, so the root's children get bare names; a
            // child "b" under full name "a" becomes "a.b".
            String fullName = (parentFullName == null ? "" : parentFullName+".") + child.getName();
            collector.foundAppComponentId(childId);
            collector.foundAppComponentTypeName(childId, typeName);
            collector.foundAppComponentFullName(childId, fullName);

            // Kit points are gathered only for type names the collector does not already hold.
            if (!collector.hasKitComponent(typeName))
            {
                gatherKitComponentPoints(collector, typeName);
            }

            // Recursion passes this child's full name down as the prefix for its own children.
            gatherChildAppComponents(collector, child, fullName);
        }
    }

    private final BOrd appOrd;
}
