/*
 * Describes one ATM type as the plugin reads it: its id, display and permission strings, how it is
 * interacted with, the item that places it, the materials of its body and button, and an optional
 * sound. Material and sound values stay as raw strings and are resolved by the code that uses
 * them. Nothing can change after construction.
 */
package com.cydetec.simplebank.atm;

import java.util.List;

public final class AtmDefinition {
    private final String id;
    private final String displayName;
    private final String permission;
    private final String interactionType;
    private final String interactionAction;
    private final String itemMaterial;
    private final List<String> itemLore;
    private final int customModelData;
    private final String bodyBottomMaterial;
    private final String bodyTopMaterial;
    private final String buttonMaterial;
    private final boolean soundEnabled;
    private final String sound;
    private final float soundVolume;
    private final float soundPitch;

    /**
     * The constructor clamps out-of-range numbers instead of rejecting them, so any definition can
     * be built from loose config values.
     */
    public AtmDefinition(String id, String displayName, String permission, String interactionType, String interactionAction, String itemMaterial, List<String> itemLore, int customModelData, String bodyBottomMaterial, String bodyTopMaterial, String buttonMaterial, boolean soundEnabled, String sound, float soundVolume, float soundPitch) {
        this.id = id;
        this.displayName = displayName;
        this.permission = permission;
        this.interactionType = interactionType;
        this.interactionAction = interactionAction;
        this.itemMaterial = itemMaterial;
        // List.copyOf stores a fixed copy that later edits to the caller's list cannot reach, and
        // it throws NullPointerException for a null list or a null line.
        this.itemLore = List.copyOf(itemLore);
        // Negative values become 0, which AtmItemFactory treats as no model data because it only
        // applies values above 0.
        this.customModelData = Math.max(0, customModelData);
        this.bodyBottomMaterial = bodyBottomMaterial;
        this.bodyTopMaterial = bodyTopMaterial;
        this.buttonMaterial = buttonMaterial;
        this.soundEnabled = soundEnabled;
        this.sound = sound;
        // A volume of -1 becomes 0.
        this.soundVolume = Math.max(0F, soundVolume);
        // Pitch is floored at 0.01, so a configured 0 or -2 becomes 0.01.
        this.soundPitch = Math.max(0.01F, soundPitch);
    }

    public String getId() { return id; }
    public String getDisplayName() { return displayName; }
    public String getPermission() { return permission; }
    public String getInteractionType() { return interactionType; }
    public String getInteractionAction() { return interactionAction; }
    public String getItemMaterial() { return itemMaterial; }
    public List<String> getItemLore() { return itemLore; }
    public int getCustomModelData() { return customModelData; }
    public String getBodyBottomMaterial() { return bodyBottomMaterial; }
    public String getBodyTopMaterial() { return bodyTopMaterial; }
    public String getButtonMaterial() { return buttonMaterial; }
    public boolean isSoundEnabled() { return soundEnabled; }
    public String getSound() { return sound; }
    public float getSoundVolume() { return soundVolume; }
    public float getSoundPitch() { return soundPitch; }
}
