/*
 * The settings card that joins this phone to the sync cloud with a code made on another phone, or
 * makes such a code for the next phone. Both calls go to the sync server off the UI thread
 * (ActivateTask, CodeRequestTask); the activation line shows the phone's state as the server left
 * it.
 */
package com.selrelio.zkreader;

import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import unnamed.DevicePrefs;
import unnamed.StatusMapper;

public class SecuritySettingsPanel {
    public final MainActivity activity;
    private final TextView activateLine;

    public SecuritySettingsPanel(MainActivity activity) {
        this.activity = activity;
        LinearLayout section = (LinearLayout) activity.findViewById(R.id.sectionSettings);
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.bg_card);
        TextView title = new TextView(activity);
        title.setText("تفعيل السحابة بكود");
        title.setTextColor(activity.getResources().getColor(R.color.text_primary));
        activateLine = new TextView(activity);
        EditText input = Ui.textInput(activity, "الكود (مثال: ZK-7F3K-9Q2M)", false);
        TextView status = new TextView(activity);
        Button activate = Ui.primaryButton(activity, "فعّل");
        activate.setOnClickListener(new ActivateClickListener(this, input, status, activate));
        Button newCode = Ui.secondaryButton(activity, "اعمل كود لموبايل تاني");
        newCode.setOnClickListener(new CodeClickListener(this, newCode, status));
        card.addView(title);
        card.addView(activateLine);
        card.addView(input);
        card.addView(activate);
        card.addView(newCode);
        card.addView(status);
        section.addView(card);
        refreshActivateLine(this, status);
    }

    public static MainActivity getActivity(SecuritySettingsPanel panel) {
        return panel.activity;
    }

    /** Redraws the panel's state line; the status view keeps the last message. */
    public static void refreshActivateLine(SecuritySettingsPanel panel, TextView statusView) {
        panel.activateLine.setText("حالة الموبايل ده: " + StatusMapper.statusLabel(DevicePrefs.getState(panel.activity)));
    }
}
