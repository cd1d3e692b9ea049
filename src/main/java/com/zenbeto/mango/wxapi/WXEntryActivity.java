/*
 * Activity that takes all its behaviour from WXCallbackActivity.
 */
package com.zenbeto.mango.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity
{
}
