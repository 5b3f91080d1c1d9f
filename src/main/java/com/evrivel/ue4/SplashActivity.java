package com.evrivel.ue4;
public class SplashActivity extends android.app.Activity {
    public void finishAuthorityFlow() {}
    public void forceStartGameActivity() {}
}
