/*
 * Small view builders for the cards built in code: a text input with its hint (numeric when asked),
 * the primary and secondary buttons in the app's button backgrounds, and a horizontal row for
 * buttons spaced by the given dp.
 */
package com.selrelio.zkreader;

import android.content.Context;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public abstract class Ui {
    public static EditText textInput(Context context, String hint, boolean numeric) {
        EditText field = new EditText(context);
        field.setHint(hint);
        field.setInputType(numeric ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
        field.setBackgroundResource(R.drawable.bg_input);
        field.setTextColor(context.getResources().getColor(R.color.text_primary));
        return field;
    }

    private static Button button(Context context, String text, int background, int color) {
        Button button = new Button(context);
        button.setText(text);
        button.setAllCaps(false);
        button.setBackgroundResource(background);
        button.setTextColor(context.getResources().getColor(color));
        return button;
    }

    public static Button primaryButton(Context context, String text) {
        return button(context, text, R.drawable.bg_btn_primary, R.color.on_accent);
    }

    public static Button secondaryButton(Context context, String text) {
        return button(context, text, R.drawable.bg_btn_secondary, R.color.accent);
    }

    public static ViewGroup buttonRow(Context context, int spacingDp) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        int pad = Math.round(spacingDp * context.getResources().getDisplayMetrics().density);
        row.setPadding(0, pad, 0, pad);
        return row;
    }
}
