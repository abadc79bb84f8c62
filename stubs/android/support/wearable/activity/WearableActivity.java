// Stand-in for the Wearable Support library's WearableActivity (watch host): a plain Activity.
package android.support.wearable.activity;

import android.app.Activity;

public class WearableActivity extends Activity {
}
