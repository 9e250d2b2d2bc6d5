/*
 * Reads card tracks through MagCard from TerminalStandIn, where swipe scripts the tracks and
 * damagedHead a corrupted read, and checks the return code after each vReadMagCardData.
 */
package com.cynevio.api;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class MagCardTest extends TerminalTest {

	/**
	 * Reused by LicenceCheckTest for its demo-mode swipe.
	 */
	static final String TRACK1 = "%B4111111111111111^DOE/JOHN^2812?";
	static final String TRACK2 = ";4111111111111111=2812101?";

	MagCard magCard;

	@Before
	public void licensedCardReader() throws Exception {
		licensed();
		magCard = new MagCard(setup, out, in);
	}

	@Test
	public void readsBothTracksOfASwipedCard() {
		terminal.swipe(TRACK1, TRACK2);
		magCard.vReadMagCardData(5000);
		assertEquals(MagCard.MAG_SUCCESS, magCard.iGetReturnCode());
		assertEquals(TRACK1, magCard.sGetTrack1Data());
		assertEquals(TRACK2, magCard.sGetTrack2Data());
	}

	@Test
	public void noSwipeInTimeTimesOut() {
		// A short timeout with no swipe scripted; after a timeout, track 1 reads as an empty
		// string, not null.
		magCard.vReadMagCardData(300);
		assertEquals(MagCard.MAG_TIME_OUT, magCard.iGetReturnCode());
		assertEquals("", magCard.sGetTrack1Data());
	}

	@Test
	public void badLrcIsAnLrcError() {
		terminal.damagedHead = true;
		terminal.swipe(TRACK1, TRACK2);
		magCard.vReadMagCardData(5000);
		assertEquals(MagCard.MAG_LRC_ERROR, magCard.iGetReturnCode());
	}

	@Test
	public void swipeErrorRecordGivesNoData() {
		// Null tracks give the no-data code rather than empty tracks.
		terminal.swipe(null, null);
		magCard.vReadMagCardData(5000);
		assertEquals(MagCard.MAG_NO_DATA, magCard.iGetReturnCode());
	}

	@Test
	public void timeoutBelowOneIsAParameterError() {
		// Zero is below the allowed minimum of one.
		magCard.vReadMagCardData(0);
		assertEquals(MagCard.MAG_PARAM_ERROR, magCard.iGetReturnCode());
	}
}
