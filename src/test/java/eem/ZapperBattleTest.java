/*
 * Runs one five-round battle of zapper against sample.Fire in the real Robocode engine before any
 * test, then checks what that battle left behind. A turn listener copies zapper's printed output
 * into one buffer and counts turns, wall contact, distance moved and how often the radar points
 * away from the living enemy; the completion event keeps zapper's results. Every test reads these
 * static fields, and most search the output text through all(), so they depend on zapper's exact
 * log wording.
 */
package eem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.RobotSpecification;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.IRobotSnapshot;
import robocode.control.snapshot.RobotState;
import robocode.util.Utils;

//one battle in the real engine against sample.Fire serves every test below
public class ZapperBattleTest {
	static final int ROUNDS = 5;
	static RobotSpecification[] robots;
	static BattleResults results;
	static StringBuilder out = new StringBuilder();
	static int turns = 0, wallTurns = 0;
	static int[] radarTurns = new int[ROUNDS], radarOffTurns = new int[ROUNDS];
	static double travelled = 0;

	@BeforeClass
	public static void fight() {
		RobocodeEngine engine = new RobocodeEngine(new File("target"));
		// Snapshot robots and indexed results follow this order, so index 0 is zapper and index 1
		// is sample.Fire throughout.
		robots = engine.getLocalRepository("eem.zapper*,sample.Fire");
		engine.addBattleListener(new BattleAdaptor() {
			IRobotSnapshot last = null;

			public void onTurnEnded(TurnEndedEvent e) {
				IRobotSnapshot me = e.getTurnSnapshot().getRobots()[0];
				IRobotSnapshot enemy = e.getTurnSnapshot().getRobots()[1];
				out.append(me.getOutputStreamSnapshot());
				turns++;
				if (me.getState() == RobotState.HIT_WALL) {
					wallTurns++;
				}
				// Skipping the first turns of each round matters because last still holds where
				// the bot ended the previous round, and that jump would be counted as travel.
				if (last != null && e.getTurnSnapshot().getTurn() > 1) {
					travelled += Math.hypot(me.getX() - last.getX(), me.getY() - last.getY());
				}
				last = me;
				//the first spin finds the enemy within 8 turns
				if (e.getTurnSnapshot().getTurn() > 10 && enemy.getState() != RobotState.DEAD) {
					int round = e.getTurnSnapshot().getRound();
					radarTurns[round]++;
					// atan2 of dx over dy gives a bearing clockwise from north, as getRadarHeading
					// uses; normalRelativeAngle folds the difference into -π..π, so 50° left or
					// right of the enemy both count as off.
					double bearing = Math.atan2(enemy.getX() - me.getX(), enemy.getY() - me.getY());
					if (Math.abs(Utils.normalRelativeAngle(bearing - me.getRadarHeading())) > Math.PI / 4) {
						radarOffTurns[round]++;
					}
				}
			}

			public void onBattleCompleted(BattleCompletedEvent e) {
				results = e.getIndexedResults()[0];
			}
		});
		// The true argument blocks until the battle ends, so every static field is filled before
		// the first test runs.
		engine.runBattle(new BattleSpecification(ROUNDS, new BattlefieldSpecification(800, 600), robots), true);
		engine.close();
	}

	static List<String> all(String regex) {
		List<String> found = new ArrayList<String>();
		Matcher m = Pattern.compile(regex).matcher(out);
		while (m.find()) {
			found.add(m.group(1));
		}
		return found;
	}

	@Test
	public void fightsEveryRoundAndWinsMost() {
		assertEquals("eem.zapper*", robots[0].getName());
		assertFalse(out.toString(), out.toString().contains("Exception"));
		assertEquals(ROUNDS, all("(Round ended)").size());
		// ROUNDS / 2 is integer division, 2, so at least 3 of 5 rounds must be won.
		assertTrue("rounds won: " + results.getFirsts(), results.getFirsts() > ROUNDS / 2);
	}

	@Test
	public void keepsMovingAndOffTheWalls() {
		assertTrue("travelled " + travelled, travelled > 3 * turns);
		// Fewer than one turn in 200 may show wall contact, for example under 10 of 2000 turns.
		assertTrue("turns at a wall: " + wallTurns, wallTurns * 200 < turns);
	}

	//a skipped turn, most often in the first round while the JVM warms up, can stop the radar
	//off the enemy until their motion brings it back, so most rounds and not all must keep it on
	@Test
	public void radarStaysOnTheEnemy() {
		int locked = 0;
		for (int i = 0; i < ROUNDS; i++) {
			// A round with no counted turns gives 0 < 0 and is not locked; otherwise under a fifth
			// of its counted turns may be off.
			if (radarOffTurns[i] * 5 < radarTurns[i]) {
				locked++;
			}
		}
		assertTrue(Arrays.toString(radarOffTurns) + " of " + Arrays.toString(radarTurns), locked > ROUNDS / 2);
	}

	@Test
	public void gunHitsAndTreeGrowsEveryRound() {
		// The [1-9] lead digit demands at least one line with a nonzero hit count.
		assertTrue(all("my hit ratio ([1-9]\\d*)/").size() > 0);
		List<String> sizes = all("tree size (\\d+)");
		assertEquals(ROUNDS, sizes.size());
		for (int i = 1; i < ROUNDS; i++) {
			assertTrue(sizes.toString(), Integer.parseInt(sizes.get(i)) > Integer.parseInt(sizes.get(i - 1)));
		}
	}

	@Test
	public void logsEnemyFire() {
		List<String> energies = all("detected enemy sample\\.Fire fire at time \\d+ with bullet energy (\\S+)\\R");
		assertTrue(energies.size() > 0);
		for (String e : energies) {
			assertTrue(e, Double.parseDouble(e) >= 0.1 && Double.parseDouble(e) <= 3);
		}
	}

	@Test
	public void printsHitRatioAndTreeSizeAtRoundEnd() {
		Matcher m = Pattern.compile("my hit ratio (\\d+)/(\\d+) = (\\S+) %").matcher(out);
		assertTrue(m.find());
		double ratio = 100.0 * Integer.parseInt(m.group(1)) / Integer.parseInt(m.group(2));
		// The printed percentage must equal hits over shots at one decimal, for example 12/40
		// printing 30.0.
		assertEquals(String.format("%.1f", ratio), m.group(3));
		// The lazy skip stops at the first tree size after each Round ended; if a round printed
		// none, the match would run on to the next round's line and swallow that Round ended,
		// leaving fewer than ROUNDS matches.
		assertEquals(ROUNDS, all("Round ended\\R(?:.*\\R)*?(tree size \\d+)").size());
	}
}
