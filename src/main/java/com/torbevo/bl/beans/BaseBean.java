package com.torbevo.bl.beans;

import java.io.Serializable;

/**
 * The envelope of the OkGo answers; subclasses add their own data.
 */
public class BaseBean implements Serializable {
    /**
     * Stays -1 when the answer has no code, so a missing code never counts as success.
     */
    private int code = -1;
    public String message;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public boolean isSuccess() {
        return code == 0;
    }
}
