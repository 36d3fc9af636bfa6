/*
 * An AppCompatTextView for layout XML, with only the Context-and-attributes constructor, whose
 * focus query is overridden so focus-dependent behaviour such as marquee acts as if focused.
 */
package com.Renvomex;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class mTextView extends AppCompatTextView {
    public mTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
    // Always reports focus
    @Override
    public boolean isFocused() {
        return true;
    }
}
