/*
 * Button that fans one click out to several listeners. The constructor calls init, which installs
 * a single platform click listener. That listener calls every listener registered through
 * addOnClickListener, in the order they were added. setActive marks the button as selected by
 * tinting its background.
 */
package com.callenor.live;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatButton;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class Button extends AppCompatButton {
    /**
     * Listeners run by the dispatcher from init; duplicates are kept and run once per add.
     */
    List<OnClickListener> clickListeners = new ArrayList<>();

    public Button(Context context) {
        super(context);
        init();
    }

    void init() {
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                for (OnClickListener onClickListener : clickListeners) {
                    onClickListener.onClick(v);
                }
            }
        });
    }

    void addOnClickListener(OnClickListener onClickListener) {
        clickListeners.add(onClickListener);
    }

    /**
     * Passing a listener here replaces the dispatcher installed by init, so listeners added with
     * addOnClickListener stop running.
     */
    @Override
    public void setOnClickListener(@Nullable OnClickListener l) {
        super.setOnClickListener(l);
    }

    void setActive(boolean active) {
        if (active) {
            // Multiplying by opaque black turns the background's colour channels black while
            // keeping its alpha.
            getBackground().setColorFilter(0xff000000, PorterDuff.Mode.MULTIPLY);
        } else {
            getBackground().clearColorFilter();
        }
    }
}
