/*
 * Lazily created process-wide singleton holding the active pay handler, app id and last result
 * code.
 */
package com.zenbeto.mango.wxapi;

class PayState
{
	PayCallback handler;
	String appId = null;
	int errCode;

	private PayState() { handler = null; }

	private static class Holder
	{
		private static final PayState INSTANCE = new PayState();
	}

	static PayState getInstance()
	{
		return Holder.INSTANCE;
	}

}
