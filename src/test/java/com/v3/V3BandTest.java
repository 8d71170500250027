package com.v3;

import static org.junit.Assert.*;

import com.htsmart.wristband.performer.BandPerformer;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class V3BandTest extends V3Base {

    // sync_data hands each of the band's readings to the page and uploads it as a v3 reading.
    @Test
    public void syncDataShowsAndUploadsReadings() throws Exception {
        open_connected();
        call("sync_data");
        assertEquals(3, js("javascript:data_back(").size());
        assertTrue(js.get(0), js.get(0).contains("\\\"hrRate\\\":\\\"72\\\""));
        assertEquals("javascript:status_box_show(2);", js.get(3));

        await(() -> site.stored("measure").size() == 3);
        String data = "";
        for (Map<String, String> m : site.stored("measure")) {
            assertEquals("v3", m.get("equipment"));
            assertEquals(BAND, m.get("device_mac"));
            assertEquals(USER, m.get("userid"));
            data += m.get("data");
        }
        assertTrue(data, data.contains("\"bpHp\":\"118\"") && data.contains("\"sleep\":\"420\""));
    }

    // A plain sync sends only readings newer than the last sync; a forced one sends them all again.
    @Test
    public void plainSyncSkipsSyncedReadingsForcedSyncResends() throws Exception {
        open_connected();
        call("sync_data");
        js.clear();
        call("sync_data");
        assertEquals(Arrays.asList("javascript:status_box_show(2);"), js);

        call("sync_data", "1");
        assertEquals(3, js("javascript:data_back(").size());
        await(() -> site.stored("measure").size() == 6);
    }

    // The band's commands answer on the page; the alarms come back from the band.
    @Test
    public void commandsAndAlarmsReachTheBand() throws Exception {
        open_connected();
        call("find_wristband");
        call("camera_control");
        call("notification");
        call("alarmClocks");
        assertEquals(Arrays.asList("javascript:cmd_back(\"find_wristband\");", "javascript:cmd_back(\"camera_control\");",
                "javascript:cmd_back(\"notification\");"), js.subList(0, 3));
        assertTrue(js.get(3), js.get(3).startsWith("javascript:alarm_back(") && js.get(3).contains("07:30"));
    }

    // A measurement's result reaches the page and the site; one stopped first gives no result.
    @Test
    public void measurementResultIsShownAndUploadedUnlessStopped() throws Exception {
        open_connected();
        call("run_heart_rate", "true");
        assertTrue(js.isEmpty());
        later(BandPerformer.MEASURE_MS);
        assertEquals(1, js.size());
        assertTrue(js.get(0), js.get(0).startsWith("javascript:data_back(") && js.get(0).contains("\\\"hrRate\\\":\\\"75\\\""));
        await(() -> site.stored("measure").size() == 1);

        call("run_bp");
        call("stop_bp");
        later(BandPerformer.MEASURE_MS);
        call("run_heart_rate", "true");
        call("run_heart_rate", "false");
        later(BandPerformer.MEASURE_MS);
        assertEquals(Arrays.asList("javascript:cmd_back(\"stop_bp\");", "javascript:cmd_back(\"stop_heart_rate\");"), js.subList(1, js.size()));
        Thread.sleep(300);
        assertEquals(1, site.stored("measure").size());
    }

    // Without a connected band every band call tells the page the link failed, and nothing is uploaded.
    @Test
    public void bandCallsFailWhenNotConnected() throws Exception {
        open();
        js.clear();
        for (String c : new String[]{"sync_data", "alarmClocks", "find_wristband", "run_bp"}) {
            call(c);
        }
        call("run_heart_rate", "true");
        later(BandPerformer.MEASURE_MS);
        assertEquals(5, js("javascript:link_fail();").size());
        assertEquals(5, js.size());
        assertTrue(site.stored("measure").isEmpty());
    }
}
