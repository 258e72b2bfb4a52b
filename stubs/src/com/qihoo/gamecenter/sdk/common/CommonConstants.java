// Stand-in for the game-centre SDK (no registry serves it): the certificate that HttpUtils trusts
// for the open-API host is that of the stand-in open-API server (stubs/resources/openapi.p12).
package com.qihoo.gamecenter.sdk.common;

import java.io.InputStream;
import java.security.KeyStore;

public class CommonConstants {

    public static final byte[] QH_HTTPS_CER_BYTES = openApiCertificate();

    private static byte[] openApiCertificate() {
        try (InputStream in = CommonConstants.class.getResourceAsStream("/openapi.p12")) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, "changeit".toCharArray());
            return keyStore.getCertificate("openapi").getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException("openapi.p12 is not readable", e);
        }
    }
}
