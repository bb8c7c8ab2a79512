// Stand-in for the Paper 1.21 API: only the members the plugin, bStats and the stand-in server call.
package org.bukkit.event.block;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

/**
 * This stub extends Event and takes no block, unlike Bukkit, where the event extends
 * BlockDispenseEvent and its constructor takes the dispenser block first.
 */
public class BlockDispenseArmorEvent extends Event implements Cancellable {

    private final ItemStack item;
    private final LivingEntity target;
    private boolean cancelled;

    public BlockDispenseArmorEvent(ItemStack dispensed, LivingEntity target) {
        this.item = dispensed;
        this.target = target;
    }

    public ItemStack getItem() {
        return item;
    }

    public LivingEntity getTargetEntity() {
        return target;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
