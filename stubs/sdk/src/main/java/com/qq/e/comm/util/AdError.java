// Stand-in for the Tencent GDT ads SDK (not served by any registry): why no ad was served; the app only names
// the type in its UnifiedBannerADListener.
package com.qq.e.comm.util;

public class AdError {
}
