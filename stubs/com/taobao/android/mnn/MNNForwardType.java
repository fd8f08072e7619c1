package com.taobao.android.mnn;

/** Stand-in for the MNN model engine (not served by any registry): the forward backends used. */
public enum MNNForwardType {
    FORWARD_CPU(0);

    public final int type;

    MNNForwardType(int type) {
        this.type = type;
    }
}
