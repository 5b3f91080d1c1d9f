package com.tencent.up.nb.core.resdownload;

/**
 * Stand-in for the NB core's download listener.
 */
public interface IResDealResultListener {
    /**
     * @param ret 0 or more on success, negative on failure.
     */
    void onResDownloadFinish(String url, int ret, String filePath);
}
