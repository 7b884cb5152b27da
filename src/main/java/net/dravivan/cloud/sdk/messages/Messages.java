/*
 * Declares the user-facing strings a locale must supply: a recommendation title, loading text and
 * missing-key notice.
 */
package net.dravivan.cloud.sdk.messages;

public interface Messages {

	String getRecommendedTitle();

	String getLoadingText();

	String getMissingKeyMessage();

}
