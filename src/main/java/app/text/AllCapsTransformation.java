/*
 * Upper-cases displayed text using the locale read from the context's configuration at
 * construction, while the stored text stays as it is.
 */
package app.text;

import android.content.Context;
import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

import android.support.annotation.RestrictTo;

import java.util.Locale;

/**
 * 按当前语言环境将文字转为大写
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class AllCapsTransformation implements TransformationMethod {

    /**
     * Captured once, so a later locale change is not seen by an existing instance.
     */
    private Locale locale;

    public AllCapsTransformation(Context context) {
         this.locale = context.getResources().getConfiguration().locale;
    }

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        return source != null ? source.toString().toUpperCase(locale) : null;
    }

    @Override
    public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {
    }

}
