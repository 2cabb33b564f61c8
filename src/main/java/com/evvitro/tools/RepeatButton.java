/*
 * Image button that cycles through three repeat states, off, one and all, held as repeatIndex 0, 1
 * and 2. Each state has a normal and a focused drawable taken from theme attributes.
 * applyStateAndGetLabel sets the background for the current index and focus and returns the
 * state's label. A click advances the index and shows that label as a toast unless
 * setStateDisabled(true) was called. setRepeatState sets the index from outside without a toast,
 * and getRepeatState maps it back to the native repeat mode.
 */
package com.evvitro.tools;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;

import com.evvitro.acsp.OptiPlayer;

public class RepeatButton extends AppCompatImageButton {
    int repeatIndex;
    private final int stateCount = 3;
    /**
     * Always 0 as shown, so the constructor starts with the off background, matching repeatIndex's
     * default of 0.
     */
    int initialState = 0;
    boolean disabled = false;
    Context context;
    Drawable offDrawable;
    Drawable oneDrawable;
    Drawable allDrawable;
    Drawable offFocusedDrawable;
    Drawable oneFocusedDrawable;
    Drawable allFocusedDrawable;

    public RepeatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        {
            try {
                // Attribute positions in this array are the indexes passed to getResourceId below;
                // each falls back to the bundled drawable when the theme leaves its attribute
                // unset.
                TypedArray ta = context.getTheme().obtainStyledAttributes(
                        new int[]{
                                R.attr.repeatOffNormalDrawable,
                                R.attr.repeatOneNormalDrawable,
                                R.attr.repeatAllNormalDrawable,
                                R.attr.repeatOffFocusedDrawable,
                                R.attr.repeatOneFocusedDrawable,
                                R.attr.repeatAllFocusedDrawable
                        });

                offDrawable = ContextCompat.getDrawable(context, ta.getResourceId(0, R.drawable.repeat_off_normal));
                oneDrawable = ContextCompat.getDrawable(context, ta.getResourceId(1, R.drawable.repeat_one_normal));
                allDrawable = ContextCompat.getDrawable(context, ta.getResourceId(2, R.drawable.repeat_all_normal));

                offFocusedDrawable = ContextCompat.getDrawable(context, ta.getResourceId(3, R.drawable.repeat_off_focused));
                oneFocusedDrawable = ContextCompat.getDrawable(context, ta.getResourceId(4, R.drawable.repeat_one_focused));
                allFocusedDrawable = ContextCompat.getDrawable(context, ta.getResourceId(5, R.drawable.repeat_all_focused));


                ta.recycle();
            } catch (Exception e) {
                Log.e("LoudPlayer", e.getMessage());
            }
        }
        switch (initialState) {
            case 0:
                setBackground(hasFocus() ? offFocusedDrawable : offDrawable);
                break;
            case 1:
                setBackground(hasFocus() ? oneFocusedDrawable : oneDrawable);
                break;
            case 2:
                setBackground(hasFocus() ? allFocusedDrawable : allDrawable);
                break;
        }

    }


    /**
     * Wraps after the last state: 0, 1, 2, then back to 0.
     */
    private void advanceState() {
        repeatIndex++;
        if (repeatIndex == stateCount)
            repeatIndex = 0;
    }

    private String applyStateAndGetLabel() {
        String name;
        switch (repeatIndex) {
            case 0:
                setBackground(hasFocus() ? offFocusedDrawable : offDrawable);
                name = context.getString(R.string.repeatOffName);
                break;
            case 1:
                setBackground(hasFocus() ? oneFocusedDrawable : oneDrawable);
                name = context.getString(R.string.repeatOneName);
                break;
            case 2:
                setBackground(hasFocus() ? allFocusedDrawable : allDrawable);
                name = context.getString(R.string.repeatAllName);
                break;
            // An index outside 0 to 2, reachable through setRepeatState, leaves the background
            // unchanged and yields an empty label.
            default:
                name = "";
        }
        return name;
    }

    public void showToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }



    /**
     * Any index outside 0 to 2 maps to REPEAT_NONE, the same as 0.
     */
    public OptiPlayer.RepeatMode getRepeatState() {
        switch (repeatIndex) {
            case 0:
                return OptiPlayer.RepeatMode.REPEAT_NONE;
            case 1:
                return OptiPlayer.RepeatMode.REPEAT_ONE;
            case 2:
                return OptiPlayer.RepeatMode.REPEAT_ALL;
            default:
                return OptiPlayer.RepeatMode.REPEAT_NONE;
        }
    }


    @Override
    public boolean performClick() {
        // When disabled the state stays put and no toast appears, but super.performClick still
        // runs, so a registered click listener fires either way; true is returned in both cases.
        if (!disabled) {
            advanceState();
            showToast(applyStateAndGetLabel());
        }
        super.performClick();
        return true;
    }

    public void setRepeatState(OptiPlayer.RepeatMode repeatMode) {
        if (repeatMode != null) {
            // Uses the swig value directly as the index, so it agrees with getRepeatState only
            // while those values are 0 for none, 1 for one and 2 for all. The returned label is
            // discarded, so no toast is shown.
            repeatIndex = repeatMode.swigValue();
            applyStateAndGetLabel();
        }
    }

    public void setStateDisabled(boolean b) {
        disabled = b;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        applyStateAndGetLabel(); // the focused or normal artwork of the state
    }

}
