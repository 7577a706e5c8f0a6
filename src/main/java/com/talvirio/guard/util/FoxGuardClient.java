/*
 * A single shared instance whose only job is to return the object given by FoxGuardService's own
 * static getter.
 */
package com.talvirio.guard.util;

import com.talvirio.guard.service.FoxGuardService;

/**
 * 服务器接口的入口
 */
public class FoxGuardClient {
	private static final FoxGuardClient sClient = new FoxGuardClient();

	public static FoxGuardClient getInstance() {
		return sClient;
	}

	public FoxGuardService getFoxGuardService() {
		return FoxGuardService.getFoxGuardService();
	}
}
