/*
 * Declares how a view maps its source text to displayed text, with a callback for focus changes.
 */
package org.quasavel.android.text.method;

import android.graphics.Rect;
import android.view.View;

public interface TransformationMethodCompat {
    CharSequence getTransformation(CharSequence source, View view);

    void onFocusChanged(View view, CharSequence sourceText, boolean focused,
            int direction, Rect previouslyFocusedRect);
}
