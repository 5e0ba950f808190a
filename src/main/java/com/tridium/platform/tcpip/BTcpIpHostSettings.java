package com.tridium.platform.tcpip;

import com.tridium.platform.BPlatformService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BVector;
import javax.baja.sys.Property;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Host-wide TCP/IP settings, including the per-adapter settings.
 */
@NiagaraType
@NiagaraProperties({
        // hostName, adapters and the host-wide DNS and gateway fields are declared here. The
        // adapter settings read usesAdapterLevelSettings from this object through their parent
        // chain, so renaming it breaks that lookup. hostFileContents carries the multi-line facet
        // for editing.
        @NiagaraProperty(
                name = "hostName",
                type = "String",
                defaultValue = "",
                flags = 3
        ),
        @NiagaraProperty(
                name = "adapters",
                type = "BVector",
                defaultValue = "new BVector()",
                flags = 3
        ),
        @NiagaraProperty(
                name = "niagaraUsesIpv6",
                type = "boolean",
                defaultValue = "false",
                flags = 3
        ),
        @NiagaraProperty(
                name = "hostFileContents",
                type = "String",
                defaultValue = "",
                flags = 3,
                facets = @Facet("BFacets.make(BFacets.MULTI_LINE, BBoolean.TRUE)")),
        @NiagaraProperty(
                name = "usesAdapterLevelSettings",
                type = "boolean",
                defaultValue = "true",
                flags = 3
        ),
        @NiagaraProperty(
                name = "isIPv6Readonly",
                type = "boolean",
                defaultValue = "true",
                flags = 3
        ),
        @NiagaraProperty(
                name = "isReadonly",
                type = "boolean",
                defaultValue = "false",
                flags = 3
        ),
        @NiagaraProperty(
                name = "defaultGateway",
                type = "String",
                defaultValue = "",
                flags = 3
        ),
        @NiagaraProperty(
                name = "dnsHosts",
                type = "BVector",
                defaultValue = "new BVector()",
                flags = 3
        ),
        @NiagaraProperty(
                name = "maxDnsHosts",
                type = "int",
                defaultValue = "2",
                flags = 6
        ),
        @NiagaraProperty(
                name = "domain",
                type = "String",
                defaultValue = "",
                flags = 3
        ),
        @NiagaraProperty(
                name = "ipv6DefaultGateway",
                type = "String",
                defaultValue = "",
                flags = 3
        ),
        @NiagaraProperty(
                name = "ipv6DefaultDevice",
                type = "String",
                defaultValue = "",
                flags = 3
        ),
        @NiagaraProperty(
                name = "ipv6DnsHosts",
                type = "BVector",
                defaultValue = "new BVector()",
                flags = 3
        )

})
public class BTcpIpHostSettings
        extends BComponent
{
    //region Properties
    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE -------------- +*/
// @formatter:off

    /**
     * Slot for the {@code hostName} property.
     *
     */
    public static final Property hostName = newProperty(3,"",null);

    /**
     * Get the {@code hostName} property.
     *
     */
    public String getHostName() { return getString(hostName); }

    /**
     * Set the {@code hostName} property.
     *
     */
    public void setHostName(String v) { setString(hostName, v, null); }

    /**
     * Slot for the {@code adapters}.
     *
     */
    public static final Property adapters = newProperty(3,new BVector(),null);

    /**
     * Get the {@code adapters}.
     *
     */
    public BVector getAdapters() { return (BVector)get(adapters); }

    /**
     * Set the {@code adapters}.
     *
     */
    public void setAdapters(BVector v) { set(adapters, v, null); }

    /**
     * Slot for the {@code niagaraUsesIpv6} property.
     *
     */
    public static final Property niagaraUsesIpv6 = newProperty(3,false,null);

    /**
     * Get the {@code niagaraUsesIpv6} property.
     *
     */
    public boolean getNiagaraUsesIpv6() { return getBoolean(niagaraUsesIpv6); }

    /**
     * Set the {@code niagaraUsesIpv6} property.
     *
     */
    public void setNiagaraUsesIpv6(boolean v) { setBoolean(niagaraUsesIpv6, v, null); }

    /**
     * Slot for the {@code hostFileContents} property.
     *
     */
    public static final Property hostFileContents = newProperty(3, "",
            BFacets.make("multiLine", BBoolean.TRUE));

    /**
     * Get the {@code hostFileContents} property.
     *
     */
    public String getHostFileContents() { return getString(hostFileContents); }

    /**
     * Set the {@code hostFileContents} property.
     *
     */
    public void setHostFileContents(String v) { setString(hostFileContents, v, null); }

    /**
     * Slot for the {@code usesAdapterLevelSettings} property.
     *
     */
    public static final Property usesAdapterLevelSettings = newProperty(3,true,null);

    /**
     * Get the {@code usesAdapterLevelSettings} property.
     *
     */
    public boolean getUsesAdapterLevelSettings() { return getBoolean(usesAdapterLevelSettings); }

    /**
     * Set the {@code usesAdapterLevelSettings} property.
     *
     */
    public void setUsesAdapterLevelSettings(boolean v) { setBoolean(usesAdapterLevelSettings, v, null); }

    /**
     * Slot for the {@code isIPv6Readonly} property.
     *
     */
    public static final Property isIPv6Readonly = newProperty(3,true,null);

    /**
     * Get the {@code isIPv6Readonly} property.
     *
     */
    public boolean getIsIPv6Readonly() { return getBoolean(isIPv6Readonly); }

    /**
     * Set the {@code isIPv6Readonly} property.
     *
     */
    public void setIsIPv6Readonly(boolean v) { setBoolean(isIPv6Readonly, v, null); }

    /**
     * Slot for the {@code isReadonly} property.
     *
     */
    public static final Property isReadonly = newProperty(3,false,null);

    /**
     * Get the {@code isReadonly} property.
     *
     */
    public boolean getIsReadonly() { return getBoolean(isReadonly); }

    /**
     * Set the {@code isReadonly} property.
     *
     */
    public void setIsReadonly(boolean v) { setBoolean(isReadonly, v, null); }

    /**
     * Slot for the {@code defaultGateway} property.
     *
     */
    public static final Property defaultGateway = newProperty(3,"",null);

    /**
     * Get the {@code defaultGateway} property.
     *
     */
    public String getDefaultGateway() { return getString(defaultGateway); }

    /**
     * Set the {@code defaultGateway} property.
     *
     */
    public void setDefaultGateway(String v) { setString(defaultGateway, v, null); }

    /**
     * Slot for the {@code dnsHosts} property.
     *
     */
    public static final Property dnsHosts = newProperty(3,new BVector(),null);

    /**
     * Get the {@code dnsHosts} property.
     *
     */
    public BVector getDnsHosts() { return (BVector)get(dnsHosts); }

    /**
     * Set the {@code dnsHosts} property.
     *
     */
    public void setDnsHosts(BVector v) { set(dnsHosts, v, null); }

    /**
     * Slot for the {@code maxDnsHosts} property.
     *
     */
    public static final Property maxDnsHosts = newProperty(6,2,null);

    /**
     * Get the {@code maxDnsHosts} property.
     *
     */
    public int getMaxDnsHosts() { return getInt(maxDnsHosts); }

    /**
     * Set the {@code maxDnsHosts} property.
     *
     */
    public void setMaxDnsHosts(int v) { setInt(maxDnsHosts, v, null); }

    /**
     * Slot for the {@code domain} property.
     *
     */
    public static final Property domain = newProperty(3,"",null);

    /**
     * Get the {@code domain} property.
     *
     */
    public String getDomain() { return getString(domain); }

    /**
     * Set the {@code domain} property.
     *
     */
    public void setDomain(String v) { setString(domain, v, null); }

    /**
     * Slot for the {@code ipv6DefaultGateway} property.
     *
     */
    public static final Property ipv6DefaultGateway = newProperty(3,"",null);

    /**
     * Get the {@code ipv6DefaultGateway} property.
     *
     */
    public String getIpv6DefaultGateway() { return getString(ipv6DefaultGateway); }

    /**
     * Set the {@code ipv6DefaultGateway} property.
     *
     */
    public void setIpv6DefaultGateway(String v) { setString(ipv6DefaultGateway, v, null); }

    /**
     * Slot for the {@code ipv6DefaultDevice} property.
     *
     */
    public static final Property ipv6DefaultDevice = newProperty(3,"",null);

    /**
     * Get the {@code ipv6DefaultDevice} property.
     *
     */
    public String getIpv6DefaultDevice() { return getString(ipv6DefaultDevice); }

    /**
     * Set the {@code ipv6DefaultDevice} property.
     *
     */
    public void setIpv6DefaultDevice(String v) { setString(ipv6DefaultDevice, v, null); }

    /**
     * Slot for the {@code ipv6DnsHosts} property.
     *
     */
    public static final Property ipv6DnsHosts = newProperty(3,new BVector(),null);

    /**
     * Get the {@code ipv6DnsHosts} property.
     *
     */
    public BVector getIpv6DnsHosts() { return (BVector)get(ipv6DnsHosts); }

    /**
     * Set the {@code ipv6DnsHosts} property.
     *
     */
    public void setIpv6DnsHosts(BVector v) { set(ipv6DnsHosts, v, null); }

// @formatter:on
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
    //endregion Properties

    //region Type
    @Override
    public Type getType() { return TYPE; }
    // The type is loaded once for the class, and getType returns this constant.
    public static final Type TYPE = Sys.loadType(BTcpIpHostSettings.class);
    //endregion Type

    //region Lifecycle
    @Override
    public void started()
            throws Exception
    {
        // The value is read from the niagara.ipv6Enabled system property each time the component
        // starts, and it overwrites any stored value. Boolean.getBoolean returns false when the
        // property is absent or is anything other than "true", ignoring case. For example, "TRUE"
        // gives true and "yes" gives false. The read runs inside doPrivileged so that it is
        // checked against this code's own permissions rather than those of its callers.
        setNiagaraUsesIpv6(
                AccessController.doPrivileged(
                        (PrivilegedAction<Boolean>) () -> Boolean.getBoolean("niagara.ipv6Enabled")));
    }

    //endregion Lifecycle

    //region Methods
    public void loadHostFileContents(InputStream in)
            throws IOException
    {
        // The buffer collects the entire stream before anything is set, so the property changes
        // once rather than per chunk.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // An 8192-byte chunk bounds each read. The total size is not bounded, because the whole
        // stream accumulates in memory.
        byte[] buf = new byte[8192];

        int nRead;
        // The loop stops when read returns -1 at end of stream. It also stops on a 0 return, which
        // the InputStream contract allows only for a zero-length request. Since buf.length is
        // 8192, that cannot happen here.
        try
        {
            while ((nRead = in.read(buf, 0, buf.length)) > 0)
            {
                // Only the nRead bytes actually filled are copied. For example, a 10000-byte
                // stream is written as 8192 bytes and then 1808 bytes.
                bytes.write(buf, 0, nRead);
            }
        }
        finally
        {
            // The stream is closed whether or not the read succeeds. An IOException from read
            // still propagates to the caller.
            in.close();
        }

        // ByteArrayOutputStream.toString() decodes with the platform default charset, so the
        // stored text depends on the JVM's default encoding. The whole previous contents are
        // replaced, and an empty stream stores "".
        this.setHostFileContents(bytes.toString());
    }


    @Override
    public void subscribed()
    {
        BComplex parent = this.getParent();
        // Subscription is forwarded only when the direct parent is a BPlatformService. Under any
        // other parent, or with no parent, this is a no-op. The instanceof test already rejects
        // null, so the explicit null check changes nothing.
        if ((parent != null) && (parent instanceof BPlatformService))
        {
            // Keeps the platform service subscribed while these settings are. Adapter settings
            // subscribe this object, so the subscription travels from adapter to host to service.
            this.subscriber.subscribe((BPlatformService) parent);
        }
    }

    @Override
    public void unsubscribed()
    {
        BComplex parent = this.getParent();
        // The same parent test as in subscribed(). The object is unsubscribed only if it would
        // have been subscribed, provided the parent did not change in between.
        if ((parent != null) && (parent instanceof BPlatformService))
        {
            // This releases the subscription made in subscribed() and relies on using the same
            // subscriber instance.
            this.subscriber.unsubscribe((BPlatformService) parent);
        }
    }

    // Empty subscriber, used only to keep the parent platform service subscribed.
    private Subscriber subscriber = new Subscriber()
    {
        // Events are intentionally discarded. The only purpose is to hold the parent's
        // subscription.
        public void event(BComponentEvent event) {}
    };
    //endregion Methods
}
