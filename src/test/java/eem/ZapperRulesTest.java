/*
 * Tests zapper's movement, wave, feature and hit-statistic rules without a battle, on a subclass
 * that records its turn and move setter arguments in fields instead of steering a tank. The
 * instance initializer builds an 800x600 field with diagonal 1000, a driver, an empty wave list
 * and the bot at (300, 18). JUnit makes a new instance per test, so this setup runs before each
 * test. hitsByMeTree is static and is replaced with an empty 5-dimension tree capped at 100
 * points, so hits learnt in one test do not carry into the next.
 */
package eem;

import static java.lang.Math.PI;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;

import org.junit.Test;

import eem.external.trees.secondGenKD.KdTree;
import robocode.BulletHitEvent;

public class ZapperRulesTest {
	double turnedLeft, movedAhead;

	// zapper on an 800x600 field at (300, 18), with Robocode's setters recorded instead of moving a tank
	zapper z = new zapper() {
		public void setTurnLeftRadians(double a) {
			turnedLeft = a;
		}

		public void setAhead(double d) {
			movedAhead = d;
		}
	};
	{
		z.BattleField = z.new Point(800, 600);
		z.BattleFieldDiagonal = 1000;
		z._driver = z.new Driver();
		z.bot.pos = z.new Point(300, 18);
		z.myWaves = new ArrayList<zapper.Wave>();
		zapper.hitsByMeTree = new KdTree.WeightedManhattan<zapper.Hit>(5, 100);
	}

	/**
	 * Only the position is set; the other status fields keep their defaults.
	 */
	zapper.botStatus botAt(double x, double y) {
		zapper.botStatus s = z.new botStatus();
		s.pos = z.new Point(x, y);
		return s;
	}

	// --- movement ---

	@Test
	public void withoutEnemyHeadsForTheCentre() {
		// With no enemy set, the destination is half of BattleField, the centre (400, 300).
		z._move();
		assertEquals(400, z._driver.destinationPoint.x, 0);
		assertEquals(300, z._driver.destinationPoint.y, 0);
	}

	@Test
	public void nearWallAndEnemyTheDestinationStaysInsideTheMargins() {
		z.bot.pos = z.new Point(30, 300);
		z.enemy = botAt(80, 300);
		// On each of twenty calls, the destination must stay strictly within 18 of every wall,
		// because isInsideBox excludes the border.
		for (int i = 0; i < 20; i++) {
			z._move();
			assertTrue(z._driver.destinationPoint.isInsideBox(z.new Point(18, 18), z.new Point(782, 582)));
		}
	}

	@Test
	public void turnsLeftTowardsThePointAndBacksUpToOneBehind() {
		// The point (300, 400) is 100 left and 100 ahead, so the bot turns left PI/4 and drives
		// 100√2. The point (300, 200) is behind on the left, so it turns right by PI/4 and
		// reverses.
		z.bot.pos = z.new Point(400, 300); // heading 0: north
		z.moveToDestination(z.new Point(300, 400));
		assertEquals(PI / 4, turnedLeft, 1e-9);
		assertEquals(100 * Math.sqrt(2), movedAhead, 1e-9);

		z.moveToDestination(z.new Point(300, 200));
		assertEquals(-PI / 4, turnedLeft, 1e-9);
		assertEquals(-100 * Math.sqrt(2), movedAhead, 1e-9);
	}

	// --- waves and features ---

	@Test
	public void aWaveIsAddedOnlyWithAnEnemyAndEnoughBulletEnergy() {
		// With no enemy, no wave is added. Power 0.09 adds none and 0.1 adds one, so the 0.1
		// minimum counts as enough.
		z.bulletEnergy = 2;
		z.updateMyWaves();
		assertEquals(0, z.myWaves.size());

		z.enemy = botAt(400, 300);
		z.bulletEnergy = 0.09;
		z.updateMyWaves();
		assertEquals(0, z.myWaves.size());

		z.bulletEnergy = 0.1;
		z.updateMyWaves();
		assertEquals(1, z.myWaves.size());
	}

	@Test
	public void aWaveCrossingTheEnemyTeachesTheTreeAndLeavesWithTheField() {
		z.bot = botAt(100, 100);
		z.enemy = botAt(400, 500); // 500 away
		// Bullet speed is 20 - 3 × 2 = 14. At time 30 the radius is 420, short of 500. At time 36
		// it is 504, which crosses the enemy.
		z.bulletEnergy = 2; // 14 per tick
		z.updateMyWaves();
		z.bulletEnergy = 0;

		z.time = 30; // radius 420
		z.updateMyWaves();
		assertEquals(0, zapper.hitsByMeTree.size());

		zapper.botStatus source = z.bot;
		z.bot = botAt(100, 400); // moved since firing
		z.time = 36; // radius 504
		z.updateMyWaves();
		assertEquals(1, zapper.hitsByMeTree.size());
		// The hit is stored at the features of the bot status from when the wave was fired, not
		// its current position, so the nearest distance is 0.
		double[] firedFrom = source.treeCoord(z.enemy);
		assertEquals(0, zapper.hitsByMeTree.nearestNeighbor(firedFrom, 1, true).get(0).distance, 1e-9);
		assertEquals(1, z.myWaves.size());

		// At a radius of 72 × 14 = 1008, past the 1000 diagonal, the wave is dropped.
		z.time = 72; // radius 1008, past the diagonal
		z.updateMyWaves();
		assertEquals(0, z.myWaves.size());
	}

	@Test
	public void treeCoordScalesDistanceAndMarksCorners() {
		// From (300, 18), the enemy at (0, 18) is 300 away, which scales to 0.3 of the diagonal.
		// Feature 3 is 1 there and 0.5 at (800, 542).
		double[] nearCorner = z.bot.treeCoord(botAt(0, 18));
		assertEquals(0.3, nearCorner[0], 1e-9);
		assertEquals(1, nearCorner[3], 1e-9);
		assertEquals(0.5, z.bot.treeCoord(botAt(800, 542))[3], 1e-9);
	}

	@Test
	public void insideBoxExcludesTheBorderAndTakesCornersInEitherOrder() {
		zapper.Point a = z.new Point(0, 0), b = z.new Point(10, 10);
		assertTrue(z.new Point(5, 5).isInsideBox(a, b));
		assertTrue(z.new Point(5, 5).isInsideBox(b, a));
		assertFalse(z.new Point(10, 5).isInsideBox(a, b));
		assertFalse(z.new Point(5, 0).isInsideBox(b, a));
	}

	// --- statistics ---

	@Test
	public void aHitPrintsTheHitRatio() {
		// Four shots fired, and this hit makes 1/4, printed as 25.
		zapper.firedBulletCnt = 4;
		zapper.hitBulletCnt = 0;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		// System.out is swapped to capture the print and restored in finally, even if onBulletHit
		// throws.
		System.setOut(new PrintStream(out));
		try {
			z.onBulletHit(new BulletHitEvent("sample.Crazy", 10, null));
		} finally {
			System.setOut(console);
		}
		assertTrue(out.toString(), out.toString().startsWith("my hit ratio 1/4 = 25"));
	}
}
