/*
 * Checks that `setCipherSuites` keeps the accepted suites in their given order and drops the two
 * null-cipher suites, including the mixed-case "Null" spelling.
 */
package com.amazon.whisperlink.transport;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WPSSLTransportParametersTest {
    @Test
    public void setCipherSuitesDropsRejectedSuites() {
        WPSSLTransportParameters parameters = new WPSSLTransportParameters();
        parameters.setCipherSuites(new String[]{"TLS_AES_128_GCM_SHA256", "TLS_RSA_WITH_NULL_SHA256",
                "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", "SSL_RSA_WITH_Null_MD5"});
        // Exactly two of the four remain, so any other suite left in or a changed order fails.
        assertArrayEquals(new String[]{"TLS_AES_128_GCM_SHA256", "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384"},
                parameters.cipherSuites);
    }
}
