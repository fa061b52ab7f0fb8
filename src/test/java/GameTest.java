/*
 * Plays built-in and file-based levels through the running sketch and checks passengers,
 * connection strengths, scores and board integrity. playLevelsOneToFour writes a level 4 pair of
 * tab-separated files into the temp folder first, then moves through levels with game over's Next
 * and the game's Next. everyLevelLoadsAndItsSearchStaysBounded visits level 0 and then every level
 * up to MAXLEVELS, checking single begin and end nodes, joined connections and the MAXITER bound.
 * randomGameRetryPlaysTheSameBoard compares board() snapshots to show that Retry restores the
 * random board.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;

public class GameTest extends SketchTest {

	@Test
	public void playLevelsOneToFour() throws Exception {
		File folder = start();
		// Tab-separated with a header row; the nodes hold 0, 8, 2 and -1.
		Files.write(new File(folder, "nodes_4.csv").toPath(), ("id\tx\ty\tn\n"
				+ "0\t100\t300\t0\n1\t250\t300\t8\n2\t400\t300\t2\n"
				+ "3\t250\t450\t-1\n").getBytes());
		// The operations here are 0, 4 and 3: 0 to 8, 8 to 2, 2 to the end node.
		Files.write(new File(folder, "connections_4.csv").toPath(),
				("id\tn1\tn2\ts\toperation\n0\t0\t1\t1\t0\n"
						+ "1\t1\t2\t1\t4\n2\t2\t3\t1\t3\n").getBytes());
		click(250, 360); // Levels
		click(100, 140); // Level 1: 0 -(+, 2 rides)- 3 -(end)- end
		Discomath003.Node begin = sketch.beginNode;

		waitIdle();
		// An unjoined node makes the train vibrate and stay on the begin node with no passengers.
		click(100, 260); // the end node is not joined to the begin node
		assertEquals(sketch.STATEVIBRATING, sketch.train.state);
		waitIdle();
		assertSame(begin, sketch.train.selectedNode);
		assertEquals(0, sketch.train.passengers);

		ride(node(3));
		// 0 + 3 = 3, and the + connection drops from strength 2 to 1.
		assertEquals(3, sketch.train.passengers);
		assertEquals(2, sketch.conns.size());
		assertEquals(1, sketch.conns.get(0).strength);

		ride(node(sketch.ENDNODE));
		assertSame(begin, sketch.train.selectedNode);
		assertEquals(3, sketch.train.passengers);
		// The ride to the end keeps the 3 passengers, returns the train to the begin node and uses
		// up the end connection.
		assertEquals(1, sketch.conns.size());

		ride(node(3));
		waitFor(() -> sketch.gameState == sketch.STATEGAMEOVER);
		// The second + ride gives 3 + 3 = 6, equal to the best possible.
		assertEquals(6, sketch.gameOver.score);
		assertEquals(6, sketch.gameOver.maxPossible);

		click(375, 385); // game over's Next: level 2, 4 then - 2
		assertEquals(2, sketch.CURRENTLEVEL);
		ride(node(4));
		ride(node(2));
		assertEquals(2, sketch.train.passengers);

		click(400, 180); // the game's Next: level 3, 2 then * 3
		assertEquals(3, sketch.CURRENTLEVEL);
		ride(node(2));
		ride(node(3));
		assertEquals(6, sketch.train.passengers);

		click(400, 180); // Next: level 4 from the start folder, 8 then / 2
		ride(node(8));
		ride(node(2));
		// From the file: 0 + 8 = 8, then 8 / 2 = 4.
		assertEquals(4, sketch.train.passengers);
		assertEquals(4, sketch.game.maxPossible);
	}

	@Test
	public void everyLevelLoadsAndItsSearchStaysBounded() throws Exception {
		start();
		click(250, 240); // Tutorial game: level 0
		checkLevel(0);
		click(400, 120); // Menu
		click(250, 360); // Levels
		click(100, 140); // Level 1
		for (int level = 1; level <= sketch.MAXLEVELS; level++) {
			checkLevel(level);
			click(400, 180); // Next
		}
		// Next after the last level goes back to level 1.
		assertEquals(1, sketch.CURRENTLEVEL);
	}

	void checkLevel(int level) {
		assertEquals(level, sketch.CURRENTLEVEL);
		int begins = 0, ends = 0;
		for (Discomath003.Node n : sketch.nodes) {
			begins += n.n == sketch.BEGINNODE ? 1 : 0;
			ends += n.n == sketch.ENDNODE ? 1 : 0;
		}
		assertEquals("level " + level, 1, begins);
		assertEquals("level " + level, 1, ends);
		assertTrue(sketch.nodes.contains(sketch.beginNode));
		for (Discomath003.Connection c : sketch.conns) {
			assertNotNull("level " + level, c.n1);
			assertNotNull("level " + level, c.n2);
		}
		assertTrue("level " + level, sketch.MAXITER < 2000000);
		if (level >= 6 && level <= 10) {
			// The strongest board that createRandomLevel() can make of it.
			ArrayList<Discomath003.Connection> strongest = sketch
					.cloneConnection(sketch.conns);
			for (Discomath003.Connection c : strongest) {
				// Connections from the begin node or into the end node keep their strength; the
				// rest go to 3, the top of the 1 to 3 range the random test allows.
				if (c.n1.n != sketch.BEGINNODE && c.n2.n != sketch.ENDNODE) {
					c.strength = 3;
				}
			}
			// Reset so that only this search is counted.
			sketch.MAXITER = 0;
			sketch.showBestScore(strongest, sketch.beginNode, 0,
					new ArrayList());
			assertTrue("level " + level, sketch.MAXITER < 2000000);
		}
	}

	@Test
	public void randomGameRetryPlaysTheSameBoard() throws Exception {
		start();
		click(250, 300); // Random game
		assertEquals(sketch.GAMERANDOM, sketch.CURRENTTYPE);
		for (Discomath003.Node n : sketch.nodes) {
			if (n.n != sketch.BEGINNODE && n.n != sketch.ENDNODE) {
				assertTrue(n.n >= 1 && n.n <= 9);
			}
		}
		for (Discomath003.Connection c : sketch.conns) {
			// Only connections into the end node may use operations above 2.
			assertTrue(c.operation >= 0 && c.operation <= 2
					|| c.n2.n == sketch.ENDNODE);
			assertTrue(c.strength >= 1 && c.strength <= 3);
		}
		String board = board();
		ride(sketch.conns.get(0).n2);
		// A ride changes at least one value in the snapshot.
		assertNotEquals(board, board());

		click(400, 60); // Retry
		assertEquals(board, board());
		// Retry restores every id, value, operation and strength, and empties the train.
		assertEquals(0, sketch.train.passengers);
	}

	String board() {
		StringBuilder s = new StringBuilder();
		for (Discomath003.Node n : sketch.nodes) {
			s.append(n.id + ":" + n.n + " ");
		}
		for (Discomath003.Connection c : sketch.conns) {
			s.append(c.n1.id + "-" + c.n2.id + ":" + c.operation + "/"
					+ c.strength + " ");
		}
		return s.toString();
	}
}
