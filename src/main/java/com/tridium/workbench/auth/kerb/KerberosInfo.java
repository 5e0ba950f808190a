package com.tridium.workbench.auth.kerb;

import javax.baja.security.kerberos.BKerberosCredentials;

/**
 * Simple class holding the Kerberos credentials, realm and station name.
 */
public class KerberosInfo
{
    public KerberosInfo()
    {
        super();
    }

    /**
     * @return the kCreds
     */
    public BKerberosCredentials getCreds()
    {
        return kCreds;
    }

    /**
     * @param kCreds the kCreds to set
     */
    public void setCreds(BKerberosCredentials kCreds)
    {
        this.kCreds = kCreds;
    }

    /**
     * @return the kRealm
     */
    public String getRealm()
    {
        return kRealm;
    }

    /**
     * @param kRealm the kRealm to set
     */
    public void setRealm(String kRealm)
    {
        this.kRealm = kRealm;
    }

    /**
     * @return the stationName
     */
    public String getStationName()
    {
        return stationName;
    }

    /**
     * @param stationName the stationName to set
     */
    public void setStationName(String stationName)
    {
        this.stationName = stationName;
    }

    /**
     * All fields start null; the pane's constructor rejects an instance whose credentials are
     * still null.
     */
    private BKerberosCredentials kCreds = null;
    private String kRealm = null;
    private String stationName = null;
}
