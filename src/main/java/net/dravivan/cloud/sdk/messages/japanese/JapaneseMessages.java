/*
 * Supplies the Messages strings as constant literals, so instances hold no state and any instance
 * returns identical text.
 */
package net.dravivan.cloud.sdk.messages.japanese;

import net.dravivan.cloud.sdk.messages.Messages;

public final class JapaneseMessages implements Messages {

	@Override
	public String getRecommendedTitle() {
		return "あなたにおすすめのアプリ！";
	}

	@Override
	public String getLoadingText() {
		return "Now Loading..";
	}
	
	@Override
	public String getMissingKeyMessage() {
		// The embedded newline puts AndroidManifest.xml on its own second line.
		return "appc_media_keyが設定されていません\n(AndroidManifest.xml)";
	}

}
