// Stand-in for Bukkit's Sign block state: four lines, written back to the block by update().
package org.bukkit.block;

public class Sign extends BlockState {
    private final String[] lines;

    Sign(Block block) {
        super(block);
        lines = block.getLines().clone();
    }

    public String getLine(int index) {
        return lines[index];
    }

    public void setLine(int index, String line) {
        lines[index] = line;
    }

    public String[] getLines() {
        return lines.clone();
    }

    @Override
    public boolean update() {
        if (block.getType() != org.bukkit.Material.WALL_SIGN && block.getType() != org.bukkit.Material.SIGN_POST) {
            return false;
        }
        System.arraycopy(lines, 0, block.getLines(), 0, lines.length);
        return true;
    }
}
