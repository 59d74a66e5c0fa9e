/*
 * Exercises the small player adapters one at a time under Robolectric. Work posted to the main
 * looper stays queued until idle() runs it, as the size check before idle() shows. Each test
 * builds one piece on hand-made collaborators, such as a RecordingHandler that logs messages, a
 * PlayerCore or a TaskQueue. It then asserts the order, routing or state change that the piece
 * produces.
 */
package app.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import host.PlayerHost;
import media.Buffer2;
import media.Header;
import media.Packet;
import source.HeaderSource;
import tasks.TaskQueue;
import video.FrameListener;

@RunWith(RobolectricTestRunner.class)
public class PlayerPiecesTest {
    /** A main-looper Handler that keeps what, arg1 and arg2 of each message it handles. */
    static final class RecordingHandler extends Handler {
        final List<String> messages = new ArrayList<>();

        RecordingHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // For example, what 1, arg1 19 and arg2 42 are logged as "1/19/42".
            messages.add(msg.what + "/" + msg.arg1 + "/" + msg.arg2);
        }
    }

    private static void idle() {
        // Runs every message now queued on the main looper; without it, posted work never executes
        // in these tests.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void actionConsumerSendsTheCodeToAnOpenSessionOnly() {
        RecordingHandler handler = new RecordingHandler();
        Session session = new Session(handler);
        PlayerHost host = new PlayerHost();
        host.session = session;
        ActionConsumer consumer = new ActionConsumer(host);

        consumer.accept(42);
        session.closed = true;
        // After closed is set the consumer must send nothing, so only one message is expected:
        // what 1, arg1 19, with the accepted 42 as arg2.
        consumer.accept(43);
        idle();

        assertEquals(List.of("1/19/42"), handler.messages);
    }

    @Test
    public void executorAdapterRunsKindZeroThroughATaskQueueAndOtherKindsOnAHandler() {
        List<String> ran = new ArrayList<>();
        ExecutorAdapter queued = new ExecutorAdapter(0, new TaskQueue());
        queued.execute(() -> {
            ran.add("a");
            // Enqueued while a runs, so the queue appends c instead of running it at once. The
            // expected order a, a done, c, b shows kind 0 running synchronously through the drain
            // loop.
            queued.execute(() -> ran.add("c"));
            ran.add("a done");
        });
        queued.execute(() -> ran.add("b"));
        assertEquals(List.of("a", "a done", "c", "b"), ran);

        ExecutorAdapter posted = new ExecutorAdapter(1, new Handler(Looper.getMainLooper()));
        posted.execute(() -> ran.add("posted"));
        // Kind 1 posts to the handler, so nothing new has run before idle().
        assertEquals(4, ran.size());
        idle();
        assertEquals("posted", ran.get(4));
    }

    @Test
    public void frameForwarderGivesTheListenerTheFrameBeforeThePlayer() {
        PlayerCore player = new PlayerCore();
        List<Long> seenByPlayerFirst = new ArrayList<>();
        // The listener records player.lastFrameIndex at the moment it is called; an expected -1
        // means the player had not yet seen the frame.
        FrameForwarder forwarder = new FrameForwarder(player,
                (index, time, buffer, format) -> seenByPlayerFirst.add(player.lastFrameIndex));

        forwarder.onFrame(5, 500, new Buffer2(), new MediaFormat());

        assertEquals(List.of(-1L), seenByPlayerFirst);
        assertEquals(5, player.lastFrameIndex);
        assertEquals(500, player.lastFrameTime);
    }

    @Test
    public void aFrameThatTheListenerThrowsOnNeverReachesThePlayer() {
        PlayerCore player = new PlayerCore();
        FrameForwarder forwarder = new FrameForwarder(player, (index, time, buffer, format) -> {
            throw new IllegalStateException("listener failed");
        });

        assertThrows(IllegalStateException.class, () -> forwarder.onFrame(5, 500, new Buffer2(), new MediaFormat()));
        // Still -1: the listener's exception must stop the frame before it is forwarded to the
        // player.
        assertEquals(-1, player.lastFrameIndex);
    }

    @Test
    public void listenerChainSendsFramesToTheListenerThatMessageSevenSets() {
        ListenerChain chain = new ListenerChain();
        List<Long> frames = new ArrayList<>();
        FrameListener listener = (index, time, buffer, format) -> frames.add(index);

        // Sent before any listener is set, so frame 1 must be dropped without error.
        chain.onFrame(1, 10, new Buffer2(), new MediaFormat());
        chain.handleMessage(7, listener);
        chain.onFrame(2, 20, new Buffer2(), new MediaFormat());

        assertEquals(List.of(2L), frames);
    }

    @Test
    public void listenerChainLinksTheNextChainAndTakesOnlyNullForMessage10000() {
        ListenerChain chain = new ListenerChain();
        ListenerChain next = new ListenerChain();
        chain.handleMessage(8, next);
        // Null must be accepted for 10000, and release and flush must not throw on this chain.
        chain.handleMessage(10000, null);
        chain.release();
        chain.flush();

        assertSame(next, chain.next);
        // The test expects a plain Object sent with either code to fail with ClassCastException.
        assertThrows(ClassCastException.class, () -> chain.handleMessage(10000, new Object()));
        assertThrows(ClassCastException.class, () -> chain.handleMessage(8, new Object()));
    }

    @Test
    public void playbackStarterSendsMessageTwoWhenActiveOrEnabled() {
        PlayerCore player = new PlayerCore();
        player.handler = new Handler(Looper.getMainLooper());
        PlaybackStarter starter = new PlaybackStarter(player);

        // With active and enabled both false, nothing may be queued.
        starter.updateState();
        assertFalse(player.handler.hasMessages(2));

        player.enabled = true;
        starter.updateState();
        assertTrue(player.handler.hasMessages(2));
        // Delivers the queued message 2 so that the next hasMessages check can only see a new one.
        idle();

        player.active = true;
        player.target = new Object();
        starter.updateState();
        assertTrue(player.handler.hasMessages(2));

        player.target = null;
        // The test expects a null target with active set to make updateState throw
        // NullPointerException.
        assertThrows(NullPointerException.class, starter::updateState);
    }

    @Test
    public void sampleBufferWritesAfterTheLeadingBytesOncePendingAndGrowsToTwiceTheNeed() {
        // 7 is the value passed at construction; setState with that same value makes the buffer
        // pending, and setState(6) does not.
        SampleBuffer samples = new SampleBuffer(7);
        samples.append(new byte[]{9}, 0, 1);
        // Not pending yet, so the append must leave writePos at 0.
        assertEquals(0, samples.writePos);

        samples.setState(7);
        assertTrue(samples.pending);
        byte[] data = new byte[200];
        data[0] = 4;
        data[199] = 5;
        samples.append(data, 0, 200);

        byte[] buffer = (byte[]) samples.buffer;
        // Worked numbers: 3 leading bytes {0, 0, 1} plus 200 appended gives writePos 203, and
        // growing to twice that need gives 406. data[0] lands at index 3, and data[199] lands at 3
        // + 199 = 202.
        assertEquals(406, buffer.length);
        assertArrayEquals(new byte[]{0, 0, 1, 4}, java.util.Arrays.copyOf(buffer, 4));
        assertEquals(5, buffer[202]);
        assertEquals(203, samples.writePos);
    }

    @Test
    public void sampleBufferIsConsumedOncePerPendingPeriod() {
        SampleBuffer samples = new SampleBuffer(7);
        samples.setState(6);
        assertFalse(samples.pending);
        assertFalse(samples.consume(0));

        samples.setState(7);
        // A second setState(7) while already pending must fail its state check.
        assertThrows(IllegalStateException.class, () -> samples.setState(7));
        // The first consume in a pending period succeeds and rewinds writePos to 0; a second one
        // in the same period returns false.
        assertTrue(samples.consume(3));
        assertTrue(samples.consumed);
        assertEquals(0, samples.writePos);
        assertFalse(samples.consume(0));

        // advance(0) leaves the buffer not pending while advance(2) makes it pending again; the
        // test expects total 9 after these calls.
        samples.advance(0);
        assertFalse(samples.pending);
        samples.advance(2);
        assertTrue(samples.pending);
        assertEquals(9, samples.total);

        samples.reset();
        assertFalse(samples.pending);
        assertFalse(samples.consumed);
    }

    @Test
    public void sampleHolderKeepsTheHeaderItsSourceHadWhenItWasMade() {
        HeaderSource source = new HeaderSource();
        Header first = new Header();
        source.header = first;
        Object sample = new Object();
        SampleHolder holder = new SampleHolder(sample, source);

        // Changing the source afterwards must not reach the holder, so the holder has to take the
        // header when it is built.
        source.header = new Header();

        assertSame(sample, holder.getValue());
        assertSame(first, holder.getHeader());
    }

    @Test
    public void aRendererThatKeepsTheDefaultIsNotReady() {
        Renderer renderer = new Renderer() {
            @Override
            public void queue(Packet packet) {
            }

            @Override
            public Packet dequeue() {
                return null;
            }

            @Override
            public long getPosition() {
                return 0;
            }
        };

        // isReady is not overridden here, and the inherited version is expected to return false.
        assertFalse(renderer.isReady());
    }
}
