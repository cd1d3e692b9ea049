/*
 * Starts walking directions between two named points in one of three map apps. Each method checks
 * whether that app's package is installed and launches its URI scheme, or else opens an equivalent
 * web URL. Coordinates arrive as strings and go into the URIs verbatim, while place names are
 * URI-encoded. When no activity can open the web URL, the link is copied to the clipboard and a
 * toast is shown. The Baidu path first converts both points with convertCoordinate.
 */
package com.pelmebex.navigation;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/* ==================================================================
    # 地图导航: 动态启动高德、腾讯、百度地图
================================================================== */
public class MapNavigator {
    /**
     * Lists every installed package with flags 0 and checks for an exact name match; a null list
     * yields false.
     */
    private static boolean isAppInstalled(Context context, String pkgName) {
        List<PackageInfo> packageInfos = context.getPackageManager().getInstalledPackages(0);
        List<String> packageNames = new ArrayList<>();
        if (packageInfos != null) {
            for (PackageInfo packageInfo : packageInfos)
                packageNames.add(packageInfo.packageName);
        }
        return packageNames.contains(pkgName);
    }

    public static void navigateAmap(Context context, String location, String slat, String slon, String dname, String dlat, String dlon) {
        if (isAppInstalled(context, "com.autonavi.minimap")) {
            // Any exception from building or starting the intent is swallowed, so a failed launch
            // does nothing visible.
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("androidamap://route?sourceApplication=示例应用&slat=" + slat + "&slon=" + slon + "&sname=" + Uri.encode(location) + "&dlat=" + dlat + "&dlon=" + dlon + "&dname=" + Uri.encode(dname) + "&dev=0&t=4"));
                context.startActivity(intent);
            } catch (Exception ignored) {
            }
        } else {
            // The web route puts longitude before latitude in from and to, unlike the app URI,
            // which passes them as separate parameters.
            openOrCopyUrl(context, "http://uri.amap.com/navigation?from=" + slon + "," + slat + "," + Uri.encode(location) + "&to=" + dlon + "," + dlat + "," + Uri.encode(dname) + "&mode=walk&policy=0&coordinate=gaode&src=示例应用&callnative=1");
        }
    }

    public static void navigateTencent(Context context, String location, String slat, String slon, String dname, String dlat, String dlon) {
        if (isAppInstalled(context, "com.tencent.map")) {
            try {
                Intent intent = new Intent();
                // Here fromcoord and tocoord are latitude,longitude pairs.
                intent.setData(Uri.parse("qqmap://map/routeplan?type=walk&from=" + Uri.encode(location) + "&fromcoord=" + slat + "," + slon + "&to=" + Uri.encode(dname) + "&tocoord=" + dlat + "," + dlon));
                context.startActivity(intent);
            } catch (Exception ignored) {
            }
        } else {
            openOrCopyUrl(context, "http://apis.map.qq.com/uri/v1/routeplan?type=walk&from=" + Uri.encode(location) + "&fromcoord=" + slat + "," + slon + "&to=" + Uri.encode(dname) + "&tocoord=" + dlat + "," + dlon + "&policy=0&referer=示例应用");
        }
    }

    public static void navigateBaidu(Context context, String location, String slat, String slon, String dname, String dlat, String dlon) {
        // Parsing runs outside any try, so a null or non-numeric coordinate string throws to the
        // caller; longitude goes in first and comes back at index 0.
        Double[] start = convertCoordinate(Double.parseDouble(slon), Double.parseDouble(slat));
        Double[] end = convertCoordinate(Double.parseDouble(dlon), Double.parseDouble(dlat));
        double s_lat = start[1];
        double s_lon = start[0];
        double e_lat = end[1];
        double e_lon = end[0];
        if (isAppInstalled(context, "com.baidu.BaiduMap")) {
            try {
                Intent intent = new Intent();
                intent.setData(Uri.parse("baidumap://map/direction?region=" + Uri.encode(location) + "&origin=" + s_lat + "," + s_lon + "&destination=" + e_lat + "," + e_lon + "&mode=walking"));
                context.startActivity(intent);
            } catch (Exception ignored) {
            }
        } else {
            // These converted values are the ones the URL declares as coord_type=bd09ll.
            openOrCopyUrl(context, "http://api.map.baidu.com/direction?origin=latlng:" + s_lat + "," + s_lon + "|name:" + Uri.encode(location) + "&destination=latlng:" + e_lat + "," + e_lon + "|name:" + Uri.encode(dname) + "&region=中国&mode=walking&coord_type=bd09ll&output=html&src=示例应用");
        }
    }

    private static void openOrCopyUrl(Context context, String url) {
        // The URL is trimmed only for parsing; the clipboard receives the untrimmed string.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()));
        // resolveActivity returns null when no installed activity handles the intent.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            ClipData clipData = ClipData.newPlainText("newPlainTextLabel", url);
            ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(clipData);
            Toast.makeText(context, "已复制链接，打开浏览器查看", Toast.LENGTH_SHORT).show();
        }
    }

    // 52.35987755982988 == PI * 3000 / 180
    private static Double[] convertCoordinate(Double longitude, Double latitude) {
        // Rotates and scales the point in polar form and then adds fixed offsets; for input (0,
        // 0), z is 0 and theta is 0.000003, so the result is (0.0065, 0.006).
        Double bd[] = new Double[2];
        double x = longitude, y = latitude;
        double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * 52.35987755982988);
        double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * 52.35987755982988);
        bd[0] = z * Math.cos(theta) + 0.0065;
        bd[1] = z * Math.sin(theta) + 0.006;
        return bd;
    }
}
