/*
 * Constants for push setup: the UMeng app key and message secret, plus the Xiaomi id and key, read
 * by UMengPlugin during registration.
 */
package cn.valririo.xundian;

public class AppConfig {

    /**
     * 友盟推送的App信息
     */
    public static final String UMENG_APP_KEY = "YOUR_UMENG_APP_KEY";
    public static final String UMENG_MESSAGE_SECRET = "YOUR_UMENG_MESSAGE_SECRET";

    /**
     * 小米推送id
     */
    public static final String XIAOMI_ID = "YOUR_XIAOMI_APP_ID";
    public static final String XIAOMI_KEY = "YOUR_XIAOMI_APP_KEY";


}
