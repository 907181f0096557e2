/*
 * Turns search-result text with <em> markers into coloured spans and maps result types to labels
 * from resources. Each <em>…</em> pair becomes text in the primary colour with the tags removed;
 * stray tags outside pairs are simply removed.
 */
package com.telvivia.mamiso.utils;

import android.content.res.Resources;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.telvivia.mamiso.BLYApplication;
import com.telvivia.mamiso.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text helpers for search results.
 */
public class TextViewUtils {

    /**
     * Non-greedy and DOTALL, so each pair closes at its nearest </em>, even across line breaks.
     */
    private static final Pattern EM = Pattern.compile("<em>(.*?)</em>", Pattern.DOTALL);

    /**
     * The text without its &lt;em&gt; tags, the marked parts in the primary colour.
     */
    public static SpannableStringBuilder getSpannableStringBuilder(String text) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        if (text == null) {
            return sb;
        }
        int color = BLYApplication.getInstance().getResources().getColor(R.color.colorPrimary);
        Matcher m = EM.matcher(text);
        int pos = 0;
        // For "a<em>b</em>c" this appends "a", then the coloured "b", and the trailing append adds
        // "c", giving "abc".
        while (m.find()) {
            sb.append(stripEm(text.substring(pos, m.start())));
            int start = sb.length();
            sb.append(stripEm(m.group(1)));
            sb.setSpan(new ForegroundColorSpan(color), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            pos = m.end();
        }
        sb.append(stripEm(text.substring(pos)));
        return sb;
    }

    private static String stripEm(String s) {
        return s.replace("<em>", "").replace("</em>", "");
    }

    /**
     * Label of a result type, "" when outside result_type_names.
     */
    public static String getTypeName(int type) {
        Resources res = BLYApplication.getInstance().getResources();
        String[] names = res.getStringArray(R.array.result_type_names);
        // Any negative type, such as -1, or one past the array gives "".
        return type >= 0 && type < names.length ? names[type] : "";
    }
}
