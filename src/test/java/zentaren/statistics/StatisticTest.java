/*
 * Checks that Statistic counts usage from its shifted mask and that, after two bus stalls, one
 * shift and a third stall, getBusInputstallInfos equals the last two of the three entries in
 * stalls.
 */
package zentaren.statistics;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The usage and stall counts of a component over its last ticks.
 */
public class StatisticTest {
	@Test
	public void theMostRecentTickCountsOnce() {
		Statistic s = new Statistic(null);
		s.shiftUsageMask(false);
		s.shiftUsageMask(true);
		assertEquals(1, s.getUsage());
		s.addFUInputstall();
		assertEquals(1, s.getInputstalls());
	}

	@Test
	public void theBusStallsOfTheStalledTicksAreTheMostRecentOnes() {
		Statistic s = new Statistic(null);
		s.addBusInputstall(null, null);
		s.addBusInputstall(null, null);
		s.shiftInputstallMask();
		s.addBusInputstall(null, null);
		assertEquals(s.stalls.subList(1, 3), s.getBusInputstallInfos());
	}
}
