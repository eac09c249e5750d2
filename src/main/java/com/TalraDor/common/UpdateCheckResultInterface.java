/*
 * Receives the outcome of UpdateChecker, one method per check.
 */
package com.TalraDor.common;

public interface UpdateCheckResultInterface {
	public void onUpdateNoUpdateNeeded(boolean byserver);
	public void onUpdateRecommended();
	public void onUpdateMandatory();
	public void onUpdateCertificateInvalid();
}
