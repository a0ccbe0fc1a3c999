package com.brivivo.android.EasyData.Utilities;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.DigitsKeyListener;

/**
 * Input filter that limits the number of digits after the decimal point.
 */

public class MoneyInputFilter extends DigitsKeyListener {

    /**
     * The most digits allowed after the decimal point. setDigits only affects edits made after the
     * call.
     */
    private int digits = 2;

    public MoneyInputFilter() {
        // No sign and decimal allowed, so the parent filter keeps only digits and a point.
        super(false, true);
    }

    public void setDigits(int d) {
        digits = d;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
                               int dend) {
        CharSequence out = super.filter(source, start, end, dest, dstart, dend);

        // if changed, replace the source
        if (out != null) {
            // Later checks must measure the parent's cleaned text, not the raw input.
            source = out;
            start = 0;
            end = out.length();
        }

        int len = end - start;

        // if deleting, source is empty
        // and deleting can't break anything
        if (len == 0) {
            return source;
        }

        int dlen = dest.length();

        // Find the position of the decimal .
        for (int i = 0; i < dstart; i++) {
            // The point is already before the cursor, so the digits after it are dlen-(i+1)+len.
            // With digits 2, typing "7" after "1.5" gives 3-2+1=2, which is kept. Typing "9" after
            // "1.57" gives 3, which is rejected.
            if (dest.charAt(i) == '.') {
                // being here means, that a number has
                // been inserted after the dot
                // check if the amount of digits is right
                return (dlen - (i + 1) + len > digits) ? "" : new SpannableStringBuilder(source, start,
                        end);
            }
        }

        for (int i = start; i < end; ++i) {
            if (source.charAt(i) == '.') {
                // being here means, dot has been inserted
                // check if the amount of digits is right
                if ((dlen - dend) + (end - (i + 1)) > digits) {
                    return "";
                } else {
                    break;
                }
            }
        }

        // if the dot is after the inserted part,
        // nothing can break
        return new SpannableStringBuilder(source, start, end);
    }
}
