package com.ixtenix.funnetworks.ui.event;

import android.view.MotionEvent;
import android.view.View;

/**
 * Calls onMaturePress only if the button stays pressed for at least minPressedMs, and
 * onPrematureRelease if it is let go sooner.
 */
public abstract class DelayedButtonOnActionTouchListener extends ButtonOnActionTouchListener {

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
        released = false;
        Runnable r = new Runnable() {

            @Override
            public void run() {
                try {
                    // Sleeps on a worker thread so the touch thread is not blocked. Both callbacks
                    // are posted back to the view's thread.
                    Thread.sleep(minPressedMs);
                } catch (InterruptedException e) {
                    view.post(new Runnable() {
                        public void run() {
                            removeColorFilter(view);
                        }
                    });
                    return;
                }
                // A release can land just after the sleep ends without interrupting it, so the
                // flag is checked again here.
                if (released) {
                    return;
                }
                view.post(new Runnable() {
                    public void run() {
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
        // Set before the time check so that a wait thread waking up now sees the release and skips
        // onMaturePress.
        released = true;
        // event happened later
        if ((pressedStartMillis + minPressedMs) <= System.currentTimeMillis()) {
            return;
        }
        if (waitThread != null) {
            waitThread.interrupt();
        }
        onPrematureRelease(view);
    }

    @Override
    public void onCancel(View view, MotionEvent event) {
        super.onCancel(view, event);
        // A cancel interrupts the wait like an early release does, but never calls
        // onPrematureRelease.
        released = true;
        if (waitThread != null) {
            waitThread.interrupt();
        }
    }

    public abstract void onMaturePress(View view);

    public abstract void onPrematureRelease(View view);
}
