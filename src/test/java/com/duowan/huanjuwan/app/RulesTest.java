/*
 * Checks the rules the app rests on, calling its helpers directly. The version check compares
 * numbers, and bet options are parsed from a delimited string. Sixty who-is-spy rounds are dealt
 * and matched against the bundled word pairs. The storage authorization string is compared with
 * signatures worked out apart.
 */
package com.duowan.huanjuwan.app;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.duowan.huanjuwan.app.bs2client.Bs2ClientUtil;
import com.duowan.huanjuwan.app.bs2client.Bucket;
import com.duowan.huanjuwan.app.common.UpdateUtils;
import com.duowan.huanjuwan.app.models.GambleHotManager;
import com.duowan.huanjuwan.whoisspyoffline.GameModel;

/** The rules that the app rests on: version compare, bet options, who-is-spy dealing, the storage signature. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends TestHost {

	@Test
	public void updateWhenTheServerVersionIsHigherAsANumber() throws Exception {
		assertTrue(UpdateUtils.isNeedUpdate("1", "2"));
		// The compare is numeric: "10" is higher than "9" even though it sorts lower as a string.
		assertTrue(UpdateUtils.isNeedUpdate("9", "10"));
		assertFalse(UpdateUtils.isNeedUpdate("2", "2"));
		assertFalse(UpdateUtils.isNeedUpdate("3", "2"));
		// An empty server version never asks for an update.
		assertFalse(UpdateUtils.isNeedUpdate("1", ""));
	}

	@Test
	public void betOptionsInOrderWithoutIndexOrBlanks() {
		List<String> got = new ArrayList<String>();
		// Entries are split on ';', index prefixes and surrounding spaces are dropped, the blank
		// entry is skipped, and an entry without an index is kept.
		for (GambleHotManager.GambleOption o : GambleHotManager.getOptionsArrayWithIndex("1:会下;2:不会下; ;3: 看情况 ;随便")) {
			got.add(o.description);
		}
		assertEquals(List.of("会下", "不会下", "看情况", "随便"), got);
		// A null input gives an empty list, not null.
		assertTrue(GambleHotManager.getOptionsArrayWithIndex(null).isEmpty());
	}

	@Test
	public void whoIsSpyDealsTheSpyWordToSpyCountSeats() throws Exception {
		Set<String> pairs = new HashSet<String>();
		BufferedReader r = new BufferedReader(new InputStreamReader(
				RuntimeEnvironment.getApplication().getAssets().open("whoisspy_words.txt"), "UTF-8"));
		for (String line; (line = r.readLine()) != null;) {
			// Spaces are removed so each pair line matches the "civilian,spy" string built below.
			pairs.add(line.replace(" ", ""));
		}
		r.close();
		GameModel game = GameModel.getInstance(RuntimeEnvironment.getApplication());
		Set<String> firstSeat = new HashSet<String>();
		for (int round = 0; round < 60; round++) {
			// Six seats with two spies: each round must deal four civilian words and two spy
			// words.
			game.Init(6, 2);
			List<String> words = new ArrayList<String>();
			for (int seat = 0; seat < 6; seat++) {
				words.add(game.getWordAndIdentity());
				// Each saved picture moves the deal to the next seat; after six seats nothing is
				// left to deal.
				assertTrue(game.SaveImg(null));
			}
			assertNull(game.getWordAndIdentity());
			Set<String> two = new HashSet<String>(words);
			assertEquals(2, two.size());
			String spy = null, civilian = null;
			for (String w : two) {
				// In a six-seat, two-spy round, the word dealt exactly twice is the spy word.
				if (words.stream().filter(w::equals).count() == 2) {
					spy = w;
				} else {
					civilian = w;
				}
			}
			assertEquals(4, words.stream().filter(civilian::equals).count());
			assertTrue(civilian + "," + spy, pairs.contains(civilian + "," + spy));
			// Seat 0's role is recorded for every round; over 60 rounds it must have been both
			// roles.
			firstSeat.add(words.get(0).equals(spy) ? "spy" : "civilian");
		}
		// the spy seats change from round to round
		assertEquals(2, firstSeat.size());
	}

	@Test
	public void storageSignatureIsTheHmacOfMethodBucketPathAndExpiry() throws Exception {
		Bucket bucket = new Bucket("hjw-video", "ak-test", "sk-test");
		// HMAC-SHA1 with key "sk-test" of "PUT\nhjw-video\nvideo/1.mp4\n1400000000\n", worked out apart
		assertEquals("ak-test:FzRPB0z5r8Ww7V1iqijMNRkTHmA=:1400000000",
				Bs2ClientUtil.getAuthorization("PUT", "video/1.mp4", "1400000000", bucket));
		// The header is access key, base64 signature and expiry joined by ':'; the method is part
		// of the signed string, so DELETE gives a different signature.
		assertEquals("ak-test:YA1i0daCRw8OrXIe0P1iPc5aJMg=:1400000000",
				Bs2ClientUtil.getAuthorization("DELETE", "video/1.mp4", "1400000000", bucket));
	}
}
