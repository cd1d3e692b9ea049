// Stand-in for the Alipay SDK (not served by any registry): there is one environment, so the setting changes nothing.
package com.alipay.sdk.app;

public class EnvUtils {

    public enum EnvEnum { ONLINE }

    public static void setEnv(EnvEnum env) {
    }
}
