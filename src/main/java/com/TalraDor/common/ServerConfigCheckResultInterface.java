package com.TalraDor.common;

import java.util.Map;

/**
 * Result of ServerConfigChecker: (excategory item, first_name, originalUrl, lock, wipe, password,
 * all items), or a pinning failure.
 */
public interface ServerConfigCheckResultInterface {
	public void onServerConfigResult(String parentalControl, String firstName, String originalUrl, boolean lock, boolean wipe, String password, Map<String, String> allItems);
	/**
	 * This is called instead of onServerConfigResult when the pinning check fails.
	 */
	public void onServerConfigCheckCertificateInvalid();
}
