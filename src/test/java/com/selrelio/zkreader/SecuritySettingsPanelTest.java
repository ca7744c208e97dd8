/*
 * Tries activation from the last card of the settings section. A short code must be rejected with
 * a format message, and a full code with no reachable server must end with a no-connection message
 * while DevicePrefs reports the state as unknown.
 */
package com.selrelio.zkreader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.DevicePrefs;

@RunWith(RobolectricTestRunner.class)
public class SecuritySettingsPanelTest {
    @Test
    public void activationWithoutTheServerLeavesThePhoneUnactivated() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup section = (ViewGroup) activity.findViewById(R.id.sectionSettings);
        // The card's children are taken by index: 2 is the code field, 3 the activate button and 5
        // the status text.
        ViewGroup card = (ViewGroup) section.getChildAt(section.getChildCount() - 1);
        EditText code = (EditText) card.getChildAt(2);
        Button activate = (Button) card.getChildAt(3);
        TextView status = (TextView) card.getChildAt(5);
        code.setText("ZK-7F");
        activate.performClick();
        // The short code is refused at once, without any wait.
        assertEquals("اكتب الكود كامل الأول (مثال: ZK-7F3K-9Q2M).", status.getText().toString());
        code.setText("ZK-7F3K-9Q2M");
        activate.performClick();
        // The activate button is disabled during the request, so the loop waits, up to about ten
        // seconds, for it to be enabled again.
        for (int i = 0; i < 200 && !activate.isEnabled(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("مفيش اتصال بالسحابة", status.getText().toString());
        assertEquals("unknown", DevicePrefs.getState(activity));
    }
}
