// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): the server asks for a client certificate.
package com.teamdev.jxbrowser.chromium;

public class CertificatesDialogParams
{
}
