// Stand-in for Bukkit's Block: a world position with a type, and the lines of a sign placed there.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;

public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;
    private volatile Material type = Material.AIR;
    private final String[] lines = {"", "", "", ""};
    private BlockFace attachedFace = BlockFace.DOWN;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Material getType() {
        return type;
    }

    public void setType(Material type) {
        this.type = type;
    }

    /** A placed sign hangs on the block on this side of it (a sign post stands on the block below). */
    public void setAttachedFace(BlockFace attachedFace) {
        this.attachedFace = attachedFace;
    }

    BlockFace getAttachedFace() {
        return attachedFace;
    }

    String[] getLines() {
        return lines;
    }

    /** @return a snapshot of the block; a sign's lines are written back by update() */
    public BlockState getState() {
        return type == Material.WALL_SIGN || type == Material.SIGN_POST ? new Sign(this) : new BlockState(this);
    }

    public Block getRelative(BlockFace face) {
        return world.getBlockAt(x + face.getModX(), y + face.getModY(), z + face.getModZ());
    }

    public boolean breakNaturally() {
        if (type == Material.AIR) {
            return false;
        }
        // No items are dropped, unlike Bukkit, where breaking naturally drops the block's items.
        type = Material.AIR;
        java.util.Arrays.fill(lines, "");
        return true;
    }
}
