/*
 * Callback that receives an incoming push payload together with the name of the app it targets.
 */
package sollerix.lib.fcm;

public interface MessageListener {
    void onMessage(String appName, MessagePayload payload);
}
