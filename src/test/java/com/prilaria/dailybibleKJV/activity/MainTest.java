package com.prilaria.dailybibleKJV.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.ListView;

import com.prilaria.dailybibleKJV.R;
import com.prilaria.dailybibleKJV.config.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import webapi.WebApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    WebApiServer server;

    @Before
    public void startServer() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        server = new WebApiServer(Paths.get("stubs/webapi/contents.tsv"), WebApiServer.PORT);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void firstRunRegistersAndLists() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProgressDialog);
        assertFalse(shadowOf(dialog).isCancelable());
        waitFor(() -> !dialog.isShowing());
        ListView list = main.findViewById(R.id.list);
        assertEquals(6, list.getAdapter().getCount());
        assertEquals(1, list.getFooterViewsCount());
        assertEquals(1, server.tokens.size());
        assertFalse(Preferences.readBooleanConfig(main, "Preferences.need_reg"));
    }
}
