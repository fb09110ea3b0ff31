/*
 * Strings that the camera SDK takes.
 */
package cn.valririo.xundian.vstarcam;

public class Utils {

    /**
     * The P2P server string that StartPPPPExt takes for a DID. The project holds one such string,
     * the init string that IPCameraController passes to PPPPInitialOther, so every DID gets it.
     */
    public static String getPPPPString(String did) {
        return "ADCBBFAOPPJAHGJGBBGLFLAGDBJJHNJGGMBFBKHIBBNKOKLDHOBHCBOEHOKJJJKJBPMFLGCPPJMJAPDOIPNL";
    }
}
