// Stand-in for Bukkit's sign material data: the side of the block the sign is attached to.
package org.bukkit.material;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;

public class Sign extends MaterialData {
    private final BlockFace attachedFace;

    public Sign(Material type, BlockFace attachedFace) {
        super(type);
        this.attachedFace = type == Material.SIGN_POST ? BlockFace.DOWN : attachedFace;
    }

    public BlockFace getAttachedFace() {
        return attachedFace;
    }
}
