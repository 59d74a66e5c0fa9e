package app.player;

import host.PlayerHost;

import java.util.function.IntConsumer;

/**
 * Forwards each value to the session as a message unless the session is closed.
 */
public final class ActionConsumer implements IntConsumer {
    public final PlayerHost owner;

    public ActionConsumer(PlayerHost owner) {
        this.owner = owner;
    }

    @Override
    public void accept(int actionCode) {
        // owner.session must be a Session, or this throws ClassCastException; values sent to a
        // closed session are dropped.
        Session session = (Session) owner.session;
        if (session.closed) return;
        session.sendMessage(1, 19, actionCode);
    }
}
