/*
 * Starts one test server with broadcasts, capacity management, webhooks and auto-scaling turned
 * on, and points both outbound hooks at a shared Receiver. It then checks two timed jobs. The
 * first reads broadcasts from the h7s_broadcasts table and switches them on and off by command.
 * The second is the capacity check, which posts to /webhook and /scale. The setup registers lobby
 * with capacity 1 and puts Steve on it, so lobby is at full load when the check runs.
 */
package me.jaltarel.serverSwitchPro.features;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import me.jaltarel.serverSwitchPro.TestServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 9: broadcasts from the broadcasts table, and the feature scheduler's once-a-minute capacity check. */
class ScheduledJobsTest {
    private static Receiver hooks;
    private static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        // The prefix here matches database.tablename below, which is why the tests read
        // h7s_broadcasts.
        TestServer.dropTables("h7s");
        hooks = new Receiver();
        server = TestServer.start("database.tablename", "h7s", "proxy-check.enabled", false,
                "features.broadcasts.enabled", true, "features.capacity-management.enabled", true,
                "features.webhooks.enabled", true, "features.webhooks.urls", List.of(hooks.url("/webhook")),
                "features.auto-scaling.enabled", true, "features.auto-scaling.webhook-url", hooks.url("/scale"));
        // The scheduler's first check comes a minute after the start: lobby is full by then
        server.run("/ssp capacity register lobby 1", "login Steve 10.0.0.5", "join Steve");
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
        hooks.close();
    }

    @Test
    void broadcastsFromTheTableReachOnlinePlayersAndAreSwitchedByCommand() throws Exception {
        // Only news is active at first, and sale is stored inactive.
        TestServer.sql("INSERT INTO h7s_broadcasts (id, message, interval_minutes, active) VALUES ('news', 'Read the news', 0, 1), ('sale', 'Big sale', 0, 0)");
        // The reload makes the plug-in read rows inserted directly into the table, and the listing
        // counts the inactive row as well.
        assertTrue(server.run("/ssp reload", "/ssp broadcasts").contains("Broadcasts (2):"));
        TestServer.await(() -> server.output().contains("[to Steve] Read the news"));
        assertFalse(server.output().contains("[to Steve] Big sale"));
        server.run("/ssp broadcasts enable sale", "/ssp broadcasts disable news");
        TestServer.await(() -> server.output().contains("[to Steve] Big sale"));
        // This waits until the disable has reached the database before the news messages are
        // counted.
        TestServer.await(() -> "1".equals(TestServer.sql("SELECT COUNT(*) FROM h7s_broadcasts WHERE id = 'news' AND NOT active")));
        // With limit -1 the split keeps trailing empty parts, so the length is the number of
        // occurrences plus one: three messages give 4 parts. Only the before-and-after comparison
        // matters.
        int sent = server.output().split("\\[to Steve\\] Read the news", -1).length;
        // If the count is unchanged after 3.5 seconds, the disabled broadcast is no longer being
        // sent.
        Thread.sleep(3500);
        assertEquals(sent, server.output().split("\\[to Steve\\] Read the news", -1).length);
    }

    @Test
    void capacityCheckWarnsTheWebhooksAndAutoScaling() throws Exception {
        String warning = hooks.await("/webhook");
        // One player on a capacity of 1 gives 100.0 percent.
        assertTrue(warning.contains("\"event\":\"capacity_warning\",\"server\":\"lobby\",\"load_percent\":100.0"), warning);
        // The whole logged entry is compared because Receiver stores the path ahead of the body,
        // and a load of 1.0 is the same ratio as a fraction.
        assertEquals("/scale {\"event\":\"high_load\",\"server\":\"lobby\",\"load\":1.0}", hooks.await("/scale"));
    }
}
