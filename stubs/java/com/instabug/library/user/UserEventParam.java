package com.instabug.library.user;

/** Stand-in for Instabug's UserEventParam (Instabug's served artifact is an empty shell). */
public class UserEventParam {
    private String key;
    private String value;

    public UserEventParam setKey(String key) {
        this.key = key;
        return this;
    }

    public UserEventParam setValue(String value) {
        this.value = value;
        return this;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
