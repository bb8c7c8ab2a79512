/*
 * Snapshot of the plugin settings, holding the cleaned id strings and their parsed keys, and
 * answering whether an entity type or item material is on one of the configured lists.
 */
package com.ixrolio.letmedespawn.config;

import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.EntityType;

public record Settings(
        List<String> mobNames,
        List<String> persistenceEnablers,
        Set<NamespacedKey> mobIds,
        Set<NamespacedKey> persistenceEnablerIds,
        boolean standardSpawnerDespawn,
        boolean trialSpawnerDespawn,
        int checkIntervalTicks,
        double endermanSoftRangeSq,
        double endermanHardRangeSq,
        double endermanSoftDespawnChance,
        boolean metrics) {

    /**
     * Returns false for an empty list or the UNKNOWN type without asking for a key. A key lookup
     * that throws either caught exception also reads as not listed.
     */
    public boolean isListedMob(EntityType type) {
        if (mobIds.isEmpty() || type == EntityType.UNKNOWN) {
            return false;
        }
        try {
            return mobIds.contains(type.getKey());
        } catch (IllegalArgumentException | IllegalStateException e) {
            return false;
        }
    }

    public boolean isPersistenceEnabler(Material material) {
        if (persistenceEnablerIds.isEmpty()) {
            return false;
        }
        try {
            return persistenceEnablerIds.contains(material.getKey());
        } catch (IllegalArgumentException | IllegalStateException e) {
            return false;
        }
    }
}
