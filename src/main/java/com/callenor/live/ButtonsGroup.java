/*
 * Horizontal row of Buttons that behaves like a single-choice selector. Construction always adds a
 * first button labelled "Нет" and selects it. That button also forwards clicks to the onNone
 * callback. Each button created by addButton selects itself when clicked. setActive clears the
 * tint on every button in the list before tinting the chosen one, so one button stays highlighted.
 */
package com.callenor.live;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class ButtonsGroup extends LinearLayout {
    List<Button> buttons = new ArrayList<>();
    private OnClickListener onNone;

    public ButtonsGroup(Context context) {
        super(context);
        init(context);
    }

    public ButtonsGroup(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs, 0);
        init(context);
    }

    public ButtonsGroup(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr, 0);
        init(context);
    }

    void init(Context context) {
        setOrientation(HORIZONTAL);
        final Button btn = addButton("Нет");
        // Registered after the self-select listener that addButton already attached, so the
        // highlight moves before onNone runs.
        btn.addOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // onNone may still be unset when the group is built, because setOnNone can only be
                // called after construction.
                if (onNone != null) {
                    onNone.onClick(v);
                }
            }
        });
        setActive(btn);
    }

    void setOnNone(OnClickListener onClickListener) {
        onNone = onClickListener;
    }

    /**
     * New buttons are appended to the end of the row and to the buttons list. That list is the one
     * removeAllActive walks when the selection changes.
     */
    Button addButton(String text) {
        final Button btn = new Button(getContext());
        btn.setAllCaps(false);
        btn.setText(text);
        btn.addOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setActive(btn);
            }
        });
        addView(btn);
        buttons.add(btn);
        return btn;
    }

    /**
     * Clearing all first keeps a single tinted button, even when the already active button is
     * clicked again.
     */
    void setActive(Button button) {
        removeAllActive();
        button.setActive(true);
    }

    void removeAllActive() {
        for (Button btn : buttons) {
            btn.setActive(false);
        }
    }
}
