/*
 * Robolectric tests that reach the core only through the static native calls of
 * NativeFunctionsHolder and PenReader. The first test sets the free storage and runs
 * PenReader.InitCore before any core call. It then narrows the active character sets and checks
 * prefix lookup, adding a user word and reading it back. The second test checks that the serial
 * and lock checks refuse what they are given.
 */
package com.cyrilor.PenReaderSerial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cyrilor.PenNative.NativeFunctionsHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** NativeFunctionsHolder and the licence check: the static native calls reach the core. */
@RunWith(RobolectricTestRunner.class)
public class NativeCoreTest {

	@Test
	public void nativeFunctionsHolderReachesTheCore() {
		Context context = RuntimeEnvironment.getApplication();
		// Free storage is set before InitCore so the setup sees 64 × 1024 × 1024 = 67,108,864
		// bytes.
		ImeHost.setFreeStorage(64L * 1024 * 1024);
		PenReader.InitCore(context);
		assertEquals(0, NativeFunctionsHolder.crSetActiveCharSets(new char[] { 5 }, 0));

		char[][] words = new char[3][];
		// The array has room for exactly the three words expected; a slot the call left null would
		// make new String(word) in the loop throw.
		assertEquals(3, NativeFunctionsHolder.crGetWordsByPrefix("th".toCharArray(), 2, words));
		for (char[] word : words)
			assertTrue(new String(word), new String(word).startsWith("th"));

		assertEquals(0, NativeFunctionsHolder.crAddWord("zorbix".toCharArray(), 6));
		// The same word added a second time returns 2 instead of 0, so the code tells a repeat
		// from a first add.
		assertEquals(2, NativeFunctionsHolder.crAddWord("zorbix".toCharArray(), 6));
		assertEquals("zorbix", new String(NativeFunctionsHolder.crLoadUserWords(5)[0]));
	}

	@Test
	public void theLicenceCheckRefusesEverySerial() {
		// A well-formed-looking serial and an empty one both give false, and crSetLockall answers
		// a four-letter key with a non-zero code.
		assertFalse(PenReader.CheckSN("0000-0000-0000"));
		assertFalse(PenReader.CheckSN(""));
		assertTrue(NativeFunctionsHolder.crSetLockall("ABCD".toCharArray()) != 0);
	}
}
