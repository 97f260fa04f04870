package org.valneno.tang300;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows a poem with its pinyin above each Chinese character. The pinyin is one space-separated
 * syllable per Chinese character of the text, in order; punctuation and line breaks take none.
 */
public class PYTextView extends TextView {
    private String[] pys = new String[0];
    private final Paint pyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PYTextView(Context context) {
        this(context, null);
    }

    public PYTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPy(String py) {
        pys = py == null || py.trim().isEmpty() ? new String[0] : py.trim().split("\\s+");
        updateSpacing();
        invalidate();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        updateSpacing();
    }

    /**
     * Leaves room above every line for a pinyin row, and between the characters for its syllables.
     */
    private void updateSpacing() {
        pyPaint.setTextSize(getTextSize() * 0.38f);
        pyPaint.setColor(getCurrentTextColor());
        pyPaint.setTextAlign(Paint.Align.CENTER);
        int room = (int) (pyPaint.getTextSize() * 1.3f + 0.5f);
        setLineSpacing(room, 1f);
        setLetterSpacing(pys.length == 0 ? 0f : 0.3f);
        setPadding(getPaddingLeft(), room, getPaddingRight(), getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Layout layout = getLayout();
        if (layout == null || pys.length == 0) return;
        CharSequence text = getText();
        int left = getTotalPaddingLeft();
        int top = getTotalPaddingTop();
        int index = 0;
        for (int i = 0; i < text.length() && index < pys.length; i++) {
            if (Character.UnicodeScript.of(text.charAt(i)) != Character.UnicodeScript.HAN) continue;
            int line = layout.getLineForOffset(i);
            float x = layout.getPrimaryHorizontal(i) + getPaint().measureText(text, i, i + 1) / 2;
            float y = layout.getLineBaseline(line) + getPaint().ascent() - pyPaint.descent();
            canvas.drawText(pys[index++], left + x, top + y, pyPaint);
        }
    }
}
