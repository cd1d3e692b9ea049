// Stand-in for the ADSuyi ads SDK (not served by any registry): an ad that was served; none ever is.
package cn.admobiletop.adsuyi.ad.data;

public class ADSuyiAdInfo {
}
