package com.obvino.mobile;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void startsAndAnswers() throws Exception {
        MainActivity activity = WebClient.start(null);
        String id = WebClient.call(activity, "ScreenshotProtection", "setEnabled", "{\"enabled\":true}");
        JSONObject a = WebClient.answer(id, 1);
        System.out.println(a);
        assertEquals(true, a.getBoolean("success"));
    }
}
