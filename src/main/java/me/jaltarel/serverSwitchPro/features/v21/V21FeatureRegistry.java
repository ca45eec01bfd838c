/*
 * Holds the fixed, ordered set of feature slugs that V21FeatureBootstrap registers, as a read-only
 * constant.
 */
package me.jaltarel.serverSwitchPro.features.v21;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class V21FeatureRegistry {
    /**
     * LinkedHashSet keeps the listed order when iterating, and the unmodifiable wrapper makes add
     * or remove throw UnsupportedOperationException. A duplicate slug would collapse into one
     * entry, so the set holds 33 names only while every slug is distinct.
     */
    public static final Set<String> V21_FEATURES = Collections.unmodifiableSet(new LinkedHashSet<String>(Arrays.asList(
            "maintenance-mode",
            "player-affinity",
            "geographic-routing",
            "fallback-chain",
            "scheduled-server-opens",
            "vpn-detection",
            "session-fingerprint",
            "switch-lock",
            "staff-alerts",
            "ip-reputation",
            "switch-gui",
            "party-sync",
            "reconnect-memory",
            "switch-effects",
            "queue-display",
            "web-dashboard",
            "discord-integration",
            "health-checks",
            "auto-scaling",
            "config-profiles",
            "luckperms-sync",
            "placeholderapi-hook",
            "redis-pubsub",
            "economy-hook",
            "heatmap",
            "churn-detection",
            "popularity-ranking",
            "export-api",
            "ab-routing",
            "redis-tickets",
            "cluster-mode",
            "remote-feature-flags",
            "audit-replay")));

    private V21FeatureRegistry() {
    }
}
