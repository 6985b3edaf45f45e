/*
 * Runs a three-round Robocode battle of eem.zapper* against sample.Crazy on an 800x600 field and
 * checks that zapper wins, deals damage, and prints its statistics. A listener fills the shared
 * fields during the battle: console collects zapper's printed output each turn, and results
 * receives the ranked results at the end. The assertions read those fields only after runBattle
 * has returned.
 */
package eem;

import static org.junit.Assert.*;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.IRobotSnapshot;

public class ZapperBattleTest {
	BattleResults[] results;
	StringBuilder console = new StringBuilder();

	@Test
	public void zapperBeatsCrazyAndReportsItsHitRatio() {
		// The robocode.home system property must name a Robocode installation; if it is unset, the
		// File constructor gets null and throws.
		RobocodeEngine engine = new RobocodeEngine(new File(System.getProperty("robocode.home")));
		engine.addBattleListener(new BattleAdaptor() {
			public void onTurnEnded(TurnEndedEvent e) {
				for (IRobotSnapshot robot : e.getTurnSnapshot().getRobots())
					if (robot.getName().equals("eem.zapper*"))
						console.append(robot.getOutputStreamSnapshot());
			}

			public void onBattleCompleted(BattleCompletedEvent e) {
				results = e.getSortedResults();
			}
		});
		// The true flag makes runBattle block until the battle is over, so results is filled
		// before the assertions run.
		engine.runBattle(new BattleSpecification(3, new BattlefieldSpecification(800, 600),
				engine.getLocalRepository("eem.zapper*,sample.Crazy")), true);
		engine.close();

		// getSortedResults orders by rank, so index 0 is the winner.
		assertEquals("eem.zapper*", results[0].getTeamLeaderName());
		assertTrue(results[0].getBulletDamage() > 0);
		assertTrue(console.toString(), console.indexOf("my hit ratio") >= 0);
		// The regex captures the digits after "tree size", and the tree must have held at least
		// one point.
		Matcher tree = Pattern.compile("tree size (\\d+)").matcher(console);
		assertTrue(console.toString(), tree.find() && Integer.parseInt(tree.group(1)) > 0);
	}
}
