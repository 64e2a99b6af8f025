package se.pelrabex.mt.ui.animation;

import java.awt.event.ActionListener;
import java.util.concurrent.CompletableFuture;

import javax.swing.Timer;

/**
 * Timer-driven animation between two integer values.
 */
public class UIAnimation {

    private final Timer timer;
    private final AnimationTracker tracker;
    private long ellapsed;
    private long start;

    private ActionListener listener;
    private long duration;
    private int lastValue;

    public UIAnimation(AnimationTracker tracker) {
        // Initial delay 0 makes the first tick fire right after start; later ticks come every 16
        // ms, about 60 per second.
        this(tracker, 16);
    }

    /**
     * @param delay milliseconds between two ticks
     */
    public UIAnimation(AnimationTracker tracker, int delay) {
        timer = new Timer(0, null);
        this.tracker = tracker;
        this.timer.setDelay(delay);
    }

    private CompletableFuture<Void> fut = null;

    /**
     * Starts an animation from one value to another using the given interpolation.
     *
     * @param from  From
     * @param to    To
     * @param time  Time MS
     * @param interpolation Interpolation to use in animation.
     * @return a new CompletableFuture that will be completed as soon as the
     * animation has finished, or the ongoing one if a run is already ongoing
     * @see #LINEAR
     * @see #CUBIC_IN
     * @see #CUBIC_OUT
     * @see #CUBIC_IN_OUT
     */
    public CompletableFuture<Void> start(int from, int to, long time, Interpolation interpolation) {
        // A call made during a run returns the running future and ignores the new from, to, time
        // and interpolation.
        if (fut != null) {
            return fut;
        }

        fut = new CompletableFuture<>();

        int f = from;
        int t = to;

        // Swing timers fire on the event dispatch thread, so tracker callbacks run there.
        this.listener = evt -> {
            ellapsed = System.nanoTime() - start;
            // Converts nanoseconds to whole milliseconds by integer division.
            int interpolated = interpolation.interpolate(ellapsed / 1000000, f, t, time);
            // The final callback reports exactly the to value with finished set, whatever the
            // interpolation rounds to.
            if (ellapsed / 1000000 > time) {
                timer.stop();
                timer.removeActionListener(listener);
                tracker.progress(t, true);
                CompletableFuture<Void> toComplete = fut;
                // The field is cleared before completing, so dependents that call start() again
                // begin a new run.
                fut = null;
                toComplete.complete(null);

            } else {
                lastValue = interpolated;
                tracker.progress(interpolated, false);
            }
        };

        ellapsed = 0;
        duration = time;
        lastValue = from;
        start = System.nanoTime();

        timer.addActionListener(listener);
        timer.start();

        return fut;
    }

    public CompletableFuture<Void> start(int from, int to, long time) {
        return start(from, to, time, LINEAR);
    }

    /**
     * Cancelling does not send a finished callback to the tracker.
     *
     * @return where a run was cut off; wasDone is true when no run was going on
     */
    public CancelInfo cancel() {
        CancelInfo info = new CancelInfo(fut == null, lastValue,
                Math.max(0, duration - (System.nanoTime() - start) / 1000000));
        CompletableFuture<Void> toCancel = fut;
        fut = null;
        this.timer.stop();
        this.timer.removeActionListener(listener);
        ellapsed = 0;
        if (toCancel != null) {
            toCancel.cancel(false);
        }
        return info;
    }

    public boolean isRunning() {
        return this.timer.isRunning();
    }

    public static class CancelInfo {
        public final boolean wasDone;
        public final int progress;
        public final long timeLeft;

        CancelInfo(boolean wasDone, int progress, long timeLeft) {
            this.wasDone = wasDone;
            this.progress = progress;
            this.timeLeft = timeLeft;
        }
    }

    @FunctionalInterface
    public interface AnimationTracker {
        void progress(int value, boolean finished);
    }

    /**
     * Interpolation function.
     */
    @FunctionalInterface
    public interface Interpolation {
        int interpolate(long current, int from, int to, long time);
    }

    /**
     * For 0 to 100 over 400 ms, at 100 ms this gives 25.
     */
    public static final Interpolation LINEAR = (current, from, to, time) -> (int)(from + ((double)current / (double)time) * (to - from));

    /**
     * At half time this gives 0.125 of the range, for example 12 for 0 to 100.
     */
    public static final Interpolation CUBIC_IN = (current, from, to, time) -> {
        double curr = ((double)current / (double)time);
        return (int)((to - from) * curr * curr * curr + from);
    };

    public static final Interpolation CUBIC_OUT = (current, from, to, time) -> {
        double curr = ((double)current / (double)time);
        // Shifts progress into [-1, 0], so at half time it gives 0.875 of the range, for example
        // 87.
        curr -= 1;
        return (int)((to - from) * (curr * curr * curr + 1) + from);
    };

    public static final Interpolation CUBIC_IN_OUT = (current, from, to, time) -> {
        double curr = current / (time / 2.0);
        if (curr < 1) {
            // (to - from) / 2 is integer division, so 0 to 101 uses a half-range of 50.
            return (int)((to - from) / 2 * curr * curr * curr + from);
        }
        curr -= 2;
        return (int)((to - from) / 2 * (curr * curr * curr + 2) + from);
    };

}
