package com.norvotix.widgets.textview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Html;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.norvotix.turkish.R;

import java.util.HashMap;

/**
 * TextView of the app's screens. The customFont attribute names a font file under assets (loaded
 * once per file). The string resource given as android:text is remembered, so updateText can show
 * it again in a newly chosen interface language.
 */
public class TextViewCustom extends AppCompatTextView {
    public static final HashMap<String, Typeface> fonts = new HashMap<>();

    public int textResId;

    public TextViewCustom(Context context) {
        super(context);
    }

    public TextViewCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TextViewCustom(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public final void init(Context context, AttributeSet attrs) {
        if (attrs == null)
            return;

        textResId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", 0);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextViewCustom);
        String font = a.getString(R.styleable.TextViewCustom_customFont);
        a.recycle();

        if (font != null && !isInEditMode()) {
            Typeface typeface = fonts.get(font);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getAssets(), font);
                fonts.put(font, typeface);
            }
            setTypeface(typeface);
        }
    }

    public void setTextHtml(String html) {
        setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
    }

    /**
     * Reloads the text from its string resource, e.g. after the interface language changed.
     */
    public void updateText() {
        if (textResId != 0) {
            setText(getResources().getString(textResId));
        }
    }
}
