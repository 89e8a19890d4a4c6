/*
 * Represents one placed ATM: a fixed instance id, the definition it uses, an optional owner, its
 * base block and its facing, with only the lock flag changeable.
 */
package com.cydetec.simplebank.atm;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.block.BlockFace;

public final class AtmInstance {
    private final UUID instanceId;
    private final String definitionId;
    private final UUID ownerUuid;
    private final Location baseLocation;
    private final BlockFace frontFace;
    private boolean locked;

    public AtmInstance(UUID instanceId, String definitionId, UUID ownerUuid, Location baseLocation, BlockFace frontFace, boolean locked) {
        this.instanceId = instanceId;
        this.definitionId = definitionId;
        this.ownerUuid = ownerUuid;
        // Snapping to the block location drops fractional coordinates and rotation, so x 10.7
        // stores 10 and x -0.3 stores -1.
        this.baseLocation = baseLocation.getBlock().getLocation();
        this.frontFace = frontFace;
        this.locked = locked;
    }

    public UUID getInstanceId() { return instanceId; }
    public String getDefinitionId() { return definitionId; }
    public UUID getOwnerUuid() { return ownerUuid; }
    /**
     * A clone is returned so that callers can add offsets without moving the stored base.
     */
    public Location getBaseLocation() { return baseLocation.clone(); }
    public BlockFace getFrontFace() { return frontFace; }
    public boolean isLocked() { return locked; }
    public void setLocked(boolean locked) { this.locked = locked; }
}
