/*
 * Checks zapper's geometry, wave and hit-recording rules by building its inner classes on one
 * zapper instance, with no engine running. Each test sets only the fields its rule reads: the
 * battlefield before every test, positions and velocities through status(), and time, bot, enemy
 * and the shared hit tree where needed.
 */
package eem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import eem.external.trees.secondGenKD.KdTree;

//the rules behind the robot's behaviour, in zapper's own inner classes, without the engine
public class ZapperRulesTest {
	/**
	 * JUnit builds a new instance per test, but hitsByMeTree is reached through the class and so
	 * is shared.
	 */
	zapper z = new zapper();

	@Before
	public void battlefield() {
		//as run() sets them, on 800 x 600
		z.BattleField.x = 800;
		z.BattleField.y = 600;
		// 1000 is the diagonal of 800 x 600, the square root of 640000 + 360000.
		z.BattleFieldDiagonal = 1000;
	}

	zapper.botStatus status(double x, double y, double vx, double vy) {
		zapper.botStatus b = z.new botStatus();
		b.pos = z.new Point(x, y);
		b.velocity = z.new Point(vx, vy);
		return b;
	}

	@Test
	public void isInsideBox() {
		zapper.Point min = z.new Point(18, 18);
		zapper.Point max = z.new Point(782, 582);
		assertTrue(z.new Point(400, 300).isInsideBox(min, max));
		// Bounds are exclusive: a point on an edge is outside.
		assertFalse(z.new Point(18, 300).isInsideBox(min, max));
		assertFalse(z.new Point(400, 582).isInsideBox(min, max));
		// Which corners are given, and in which order, does not matter.
		assertTrue(z.new Point(400, 300).isInsideBox(max, min));
		assertTrue(z.new Point(400, 300).isInsideBox(z.new Point(18, 582), z.new Point(782, 18)));
	}

	@Test
	public void velocitySigns() {
		zapper.Point origin = z.new Point();
		//counter-clockwise around the origin
		assertEquals(8, origin.lateralVelocityOf(status(100, 0, 0, 8)), 1e-9);
		assertEquals(-8, origin.lateralVelocityOf(status(100, 0, 0, -8)), 1e-9);
		//away from and toward the origin
		assertEquals(8, origin.radialVelocityOf(status(100, 0, 8, 0)), 1e-9);
		assertEquals(-8, origin.radialVelocityOf(status(0, 100, 0, -8)), 1e-9);
	}

	@Test
	public void wave() {
		zapper.Wave wave = z.new Wave();
		wave.bulletEnergy = 2;
		wave.source = status(0, 0, 0, 0);
		wave.target = status(100, 0, 0, 0);
		// Bullet speed is 20 - 3 × power, here 20 - 6 = 14.
		assertEquals(14, wave.getSpeed(), 1e-9);
		z.time = 10;
		assertTrue(wave.isCrossing(z.new Point(157, 0)));
		assertTrue(wave.isCrossing(z.new Point(123, 0)));
		assertFalse(wave.isCrossing(z.new Point(159, 0)));
		assertFalse(wave.isOutside());
		z.time = 72;
		// 14 × 72 = 1008 exceeds the 1000 diagonal set above.
		assertTrue(wave.isOutside());
		// Angles are taken from the source-to-target line, counter-clockwise positive: (0, 100)
		// lies a quarter turn left of the target at (100, 0).
		assertEquals(Math.PI / 2, wave.hitAngle(z.new Point(0, 100)), 1e-9);
		assertEquals(-Math.PI / 4, wave.hitAngle(z.new Point(100, -100)), 1e-9);
	}

	@Test
	public void treeCoord() {
		zapper.botStatus enemy = status(0, 18, 0, 0);
		double[] coord = status(400, 18, 0, 0).treeCoord(enemy);
		assertEquals(6, coord.length);
		// 400 units over the 1000 diagonal.
		assertEquals(0.4, coord[0], 1e-9);
		assertEquals(1, coord[3], 1e-9);
		//moving away from the corner (0, 0), clockwise around the bot
		enemy = status(0, 58, 0, 8);
		enemy.averageSpeed = 4;
		coord = status(400, 58, 0, 0).treeCoord(enemy);
		assertEquals(-1, coord[1], 1e-9);
		assertEquals(0, coord[2], 1e-9);
		assertEquals(0.5, coord[3], 1e-9);
		assertEquals(1, coord[4], 1e-9);
		assertEquals(0.5, coord[5], 1e-9);
	}

	@Test
	public void hitIsRecordedForTheSituationWhenTheWaveWasSent() {
		// A fresh tree keeps points stored by earlier tests out of the count.
		zapper.hitsByMeTree = new KdTree.WeightedManhattan<zapper.Hit>(z.myGunKdTreeDims, z.myGunKdTreeSize);
		zapper.botStatus source = status(100, 100, 0, 0);
		z.bot = status(700, 500, 0, 0);
		z.bot.prev = source;
		z.enemy = status(400, 100, 0, 0);
		//a power 3 wave travels 11 units a tick: 297 units after 27 ticks
		z.time = 27;
		// The enemy is 300 from the source, so the wave is 3 units short of its centre.
		z.updateMyWaves();
		assertEquals(1, zapper.hitsByMeTree.size());
		// Distance 0 means the stored point is the coordinate seen from bot.prev at (100, 100),
		// not from the bot's current (700, 500).
		assertEquals(0, zapper.hitsByMeTree.nearestNeighbor(source.treeCoord(z.enemy), 1, true).get(0).distance, 1e-9);
	}
}
