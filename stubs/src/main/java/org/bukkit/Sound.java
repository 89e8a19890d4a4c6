// Stand-in for the Paper API (not the real one): a few of the game's sounds, looked up by name.
package org.bukkit;

import java.util.List;

public interface Sound {
    Sound BLOCK_NOTE_BLOCK_PLING = () -> "BLOCK_NOTE_BLOCK_PLING";
    Sound UI_BUTTON_CLICK = () -> "UI_BUTTON_CLICK";
    Sound ENTITY_EXPERIENCE_ORB_PICKUP = () -> "ENTITY_EXPERIENCE_ORB_PICKUP";

    String name();

    static Sound valueOf(String name) {
        for (Sound sound : List.of(BLOCK_NOTE_BLOCK_PLING, UI_BUTTON_CLICK, ENTITY_EXPERIENCE_ORB_PICKUP)) if (sound.name().equals(name)) return sound;
        throw new IllegalArgumentException("No sound " + name);
    }
}
