package com.selberia.radiotegal;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the tests that run the app: the podcast server stand-in with the proxy pointed at it,
 * the media info a device's decoder reports, and the host that runs the app's services.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    final Application app = RuntimeEnvironment.getApplication();
    PodcastServer server;
    Host host;

    @Before
    public void startHost() throws Exception {
        server = Fixtures.startServer();
        Fixtures.decodeMedia();
        host = new Host();
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * The local broadcasts of these actions (category DEFAULT) from now on, in order.
     */
    List<Intent> record(String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }
}
