/*
 * A Robocode robot that keeps an orbit around one enemy and aims with a nearest-neighbour gun. On
 * every tick the main loop refreshes its own snapshot, pushes a virtual wave toward the last seen
 * enemy, and harvests waves that are crossing the enemy into a shared kd-tree. Each entry is keyed
 * by a five-number situation vector and stores the angular offset that would have hit. Each radar
 * scan rebuilds the enemy snapshot and queries that tree for an aim offset. It then turns the gun
 * and fires once the remaining turn is small.
 */
package eem;

import eem.external.trees.secondGenKD.KdTree;

import java.util.ArrayList;
import java.util.List;

import robocode.AdvancedRobot;
import robocode.Bullet;
import robocode.BulletHitEvent;
import robocode.RoundEndedEvent;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

import static java.lang.Math.*;

public class zapper extends AdvancedRobot {
	/**
	 * Energy of the last planned shot; updateMyWaves gives it to each new wave, and it is changed
	 * only in onScannedRobot.
	 */
	double bulletEnergy = 3;
	double firingAngle = 0;
	double gunPrecision = PI / 60;
	long time = 0;
	botStatus enemy = null;
	botStatus bot = new botStatus();
	Point BattleField = new Point();
	double BattleFieldDiagonal = 0;
	Bullet _bullet = null;
	Driver _driver = null;

	static long firedBulletCnt = 0;
	static long hitBulletCnt = 0;

	public void run() {
		BattleField.x = getBattleFieldWidth();
		BattleField.y = getBattleFieldHeight();

		BattleFieldDiagonal = BattleField.dist(new Point());

		_driver = new Driver();
		myWaves = new ArrayList<Wave>();

		// The tree is static and is built only while still null, so hits gathered in earlier
		// rounds stay in it.
		if (hitsByMeTree == null) {
			hitsByMeTree = new KdTree.WeightedManhattan<Hit>(myGunKdTreeDims,
					myGunKdTreeSize);
			hitsByMeTree.setWeights(myGunKdTreeWeights);
		}

		// run the main loop
		setAdjustGunForRobotTurn(true);
		setAdjustRadarForGunTurn(true);
		setTurnRadarRight(Double.POSITIVE_INFINITY);
		// initTic must come before _move, because _move steers from the fresh bot snapshot.
		while (true) {
			initTic();
			_move();
			execute();
		}
	}

	public class Driver {
		Point destinationPoint = new Point(BattleField.x / 2, BattleField.y / 2);
		double circlingDirection = 1;
	}

	public void _move() {

		double distToConsider = 200;

		if (enemy == null) {
			_driver.destinationPoint.x = BattleField.x / 2;
			_driver.destinationPoint.y = BattleField.y / 2;
			moveToDestination(_driver.destinationPoint);
		} else {
			// Point.angleTo works in maths convention (counter-clockwise from +x), so this is the
			// direction from the enemy straight out through us.
			double tangentialAngle = enemy.pos.angleTo(bot.pos);

			double idealDist = BattleFieldDiagonal / 3;
			double dist = bot.pos.dist(enemy.pos);
			boolean moveTowardsEnemy = false;
			// This flag only stops the random flip below, so within 100 px the circling direction
			// holds.
			if (dist <= 100) {
				moveTowardsEnemy = true;
			}
			if (random() < 0.15 && !moveTowardsEnemy) {
				_driver.circlingDirection *= -1;
			}

			// At idealDist the offset is 90 degrees, so we orbit; nearer, it is smaller and we
			// drift away; farther, it is larger and we close in. With an 800x600 field the
			// diagonal is 1000 and idealDist 333.3, so dist 200 gives PI/2*0.6, about 54 degrees.
			double circlingAngle = PI / 2 * (dist / idealDist);
			if (dist < 55)
				circlingAngle = 0;

			tangentialAngle += _driver.circlingDirection * circlingAngle;
			double angleStep = _driver.circlingDirection * PI / 10;
			Point upperLeft = new Point(18, 18);
			Point lowerRight = new Point(BattleField.x - 18, BattleField.y - 18);
			boolean foundValidDestination = false;
			Point destination = new Point();
			// Turns the heading in 18-degree steps, in the circling direction, until a point 200
			// px ahead lies strictly inside the field inset by 18 px.
			do {
				destination.x = bot.pos.x + distToConsider
						* Math.cos(tangentialAngle);
				destination.y = bot.pos.y + distToConsider
						* Math.sin(tangentialAngle);
				foundValidDestination = destination.isInsideBox(upperLeft,
						lowerRight);
				tangentialAngle += angleStep;
			} while (!foundValidDestination);

			_driver.destinationPoint.x = destination.x;
			_driver.destinationPoint.y = destination.y;
			moveToDestination(_driver.destinationPoint);
		}
	}

	public void moveToDestination(Point p) {
		double targetAngle = bot.pos.angleTo(p);
		double targetDistance = bot.pos.dist(p);

		// PI/2 - heading turns the compass heading into the maths angle that targetAngle uses, so
		// a positive difference means turn left.
		double turnAngle = Utils.normalRelativeAngle(targetAngle - (PI / 2 - bot.heading));
		double direction = 1;

		// A target more than 90 degrees off is reached by driving backwards, so the robot never
		// turns more than a quarter circle.
		if (abs(turnAngle) > PI / 2) {
			turnAngle = Utils.normalRelativeAngle(turnAngle - PI);
			direction = -1;
		}
		setTurnLeftRadians(turnAngle);
		setAhead(targetDistance * direction);
	}

	public void initTic() {
		time = getTime();
		updateMasterBot();
		updateMyWaves();

		// _bullet set during the last scan means a shot was fired; it is counted here on the next
		// tick.
		if (_bullet != null) {
			firedBulletCnt += 1;
			_bullet = null;
		}
	}

	public void updateMasterBot() {
		// A fresh object is made rather than mutating the old one, so waves that hold the old bot
		// keep their firing-time snapshot.
		bot = new botStatus();
		bot.name = getName();
		bot.pos.x = getX();
		bot.pos.y = getY();
		bot.heading = getHeadingRadians();
		bot.speed = getVelocity();
		bot.time = getTime();
		// Robocode headings are clockwise from north, hence sin for x and cos for y.
		bot.velocity.x = bot.speed * Math.sin(bot.heading);
		bot.velocity.y = bot.speed * Math.cos(bot.heading);
	}

	// --------------my waves against enemy handling---------------------------

	public class Wave {
		botStatus source = new botStatus();
		botStatus target = new botStatus();
		double bulletEnergy = 0;

		double getSpeed() {
			// The Robocode bullet speed rule: 3.0 energy gives 11 px per tick and 0.1 gives 19.7.
			return 20 - bulletEnergy * 3;
		}

		double getDistTraveled() {
			return (time - this.source.time) * getSpeed();
		}

		double getDistTo(Point p) {
			return this.source.pos.dist(p);
		}

		boolean isOutside() {
			if (getDistTraveled() > BattleFieldDiagonal)
				return true;
			return false;
		}

		boolean isCrossing(Point p) {
			// The band is 18 px either side, so a wave usually crosses for about two ticks and
			// adds a hit on each.
			if (abs(getDistTraveled() - getDistTo(p)) < 18)
				return true;
			return false;
		}

		double hitAngle(Point p) {
			// A counter-clockwise offset from the firing-time bearing to the target to where it is
			// now; onScannedRobot adds such offsets to a left gun turn.
			return Utils.normalRelativeAngle(source.pos.angleTo(p)
					- source.pos.angleTo(target.pos));
		}
	}

	public ArrayList<Wave> myWaves = new ArrayList<Wave>();
	public static KdTree.WeightedManhattan<Hit> hitsByMeTree = null;
	int neigborsNum = 10;

	int myGunKdTreeSize = 10000;
	int myGunKdTreeDims = 5;
	double[] myGunKdTreeWeights = { 1, 1, 1, 1, 1 };

	public class Hit {
		public double hitAngle = 0;
	}

	public void updateMyWaves() {
		// A wave is sent every tick, fired or not, as long as the planned energy is at least 0.1.
		if (bulletEnergy >= 0.1 && enemy != null) {
			Wave newWave = new Wave();
			newWave.source = bot;
			newWave.target = enemy;
			newWave.bulletEnergy = bulletEnergy;
			myWaves.add(newWave);
		}

		for (int i = 0; i < myWaves.size(); i++) {
			Wave wave = myWaves.get(i);

			// Waves exist only after an enemy was seen, so enemy is set whenever this loop runs.
			if (wave.isCrossing(enemy.pos)) {
				double hitAngle = wave.hitAngle(enemy.pos);
				Hit hit = new Hit();
				hit.hitAngle = hitAngle;
				double[] coord = wave.source.treeCoord(wave.target);
				hitsByMeTree.addPoint(coord, hit);
			}
			if (wave.isOutside()) {
				// Stepping i back keeps the next wave from being skipped after the list shifts
				// down.
				myWaves.remove(i);
				--i;
			}
		}

	}

	public void onScannedRobot(ScannedRobotEvent e) {
		time = getTime();
		updateMasterBot();
		double absoluteBearing = Utils.normalAbsoluteAngle(getHeadingRadians()
				+ e.getBearingRadians());
		double dist = e.getDistance();

		enemy = new botStatus();
		enemy.pos.x = bot.pos.x + Math.sin(absoluteBearing) * dist;
		enemy.pos.y = bot.pos.y + Math.cos(absoluteBearing) * dist;

		enemy.name = e.getName();
		enemy.heading = e.getHeadingRadians();
		enemy.speed = e.getVelocity();
		enemy.velocity.x = enemy.speed * Math.sin(enemy.heading);
		enemy.velocity.y = enemy.speed * Math.cos(enemy.heading);
		enemy.time = time;
		// Adding 22 degrees past the enemy's bearing makes the radar overshoot, so the sweep keeps
		// passing over it.
		double radarTurn = Utils.normalRelativeAngleDegrees(getHeading()
				+ e.getBearing() - getRadarHeading());

		// Turn the radar toward the observed robot(s)
		if (radarTurn > 0)
			radarTurn += 22;
		else
			radarTurn -= 22;

		setTurnRadarRight(radarTurn);

		double[] coord = bot.treeCoord(this.enemy);
		List<KdTree.Entry<Hit>> results = hitsByMeTree.nearestNeighbor(coord,
				neigborsNum, true);

		if (results.size() != 0) {
			double weightSum = 0;
			double hitAngleSum = 0;
			for (KdTree.Entry<Hit> entry : results) {
				double halfWeightDist = 0.01;
				// A neighbour at tree distance 0 weighs 1, at 0.01 weighs 0.5 and at 0.09 weighs
				// 0.1, so close matches dominate the average.
				double weight = halfWeightDist / (halfWeightDist + entry.distance);

				weightSum += weight;
				hitAngleSum += weight * entry.value.hitAngle;
			}
			if (weightSum == 0)
				weightSum = 1;
			firingAngle = hitAngleSum / weightSum;
		} else {
			firingAngle = 0;
		}

		double enemyWidth = 18;
		double enemyDist = this.bot.pos.dist(this.enemy.pos);
		// Radians the 18 px half-width fills at this range; at 360 px it is 0.05, so offsets below
		// 0.0025 become plus or minus 0.01.
		double angleUntilDonk = enemyWidth / enemyDist;

		// nudge a near-zero firing angle to a random side
		if (abs(firingAngle) < angleUntilDonk / 20) {
			if (random() > 0.5)
				firingAngle = (angleUntilDonk) / 5;
			else
				firingAngle = -(angleUntilDonk) / 5;
		}
		// --------rotate the gun ------------

		double gunShouldBe = -Utils.normalRelativeAngle(getHeadingRadians()
				+ e.getBearingRadians() - getGunHeadingRadians())
				+ firingAngle;

		setTurnGunLeftRadians(gunShouldBe);
		// The remaining turn is checked before this tick's turn happens; within PI/60 (3 degrees)
		// a shot of up to 2 energy is fired, leaving 0.05 in reserve.
		if (abs(gunShouldBe) < gunPrecision) {
			bulletEnergy = min(getEnergy() - .05, 2);
			if (bulletEnergy > 0.101)
				_bullet = setFireBullet(bulletEnergy);
		}

	}

	public class Point {
		double x = 0;
		double y = 0;

		public Point() {
			this.x = 0;
			this.y = 0;
		}

		public Point(double x, double y) {
			this.x = x;
			this.y = y;
		}

		public String toString() {
			return "P=( " + x + ", " + y + " )";
		}

		public double dist(Point p) {

			double dx = x - p.x;
			double dy = y - p.y;
			return Math.sqrt(dx * dx + dy * dy);
		}

		public Point vectorToTarget(Point p) {
			Point res = new Point();
			res.x = p.x - x;
			res.y = p.y - y;
			return res;
		}

		public double angleTo(Point p) {
			double dx = p.x - x;
			double dy = p.y - y;
			return Math.atan2(dy, dx);
		}

		public double scalarProduct(Point p) {
			return x * p.x + y * p.y;
		}

		public double vectorProduct(Point p) {
			return x * p.y - y * p.x;
		}

		public double length() {
			return dist(new Point());
		}

		public double lateralVelocityOf(botStatus s) {
			Point v = vectorToTarget(s.pos);
			// The cross product over the distance gives the speed across the line of sight,
			// positive when s moves counter-clockwise around this point.
			return v.vectorProduct(s.velocity) / v.length();
		}

		public double radialVelocityOf(botStatus s) {
			Point v = vectorToTarget(s.pos);
			return v.scalarProduct(s.velocity) / v.length();
		}

		public boolean isInsideBox(Point upperLeft, Point lowerRight) {
			// Strict on every side and works with either corner order.
			return min(upperLeft.x, lowerRight.x) < x
					&& max(upperLeft.x, lowerRight.x) > x
					&& max(upperLeft.y, lowerRight.y) > y
					&& min(upperLeft.y, lowerRight.y) < y;
		}
	}

	public class botStatus {
		Point pos = new Point();
		double heading = 0;
		double speed = 0;
		String name = "";
		long time = 0;
		Point velocity = new Point();

		double[] treeCoord(botStatus s) {
			double[] res = new double[myGunKdTreeDims];

			double dist = pos.dist(s.pos);
			// The five coordinates are scaled to similar ranges because the tree weighs each one
			// equally.
			res[0] = dist / BattleFieldDiagonal;

			double lateralInterest = 1;
			double lateralInterest2 = lateralInterest * 0.125;
			// Robocode's top speed is 8, so 0.125 maps lateral and radial speed into -1..1.
			res[1] = lateralInterest2 * pos.lateralVelocityOf(s);

			double radialInterest = 1;
			double radialInterest2 = radialInterest * 0.125;
			res[2] = radialInterest2 * pos.radialVelocityOf(s);

			Point nearestCorner = new Point();
			Point cor = new Point();
			cor.x = 0;
			cor.y = 0;
			double cornerDist = cor.dist(s.pos);
			double nearestCornerDist = cornerDist;
			nearestCorner.x = cor.x;
			nearestCorner.y = cor.y;
			cor.x = BattleField.x;
			cor.y = BattleField.y;
			cornerDist = cor.dist(s.pos);
			// Corners are tried in a fixed order, and on a tie the earlier one is kept.
			if (cornerDist < nearestCornerDist) {
				nearestCornerDist = cornerDist;
				nearestCorner.x = cor.x;
				nearestCorner.y = cor.y;
			}
			cor.x = 0;
			cor.y = BattleField.y;
			cornerDist = cor.dist(s.pos);
			if (cornerDist < nearestCornerDist) {
				nearestCornerDist = cornerDist;
				nearestCorner.x = cor.x;
				nearestCorner.y = cor.y;
			}
			cor.x = BattleField.x;
			cor.y = 0;
			cornerDist = cor.dist(s.pos);
			if (cornerDist < nearestCornerDist) {
				nearestCornerDist = cornerDist;
				nearestCorner.x = cor.x;
				nearestCorner.y = cor.y;
			}

			double dangerZone = 40;
			cornerDist = nearestCornerDist - 18;
			double dangerZoneSquared = dangerZone * dangerZone;
			// 1 when the target's edge touches the corner and 0.5 at 40 px from it, falling toward
			// 0 farther away.
			res[3] = dangerZoneSquared / (cornerDist * cornerDist + dangerZoneSquared);

			double cornerRadialInterest = 1;
			double cornerRadialInterest2 = cornerRadialInterest * 0.125;
			// The target's speed toward or away from its nearest corner, scaled like the other
			// speeds.
			res[4] = cornerRadialInterest2
					* nearestCorner.radialVelocityOf(s);

			return res;
		}

		public String toString() {
			String res = "" + name + " status at time ";
			res += time + ":";
			res += " position " + pos;
			res += ", " + "speed " + speed;
			res += ", " + "heading " + heading;
			res += ", " + "velocity " + velocity;

			return res;
		}
	};

	public void onBulletHit(BulletHitEvent e) {
		// firedBulletCnt is raised only on the tick after firing, so this ratio can briefly lag.
		++hitBulletCnt;
		dbg("my hit ratio " + hitBulletCnt + "/" + firedBulletCnt + " = "
				+ String.format("%.1f", 100.0 * hitBulletCnt / firedBulletCnt)
				+ " %");
	}

	public void onRoundEnded(RoundEndedEvent e) {
		dbg("Round ended");
		dbg("my hit ratio " + hitBulletCnt + "/" + firedBulletCnt + " = "
				+ String.format("%.1f", 100.0 * hitBulletCnt / firedBulletCnt)
				+ " %");
		dbg("tree size " + hitsByMeTree.size());
	}

	/**
	 * Writes to standard output, which Robocode shows in the robot's console.
	 */
	public void dbg(Object o) {
		System.out.println(o);
	}
}
