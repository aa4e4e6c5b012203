/*
 * Shows a fixed access-denied screen. Pressing back restarts MainActivity in a fresh task with an
 * EXIT extra set to true, then lets the default back handling close this screen.
 */
package ru.elbedex.kinescope;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.IntentCompat;

import ru.elbedex.homevideo.R;

public class AccessDenied extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_access_denied);
    }

    @Override
    public void onBackPressed() {
        // makeRestartActivityTask clears the existing task so that MainActivity becomes its root.
        Intent mainIntent = IntentCompat.makeRestartActivityTask(new Intent(getApplicationContext(),MainActivity.class).getComponent());
        mainIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        mainIntent.putExtra("EXIT", true);
        startActivity(mainIntent);
        super.onBackPressed();
    }
}
