// Stand-in for the JPush SDK (not served by any registry): a notification the user opened; the app only
// names the type, as no notification is ever shown to open.
package cn.jpush.android.api;

public class NotificationMessage {
}
