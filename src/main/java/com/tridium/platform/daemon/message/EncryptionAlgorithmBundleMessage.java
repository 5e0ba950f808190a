package com.tridium.platform.daemon.message;

import com.tridium.crypto.core.exchange.KeyExchange;

/**
 * Request encryption algorithm bundles available on a daemon::Server.
 *
 */
public class EncryptionAlgorithmBundleMessage
  extends DaemonMessage
{

    @Override
    public String getMessageString()
    {
        // Sends the list from getPreferredKeyExchangeCiphers256 as the encryptionAlgorithmBundles
        // query value.
        return "sharedKey?encryptionAlgorithmBundles=" + KeyExchange.getPreferredKeyExchangeCiphers256();
    }

}
