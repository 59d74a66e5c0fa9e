/*
 * Sends message 2 to the player's handler when the player is active, which requires a non-null
 * target, or when it is inactive but enabled; otherwise it does nothing.
 */
package app.player;

import java.util.Objects;

public final class PlaybackStarter {
    public final PlayerCore player;

    public PlaybackStarter(PlayerCore player) {
        this.player = player;
    }

    public final void updateState() {
        if (player.active) {
            Objects.requireNonNull(player.target);
        } else if (!player.enabled) {
            return;
        }
        player.handler.sendEmptyMessage(2);
    }
}
