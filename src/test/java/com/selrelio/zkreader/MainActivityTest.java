package com.selrelio.zkreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithSectionsAndSwitchesTabs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View home = activity.findViewById(R.id.sectionHome);
        View devices = activity.findViewById(R.id.sectionDevices);
        assertNotNull(home);
        assertNotNull(devices);
        activity.showTab(4);
        assertEquals(View.GONE, home.getVisibility());
        assertEquals(View.VISIBLE, devices.getVisibility());
    }
}
