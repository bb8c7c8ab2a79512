package com.ixrolio.letmedespawn;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Mob;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityRemoveEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

import standin.StandInServer;

/**
 * The stand-in server with the plugin loaded from the build's classes, as a server loads it from its jar. What
 * the game would do is done here, in the game's order.
 */
final class TestServer {

    final StandInServer server;
    final World world;
    final LetMeDespawnPlugin plugin;
    final List<String> log = new ArrayList<>();
    final Path config;

    /**
     * configYaml is written as config.yml before the plugin is enabled; null starts from a fresh data folder.
     */
    TestServer(Path directory, String configYaml) throws Exception {
        server = new StandInServer(directory.toFile());
        world = server.createWorld();
        config = directory.resolve("plugins/LetMeDespawn/config.yml");
        if (configYaml != null) {
            Files.createDirectories(config.getParent());
            Files.writeString(config, configYaml);
        }
        Logger.getLogger("LetMeDespawn").addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                log.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        plugin = (LetMeDespawnPlugin) server.load(getClass().getClassLoader());
    }

    void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tick();
        }
    }

    /**
     * What the plugin answers an admin who types the line.
     */
    List<String> command(String line) {
        List<String> messages = new ArrayList<>();
        server.dispatchCommand(new Admin(messages), line);
        return messages;
    }

    /**
     * /letmedespawn info without colour codes.
     */
    String info() {
        return String.join("\n", command("letmedespawn info")).replaceAll("\u00A7.", "");
    }

    String config() throws IOException {
        return Files.readString(config);
    }

    Location at(double x, double z) {
        return new Location(world, x, 64, z);
    }

    Mob spawn(EntityType type, double x, double z) {
        return (Mob) world.spawnEntity(at(x, z), type);
    }

    /**
     * A spawner's mob: kept persistent by the server, then announced.
     */
    Mob fromSpawner(EntityType type, double x, double z) {
        Mob mob = spawn(type, x, z);
        mob.setRemoveWhenFarAway(false);
        server.callEvent(new CreatureSpawnEvent(mob, CreatureSpawnEvent.SpawnReason.SPAWNER));
        return mob;
    }

    /**
     * The pickup as the game does it: the event, then the item in its slot and the mob persistent.
     */
    void pickUp(Mob mob, EquipmentSlot slot, ItemStack stack) {
        Item item = world.dropItem(mob.getLocation(), stack);
        server.callEvent(new EntityPickupItemEvent(mob, item));
        item.remove();
        mob.getEquipment().setItem(slot, stack);
        mob.setRemoveWhenFarAway(false);
    }

    /**
     * An enderman that picks up a grass block x blocks east of the origin.
     */
    Enderman carrying(World in, double x) {
        Enderman enderman = (Enderman) in.spawnEntity(new Location(in, x, 64, 0), EntityType.ENDERMAN);
        server.callEvent(new EntityChangeBlockEvent(enderman));
        enderman.setCarriedBlock(Material.GRASS_BLOCK.createBlockData());
        return enderman;
    }

    List<Material> dropped() {
        return world.getEntitiesByClass(Item.class).stream().map(item -> item.getItemStack().getType()).toList();
    }

    void despawn(Entity entity) {
        server.callEvent(new EntityRemoveEvent(entity, EntityRemoveEvent.Cause.DESPAWN));
        entity.remove();
    }

    record Admin(List<String> messages) implements CommandSender {

        @Override
        public void sendMessage(String message) {
            messages.add(message);
        }

        @Override
        public String getName() {
            return "admin";
        }
    }
}
