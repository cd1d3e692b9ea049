// Stand-in for the Umeng share SDK (not served by any registry): the settings are accepted and change nothing.
package com.umeng.socialize;

public class UMShareConfig {

    public static final int AUTH_TYPE_SSO = 1;

    public UMShareConfig isNeedAuthOnGetUserInfo(boolean need) {
        return this;
    }

    public UMShareConfig isOpenShareEditActivity(boolean open) {
        return this;
    }

    public UMShareConfig setSinaAuthType(int type) {
        return this;
    }

    public UMShareConfig setFacebookAuthType(int type) {
        return this;
    }
}
