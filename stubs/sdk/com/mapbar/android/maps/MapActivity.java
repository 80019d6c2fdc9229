// Stand-in for the Mapbar map SDK, which cannot be had here: only the members the app calls.
package com.mapbar.android.maps;

import android.app.Activity;

/** The activity that hosts a MapView. */
public class MapActivity extends Activity {
}
