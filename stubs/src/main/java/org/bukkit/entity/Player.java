// Stand-in for the Paper API (not the real one).
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.block.Block;

public interface Player extends HumanEntity, OfflinePlayer {
    boolean performCommand(String command);
    void saveData();
    void playSound(Location location, Sound sound, float volume, float pitch);
    Block getTargetBlockExact(int maxDistance);
}
