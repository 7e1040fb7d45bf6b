// Stand-in for the Presage ad SDK's ad callbacks: no ad server here.
package io.presage.utils;

public interface IADHandler {
	void onAdFound();

	void onAdNotFound();

	void onAdClosed();

	void onAdError(int code);

	void onAdDisplayed();
}
