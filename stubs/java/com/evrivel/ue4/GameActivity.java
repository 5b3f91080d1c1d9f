package com.evrivel.ue4;

import android.app.Activity;

/**
 * Stand-in for the engine's game activity, which SplashActivity starts once consent is done.
 */
public class GameActivity extends Activity {
}
