// Stand-in for the Paper API (not the real one): a chat message, fired off the server thread.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class AsyncPlayerChatEvent extends PlayerEvent implements Cancellable {
    private final String message;
    private boolean cancelled;
    /**
     * The async flag is dropped, unlike Bukkit, where it sets isAsynchronous().
     */
    public AsyncPlayerChatEvent(boolean async, Player who, String message) { super(who); this.message = message; }
    public String getMessage() { return message; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
