// Stand-in for the ADSuyi ads SDK (not served by any registry): a short toast.
package cn.admobiletop.adsuyi.util;

import android.content.Context;
import android.widget.Toast;

public class ADSuyiToastUtil {

    public static void show(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
