/*
 * Lazily created singleton that records which HUB_SRV a server attempt ended on, whether that
 * attempt failed, and whether one is still in progress. setDoneHubSrvIdx stores a result.
 * initEvraRenSrvIndexStatus resets the result to no server and failed and leaves the processing
 * flag untouched.
 */
package com.evraren.api;

class EvraRenSrvIndexStatus {
    private HUB_SRV mDoneHubSrvIdx = null;
    /**
     * Starts true, so before any result is recorded the status reads as failed.
     */
    private boolean mIsFailedHubSrvIdx = true;
    private boolean mIsProcessing = false;

    private EvraRenSrvIndexStatus() {}

    private static EvraRenSrvIndexStatus sInstance = null;

    public static EvraRenSrvIndexStatus getInstance() {
        if(sInstance == null) {
            sInstance = new EvraRenSrvIndexStatus();
        }
        return sInstance;
    }

    public void initEvraRenSrvIndexStatus() {
        mDoneHubSrvIdx = null;
        mIsFailedHubSrvIdx = true;
    }

    public void setDoneHubSrvIdx(HUB_SRV index, boolean isFail) {
        mDoneHubSrvIdx = index;
        mIsFailedHubSrvIdx = isFail;
    }

    public HUB_SRV getDoneHubSrvIdx() {
        return mDoneHubSrvIdx;
    }

    public boolean getIsFailedHubSrvIdx() {
        return mIsFailedHubSrvIdx;
    }

    public boolean getIsProcessing() {
        return mIsProcessing;
    }

    public void setIsProcessing(boolean isProcess) {
        mIsProcessing = isProcess;
    }
}
