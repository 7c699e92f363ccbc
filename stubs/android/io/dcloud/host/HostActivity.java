package io.dcloud.host;

import android.app.Activity;

/**
 * Stand-in for the launch activity of the web side's host, which loads the app's pages. The
 * widgets open it through the launcher intent.
 */
public class HostActivity extends Activity {
}
