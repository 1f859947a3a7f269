/*
 * Sorts a button press into a mature press or a premature release by timing. onPress records the
 * start time and starts a background thread that sleeps minPressedMs. That thread then posts back
 * to the view's thread to call onMaturePress, unless the released flag was set. onRelease before
 * the deadline sets that flag, interrupts the sleeper and calls onPrematureRelease, while onCancel
 * does the same without a callback. An interrupted thread posts only removeColorFilter.
 */
package com.ixtenix.funnetworks.ui.event;

import android.view.MotionEvent;
import android.view.View;

public abstract class DelayedButtonOnActionTouchListener extends ButtonOnActionTouchListener {

    /**
     * Hold time in milliseconds; with 0 every release counts as mature, since start plus 0 is
     * never later than the release time.
     */
    private final long minPressedMs;

    private long pressedStartMillis;
    private Thread waitThread;
    private boolean released;

    public DelayedButtonOnActionTouchListener(long minPressedMs) {
        super();
        this.minPressedMs = minPressedMs;
    }

    @Override
    public void onPress(final View view, MotionEvent event) {
        super.onPress(view, event);
        pressedStartMillis = System.currentTimeMillis();
        // Reset on each press, because a release or cancel of the previous press leaves it true,
        // which would suppress this press's mature callback.
        released = false;
        Runnable r = new Runnable() {

            @Override
            public void run() {
                try {
                    Thread.sleep(minPressedMs);
                } catch (InterruptedException e) {
                    view.post(new Runnable() {
                        public void run() {
                            removeColorFilter(view);
                        }
                    });
                    return;
                }
                view.post(new Runnable() {
                    public void run() {
                        // An early release can land just after the sleep ends without interrupting
                        // it; it runs on this same thread, so the flag is checked here.
                        if (released) {
                            return;
                        }
                        onMaturePress(view);
                        removeColorFilter(view);
                    }
                });

            }
        };

        waitThread = new Thread(r);
        waitThread.start();
    }

    @Override
    public void onRelease(View view, MotionEvent event) {
        super.onRelease(view, event);
        // event happened later: the press was mature, and the wait thread's post calls
        // onMaturePress
        if ((pressedStartMillis + minPressedMs) <= System.currentTimeMillis()) {
            return;
        }
        // Reached only before the deadline, e.g. minPressedMs 500 with a press at 1000 and a
        // release at 1300 gives 1500 > 1300, so the press is premature.
        released = true;
        if (waitThread != null) {
            waitThread.interrupt();
        }
        onPrematureRelease(view);
    }

    @Override
    public void onCancel(View view, MotionEvent event) {
        super.onCancel(view, event);
        released = true;
        if (waitThread != null) {
            waitThread.interrupt();
        }
    }

    public abstract void onMaturePress(View view);

    public abstract void onPrematureRelease(View view);
}
