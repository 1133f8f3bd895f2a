package net.talveren.asdk.api.ui;

import java.io.Serializable;

/**
 * The payload a page hands back when it closes the dashboard (extra "CloseMessage").
 */
public class CloseMessage implements Serializable {
    private static final long serialVersionUID = 1L;
    private String mData;

    public CloseMessage() {
    }

    public void setData(String json) {
        mData = json;
    }

    public String getData() {
        return mData;
    }
}
