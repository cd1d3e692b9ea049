// Stand-in for the Sobot customer-service SDK (not served by any registry): there is no chat session to leave.
package com.sobot.chat;

import android.content.Context;

public class SobotApi {

    public static void exitSobotChat(Context context) {
    }
}
