package com.telvivan.internal;

import adserver.AdServer;

/**
 * Starts the ad network's stand-in server once and points env 0 of the SDK's bootstrap URLs at
 * it, so that no run or test reaches the hosts that BootstrapUrls names.
 */
public final class StandInNetwork {

	private static AdServer server;

	public static synchronized AdServer server() throws Exception {
		if (server == null) {
			server = new AdServer(0, AdServer.defaultCatalog());
			SdkSettings.bootstrapUrls.put(0, server.url("/bootstrap"));
		}
		return server;
	}
}
