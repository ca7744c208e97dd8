package com.selrelio.zkreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuditScreenTest {
    @Test
    public void listsFiltersAndExportsWhatTheAppLogged() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AuditLog.log(activity, "جهاز", "وضع الصيانة", "التسجيل رجع شغال على 127.0.0.1");
        AuditLog.log(activity, "تصدير", "تقرير يومي", "3 سطر · csv");
        activity.findViewById(R.id.btnAuditSearch).performClick();
        LinearLayout list = (LinearLayout) activity.findViewById(R.id.auditList);
        assertEquals(2, list.getChildCount());
        ((EditText) activity.findViewById(R.id.auditSearch)).setText("الصيانة");
        assertEquals(1, list.getChildCount());
        activity.findViewById(R.id.btnAuditCsv).performClick();
        String[] status = ((TextView) activity.findViewById(R.id.auditExportPath)).getText().toString().split("\n");
        assertTrue(status[0], status[0].startsWith("اتصدّر 1"));
        String csv = new String(Files.readAllBytes(new File(status[status.length - 1]).toPath()), "UTF-8");
        assertTrue(csv, csv.contains("127.0.0.1") && !csv.contains("تقرير يومي"));
    }
}
