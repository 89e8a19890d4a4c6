// Stand-in for the Paper API (not the real one): block data attached to a floor, a wall or a ceiling.
package org.bukkit.block.data;

public interface FaceAttachable extends BlockData {
    enum AttachedFace { FLOOR, WALL, CEILING }
    void setAttachedFace(AttachedFace face);
}
