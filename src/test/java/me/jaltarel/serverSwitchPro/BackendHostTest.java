/*
 * Checks the proxy check at login: a player with a row in server_switches is let in, and one
 * without is kicked with the configured kick message behind the prefix.
 */
package me.jaltarel.serverSwitchPro;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The backend plug-in in the stand-in server: the proxy check at login, driven by console lines. */
class BackendHostTest {

    @Test
    void playerSentByTheProxyGetsInAndDirectLoginIsKicked() throws Exception {
        try (TestServer server = TestServer.start("messages.kick", "Join through the proxy, please")) {
            // Both names are cleared first so a row left from another run cannot let HostAlex in.
            TestServer.sql("DELETE FROM server_switches WHERE player_name IN ('HostSteve', 'HostAlex')");
            // Only HostSteve gets a row, and that row is what decides the login.
            TestServer.sql("INSERT INTO server_switches (player_name, target_server) VALUES (?, ?)", "HostSteve", "lobby");
            String out = server.run("login HostSteve 10.0.0.5", "join HostSteve", "login HostAlex 10.0.0.6");
            assertTrue(out.contains("[login] HostSteve allowed"), out);
            assertTrue(out.contains("[login] HostAlex kicked (KICK_OTHER): §8[§bServerSwitch§8] Join through the proxy, please"), out);
        }
    }
}
