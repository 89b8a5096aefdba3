package com.telnovia.g2.core;

import com.telnovia.stubserver.ClubServer;

import java.io.IOException;

/**
 * The application class in tests (Robolectric uses Test + the manifest's application class when
 * it exists): starts the shared back-end replacement before Utils loads, so that the API URLs Utils
 * reads once (club.api.url) point at it in every test class, whichever runs first.
 */
public class TestAltBeaconMonitor extends AltBeaconMonitor {

	@Override
	public void onCreate() {
		try {
			ClubServer.shared();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		super.onCreate();
	}
}
