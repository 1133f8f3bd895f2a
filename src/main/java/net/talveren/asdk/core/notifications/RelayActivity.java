package net.talveren.asdk.core.notifications;

import android.app.Activity;
import android.os.Bundle;

import net.talveren.asdk.core.notifications.ui.NotificationPage;

/**
 * A screenless trampoline to the notification board (the click target of in-app banners).
 */
public class RelayActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NotificationPage.launch(this);
        finish();
    }
}
