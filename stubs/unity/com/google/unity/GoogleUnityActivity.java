// Stand-in for Google's Unity activity, which the Unity player provides: a plain Activity.
package com.google.unity;

import android.app.Activity;

public class GoogleUnityActivity extends Activity {
}
