package com.zenretra.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.zenretra.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test public void startsWithEmptyList() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        String stat = ((TextView) a.findViewById(R.id.statText)).getText().toString();
        assertTrue(stat, stat.startsWith("共 0 个任务"));
        assertEquals("开始下载", ((TextView) a.findViewById(R.id.btnAdd)).getText().toString());
    }
}
