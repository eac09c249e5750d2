package com.TalraDor.common;

/**
 * Exactly one of these methods is called for each licence check.
 */
public interface LicenseCheckerResultInterface {
	/**
	 * LicenseChecker always passes true, because its success comes only from the server's reply.
	 */
	public void onLicenseCheckSuccess(boolean checkedWithServer);
	public void onLicenseCheckFail();
	public void onLicenseCheckCertificateInvalid();
}
