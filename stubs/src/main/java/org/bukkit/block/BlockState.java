// Stand-in for Bukkit's BlockState: a snapshot of a block.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.material.MaterialData;

/**
 * Type and data are read live from the block here, and update() changes nothing, unlike Bukkit's
 * snapshot.
 */
public class BlockState {
    protected final Block block;

    BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    public Material getType() {
        return block.getType();
    }

    public int getX() {
        return block.getX();
    }

    public int getY() {
        return block.getY();
    }

    public int getZ() {
        return block.getZ();
    }

    public MaterialData getData() {
        if (block.getType() == Material.WALL_SIGN || block.getType() == Material.SIGN_POST) {
            return new org.bukkit.material.Sign(block.getType(), block.getAttachedFace());
        }
        return new MaterialData(block.getType());
    }

    public boolean update() {
        return true;
    }
}
