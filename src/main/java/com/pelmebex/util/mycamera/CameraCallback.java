/*
 * Callback that reports whether an operation succeeded, with an error message.
 */
package com.pelmebex.util.mycamera;

public interface CameraCallback
{
	void onResult(boolean isSuccess, String errMsg);
}
