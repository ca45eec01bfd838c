/*
 * Keeps parties in memory, keyed by the lowercased leader name, plus a map from each lowercased
 * member name to its leader. createParty and invite build a party, and getPartyMembers and
 * getLeader resolve any player through the leader map. disable clears both maps.
 */
package me.jaltarel.serverSwitchPro.features.v21;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import me.jaltarel.serverSwitchPro.Main;
import me.jaltarel.serverSwitchPro.features.FeatureModule;

public class PartySyncModule implements FeatureModule {
    private final Main plugin;
    private final Map<String, String> partyLeaders = new HashMap<>();
    private final Map<String, Set<String>> parties = new HashMap<>();

    public PartySyncModule(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public void initialize() {
        plugin.getLogger().info("Party Sync initialized");
    }

    @Override
    public void disable() {
        partyLeaders.clear();
        parties.clear();
    }

    @Override
    public String getName() { return "Party Sync"; }

    public void createParty(final String leader) {
        // Replaces any earlier party of this leader with one that holds only the leader.
        parties.put(leader.toLowerCase(), new LinkedHashSet<>(Collections.singleton(leader)));
        partyLeaders.put(leader.toLowerCase(), leader);
    }

    public void invite(final String leader, final String member) {
        final Set<String> party = parties.computeIfAbsent(leader.toLowerCase(), k -> new LinkedHashSet<>());
        party.add(member);
        partyLeaders.put(member.toLowerCase(), leader);
    }

    public Set<String> getPartyMembers(final String player) {
        final String leader = partyLeaders.getOrDefault(player.toLowerCase(), player);
        // For example, after createParty("Alex") and invite("Alex", "Bo"), getPartyMembers("bo")
        // finds leader Alex and returns {Alex, Bo}; a player with no entry gets a set holding only
        // themself.
        return new LinkedHashSet<>(parties.getOrDefault(leader.toLowerCase(), Collections.singleton(player)));
    }

    public String getLeader(final String player) {
        return partyLeaders.getOrDefault(player.toLowerCase(), player);
    }
}
