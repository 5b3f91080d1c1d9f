package com.tencent.grobot.gcloud.account;

/**
 * The game's MSDK account, as JNIManager.getMSDKAccount hands it over.
 */
public class MSDKAccount {
}
