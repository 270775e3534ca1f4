/*
 * Draws a flat background whose colour shows the state, then the level bar, then the text on top
 * so the label stays readable. showAmplitude clamps the percent and redraws. Muting or disabling
 * zeroes the bar. onDraw picks disabled over muted over running.
 */
package info.accessibility_service.speekie.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * The mute toggle of the transmit screen, behind its label a bar as wide as the microphone's
 * level. Its colours tell running, muted and stopped (disabled) apart.
 */
public class VUMeterView extends AppCompatTextView {

    private static final int COLOR_RUNNING = Color.rgb(0xC8, 0xE6, 0xC9);
    private static final int COLOR_LEVEL = Color.rgb(0x43, 0xA0, 0x47);
    private static final int COLOR_MUTED = Color.rgb(0xFF, 0xCD, 0xD2);
    private static final int COLOR_DISABLED = Color.rgb(0xE0, 0xE0, 0xE0);

    private final Paint levelPaint = new Paint();
    private float widthPercentage = 0f;
    private boolean muted = false;

    public VUMeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        levelPaint.setColor(COLOR_LEVEL);
    }

    public void showAmplitude(float percent) {
        // Clamped to 0..100: e.g. 130 draws full width, and -5 draws nothing.
        widthPercentage = Math.max(0f, Math.min(100f, percent));
        invalidate();
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
        if (muted) {
            // Zeroed so a muted meter shows no stale level until the next showAmplitude.
            widthPercentage = 0f;
        }
        invalidate();
    }

    public boolean isMuted() {
        return muted;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Disabling clears the level, and re-enabling doesn't restore it.
        if (!enabled) {
            widthPercentage = 0f;
        }
        invalidate();
    }

    public float getWidthPercentage() {
        return widthPercentage;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(!isEnabled() ? COLOR_DISABLED : muted ? COLOR_MUTED : COLOR_RUNNING);
        // Bar width is the view width times the percent: 50 on a 400-pixel view fills x from 0 to
        // 200.
        canvas.drawRect(0, 0, getWidth() * widthPercentage / 100f, getHeight(), levelPaint);
        super.onDraw(canvas);
    }
}
