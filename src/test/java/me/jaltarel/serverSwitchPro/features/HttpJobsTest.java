/*
 * Starts one server with the export API and the web dashboard on two free local ports and checks
 * their replies with Receiver.get, which returns the status code and body as one string. The
 * export endpoint must answer 401 to a missing or wrong bearer token and report the active feature
 * count to the right one. The dashboard needs no token and lists each feature with its on or off
 * state.
 */
package me.jaltarel.serverSwitchPro.features;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import me.jaltarel.serverSwitchPro.TestServer;

import org.junit.jupiter.api.Test;

/** Job 10: the export API and the web dashboard over HTTP on this machine. */
class HttpJobsTest {

    @Test
    void exportApiWantsItsTokenAndDashboardListsFeatures() throws Exception {
        int export = Receiver.freePort(), dashboard = Receiver.freePort();
        try (TestServer server = TestServer.start("features.export-api.enabled", true, "features.export-api.port", export,
                "features.export-api.token", "s3cret", "features.web-dashboard.enabled", true, "features.web-dashboard.port", dashboard)) {
            String url = "http://127.0.0.1:" + export + "/api/export";
            assertEquals("401 {\"error\":\"unauthorized\"}", Receiver.get(url, null));
            assertEquals("401 {\"error\":\"unauthorized\"}", Receiver.get(url, "Bearer wrong"));
            assertEquals("200 {\"version\":\"2.1.0\",\"premium\":false,\"activeFeatures\":2}", Receiver.get(url, "Bearer s3cret"));
            String page = Receiver.get("http://127.0.0.1:" + dashboard + "/", null);
            assertTrue(page.startsWith("200 {\"version\":\"2.1.0\",\"premium\":false,\"features\":{"), page);
            assertTrue(page.contains("\"export-api\":true") && page.contains("\"statistics\":false"), page);
        }
    }
}
