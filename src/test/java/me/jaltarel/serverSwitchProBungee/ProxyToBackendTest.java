/*
 * Switches Cross to lobby on the proxy, waits for the stored target, then logs Cross and Direct
 * into the backend, where only Cross is let in.
 */
package me.jaltarel.serverSwitchProBungee;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import me.jaltarel.serverSwitchPro.TestServer;

import org.junit.jupiter.api.Test;

/** Both plug-ins on one database: the proxy records the switch, the backend's proxy check lets the player in. */
class ProxyToBackendTest {

    @Test
    void switchRecordedByTheProxyLetsThePlayerIntoTheBackend() throws Exception {
        // Removes rows left by earlier runs, so neither name starts with a switch already on
        // record.
        TestServer.sql("DELETE FROM server_switches WHERE player_name IN ('Cross', 'Direct')");
        try (BungeeHost proxy = new BungeeHost(BungeeHost.configured());
             TestServer backend = TestServer.start()) {
            proxy.send("connect Cross lobby", "Cross is now on lobby");
            // Polls until the stored target reads lobby, so the backend logs Cross in only after
            // the record is there.
            TestServer.await(() -> "lobby".equals(BungeeProxyTest.targets("Cross")));
            String out = backend.run("login Cross 10.1.0.1", "join Cross", "login Direct 10.1.0.2");
            assertTrue(out.contains("[login] Cross allowed"), out);
            assertTrue(out.contains("[login] Direct kicked (KICK_OTHER)"), out);
            assertNull(BungeeProxyTest.targets("Cross"));
        }
    }
}
