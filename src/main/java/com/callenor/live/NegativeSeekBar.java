/*
 * Adds only the two standard view constructors, so the bar can be inflated from layouts; all range
 * handling is the platform SeekBar's own.
 */
package com.callenor.live;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A SeekBar whose range may start below zero. The platform SeekBar (API 26+) keeps setMin, setMax,
 * setProgress and the listener's progress in the same signed units.
 */
public class NegativeSeekBar extends SeekBar {

    public NegativeSeekBar(Context context) {
        super(context);
    }

    public NegativeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
