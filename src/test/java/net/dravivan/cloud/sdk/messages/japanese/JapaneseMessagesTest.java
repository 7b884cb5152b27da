/*
 * Checks that the Japanese message set returns these exact strings for the recommendation title,
 * the loading text and the missing-key notice.
 */
package net.dravivan.cloud.sdk.messages.japanese;

import static org.junit.Assert.assertEquals;

import net.dravivan.cloud.sdk.messages.Messages;

import org.junit.Test;

public class JapaneseMessagesTest {

	@Test
	public void japaneseTexts() {
		Messages messages = new JapaneseMessages();
		assertEquals("あなたにおすすめのアプリ！", messages.getRecommendedTitle());
		// The loading text is expected in English, even in the Japanese set.
		assertEquals("Now Loading..", messages.getLoadingText());
		assertEquals("appc_media_keyが設定されていません\n(AndroidManifest.xml)", messages.getMissingKeyMessage());
	}
}
