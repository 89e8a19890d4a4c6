// Stand-in for a server world (not a real one): blocks are air unless set; buttons and wall signs carry a facing,
// buttons an attached face, and wall signs four lines.
package standin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.FaceAttachable;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

/**
 * Holds set blocks in a map keyed by "x,y,z" text, with each Block a fresh view onto that map and
 * save and load moving the map to and from YAML; unlike a Bukkit world it runs no physics and
 * spawns no entities.
 */
final class StandInWorld implements World {
    private static final Set<BlockFace> HORIZONTAL = EnumSet.of(BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST);

    static class Data implements BlockData {
        final Material material;
        Data(Material material) { this.material = material; }
        @Override public Material getMaterial() { return material; }
        @Override public Data clone() { try { return (Data) super.clone(); } catch (CloneNotSupportedException e) { throw new AssertionError(e); } }
        @Override public String toString() { return material.name(); }
    }

    static class Facing extends Data implements Directional {
        BlockFace facing = BlockFace.NORTH;
        Facing(Material material) { super(material); }
        @Override public BlockFace getFacing() { return facing; }
        @Override public void setFacing(BlockFace value) { if (!HORIZONTAL.contains(value)) throw new IllegalArgumentException("Invalid face " + value); facing = value; }
        @Override public Set<BlockFace> getFaces() { return EnumSet.copyOf(HORIZONTAL); }
        @Override public String toString() { return super.toString() + " facing " + facing; }
    }

    static final class Button extends Facing implements FaceAttachable {
        AttachedFace attached = AttachedFace.FLOOR;
        Button(Material material) { super(material); }
        @Override public void setAttachedFace(AttachedFace value) { attached = value; }
        @Override public String toString() { return super.toString() + " on " + attached; }
    }

    private static final class Cell {
        Data data;
        String[] lines = {"", "", "", ""};
        Cell(Data data) { this.data = data; }
    }

    final class StandInBlock implements Block {
        private final int x, y, z;
        StandInBlock(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }
        private Cell cell() { return cells.get(key(x, y, z)); }
        @Override public Material getType() { Cell cell = cell(); return cell == null ? Material.AIR : cell.data.material; }
        @Override public void setType(Material type) { setType(type, true); }
        /**
         * The physics flag is ignored here, while Bukkit uses it to decide whether neighbouring
         * blocks get a physics update.
         */
        @Override public void setType(Material type, boolean physics) {
            if (type.isAir()) cells.remove(key(x, y, z));
            else cells.put(key(x, y, z), new Cell(type.name().endsWith("_BUTTON") ? new Button(type) : type.name().endsWith("WALL_SIGN") ? new Facing(type) : new Data(type)));
        }
        @Override public Block getRelative(BlockFace face) { return getBlockAt(x + face.getModX(), y + face.getModY(), z + face.getModZ()); }
        @Override public Location getLocation() { return new Location(StandInWorld.this, x, y, z); }
        @Override public World getWorld() { return StandInWorld.this; }
        @Override public boolean isEmpty() { return getType().isAir(); }
        @Override public BlockData getBlockData() { Cell cell = cell(); return cell == null ? new Data(Material.AIR) : cell.data.clone(); }
        @Override public void setBlockData(BlockData data, boolean physics) {
            if (data.getMaterial().isAir()) cells.remove(key(x, y, z));
            else cells.computeIfAbsent(key(x, y, z), k -> new Cell(null)).data = ((Data) data).clone();
        }

        @Override public BlockState getState() {
            Cell cell = cell();
            if (cell == null || !cell.data.material.name().endsWith("SIGN")) return new State();
            return new SignState(cell.lines.clone());
        }

        private class State implements BlockState {
            final Material type = getType();
            @Override public Block getBlock() { return StandInBlock.this; }
            /**
             * With force this only reports true and writes nothing back, while Bukkit's forced
             * update sets the block to the state's type again.
             */
            @Override public boolean update(boolean force, boolean physics) { return force || getType() == type; }
        }

        /** Its lines are a copy; update writes them to the block while it is still a sign. */
        private final class SignState extends State implements Sign {
            final String[] lines;
            SignState(String[] lines) { this.lines = lines; }
            @Override public void setLine(int index, String line) { lines[index] = line; }
            @Override public boolean update(boolean force, boolean physics) {
                Cell cell = cell();
                if (cell == null || !super.update(force, physics)) return false;
                cell.lines = lines.clone();
                return true;
            }
        }

        /** What the console's block line prints: type, facing and sign lines. */
        String describe() {
            Cell cell = cell();
            if (cell == null) return "AIR";
            String text = cell.data.toString();
            if (cell.data.material.name().endsWith("SIGN")) text += " lines " + String.join(" | ", List.of(cell.lines).stream().map(ChatColor::stripColor).toList());
            return text;
        }

        @Override public boolean equals(Object other) { return other instanceof StandInBlock b && b.getWorld() == getWorld() && b.x == x && b.y == y && b.z == z; }
        @Override public int hashCode() { return Objects.hash(name, x, y, z); }
        @Override public String toString() { return name + " " + x + " " + y + " " + z + " " + getType(); }
    }

    private final String name;
    private final Map<String, Cell> cells = new ConcurrentHashMap<>();
    final List<ItemStack> drops = new ArrayList<>();
    private final StandInServer server;

    StandInWorld(StandInServer server, String name) { this.server = server; this.name = name; }

    private static String key(int x, int y, int z) { return x + "," + y + "," + z; }

    /** Blocks that are set, with their facing and sign lines, kept across restarts as a server's world is. */
    void save(File file) throws IOException {
        YamlConfiguration out = new YamlConfiguration();
        cells.forEach((key, cell) -> {
            out.set(key + ".type", cell.data.material.name());
            if (cell.data instanceof Facing facing) out.set(key + ".facing", facing.facing.name());
            if (cell.data instanceof Button button) out.set(key + ".attached", button.attached.name());
            out.set(key + ".lines", List.of(cell.lines));
        });
        out.save(file);
    }

    void load(File file) {
        YamlConfiguration in = YamlConfiguration.loadConfiguration(file);
        for (String key : in.getKeys(false)) {
            String[] xyz = key.split(",");
            getBlockAt(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2])).setType(Material.valueOf(in.getString(key + ".type")));
            Cell cell = cells.get(key);
            if (cell.data instanceof Facing facing) facing.facing = BlockFace.valueOf(in.getString(key + ".facing"));
            if (cell.data instanceof Button button) button.attached = FaceAttachable.AttachedFace.valueOf(in.getString(key + ".attached"));
            cell.lines = in.getStringList(key + ".lines").toArray(new String[0]);
        }
    }

    @Override public String getName() { return name; }
    @Override public StandInBlock getBlockAt(int x, int y, int z) { return new StandInBlock(x, y, z); }

    /**
     * No item entity is spawned, unlike Bukkit, which drops one near the location; a copy goes
     * into drops and a line is printed instead.
     */
    @Override public void dropItemNaturally(Location location, ItemStack item) {
        drops.add(item.clone());
        server.print("[" + name + "] dropped " + StandInServer.describe(item) + " at " + location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ());
    }
}
