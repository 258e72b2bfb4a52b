// Stand-in for the open-API token-info endpoint that Qh360RefreshToken and SdkLogin ask, over TLS
// on 127.0.0.1:443 (stubs/hosts maps its host name there) with the certificate in
// stubs/resources/openapi.p12. A token that the game-server stand-in issued is live; any other
// answers with error_code.
package com.qh360.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class OpenApiServer {

    private static OpenApiServer sRunning;

    private final GameServer gameServer;

    private OpenApiServer(GameServer gameServer) throws Exception {
        this.gameServer = gameServer;
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = OpenApiServer.class.getResourceAsStream("/openapi.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(keyStore, password);
        // Under Robolectric only Conscrypt's TLS works for a server in the same JVM.
        SSLContext tls = SSLContext.getInstance("TLS", "Conscrypt");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/oauth2/get_token_info.json", this::tokenInfo);
        server.start();
    }

    public static synchronized void start(GameServer gameServer) throws Exception {
        if (sRunning == null) {
            sRunning = new OpenApiServer(gameServer);
        }
    }

    private void tokenInfo(HttpExchange exchange) throws IOException {
        String token = GameServer.query(exchange).get("access_token");
        GameServer.respond(exchange, gameServer.isLiveToken(token)
                ? "{\"access_token\":\"" + token + "\",\"expires_in\":3600}"
                : "{\"error_code\":\"4010201\",\"error\":\"invalid access token\"}");
    }
}
