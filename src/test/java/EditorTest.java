/*
 * Drives the level editor of the running sketch with clicks and key presses, then checks the board
 * through two summaries: numbers() gives node values and connections() gives each operation and
 * strength, both in list order. newNode and newConnection each pick an editor tool, set a value by
 * key, then click board points, so the key must come before the board clicks. The first test
 * builds, edits, saves, reloads and plays a level, and the second shows that bad input changes
 * nothing. Restarting on the same folder lets saved csv files carry over.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import processing.core.PConstants;

public class EditorTest extends SketchTest {

	@Test
	public void designSaveLoadAndPlayALevel() throws Exception {
		File folder = start();
		click(250, 420); // Design your level
		assertEquals(sketch.STATELEVELEDITOR, sketch.gameState);

		newNode('0', 100, 300);
		newNode('5', 250, 300);
		newNode('-', 250, 450);
		// The '-' key made the node that numbers() shows as -1.
		assertEquals("0 5 -1", numbers());

		newConnection('0', PConstants.UP, 100, 300, 250, 300); // + twice
		newConnection('3', PConstants.DOWN, 250, 300, 250, 450); // into end
		newConnection('1', 0, 100, 300, 250, 450);
		// Per this string, the UP key raised strength from 1 to 2, while DOWN and key code 0 left
		// it at 1.
		assertEquals("0+2 3+1 1+1", connections());

		click(100, 120); // Remove connection
		click(100, 300);
		click(250, 450);
		assertEquals("0+2 3+1", connections());

		// Net one step right, and Save then writes files numbered 2.
		key((char) PConstants.CODED, PConstants.RIGHT);
		key((char) PConstants.CODED, PConstants.RIGHT);
		key((char) PConstants.CODED, PConstants.LEFT);
		click(300, 120); // Save Level
		// One more line than rows in each file, consistent with the header row seen in the csv
		// files written in GameTest.
		assertEquals(3, Files.readAllLines(
				new File(folder, "connections_2.csv").toPath()).size());
		assertEquals(4, Files.readAllLines(
				new File(folder, "nodes_2.csv").toPath()).size());

		start(folder);
		click(250, 420); // a new editor
		// A fresh editor needs the same single step to select level 2 again.
		key((char) PConstants.CODED, PConstants.RIGHT);
		click(200, 120); // Load Level
		assertEquals("0 5 -1", numbers());
		assertEquals("0+2 3+1", connections());

		start(folder);
		click(250, 360); // Levels
		click(100, 240); // Level 2: the one just made
		assertEquals("0 5 -1", numbers());
		ride(node(5));
		// Riding from the 0 node to the 5 node over a + connection gives 5 passengers.
		assertEquals(5, sketch.train.passengers);
	}

	@Test
	public void editorMistakesLeaveTheBoardWhole() throws Exception {
		File folder = start();
		click(250, 420); // Design your level
		// Removing on an empty board must neither fail nor add anything.
		click(300, 60); // Remove node, on an empty board
		click(250, 500);
		for (int i = 0; i < 13; i++) {
			key((char) PConstants.CODED, PConstants.RIGHT);
		}
		click(200, 120); // Load Level 14: there is none
		assertEquals("", numbers());

		newNode('0', 100, 300);
		newNode('7', 250, 300);
		newNode('2', 400, 300);
		newNode('-', 250, 450);
		click(200, 60); // New Connection with - and then 9: no such signs
		click(100, 300);
		click(250, 300);
		key('9', '9');
		click(250, 300);
		// Neither the '-' attempt nor the '9' attempt made a connection.
		assertEquals("", connections());
		// With '4' set, the click on the 7 node completes the first connection, shown below as
		// 4+1.
		key('4', '4');
		click(250, 300);
		newConnection('0', 0, 250, 300, 400, 300);
		newConnection('3', 0, 400, 300, 250, 450);
		assertEquals("4+1 0+1 3+1", connections());

		click(300, 60); // Remove node, missing every node
		// A click away from every node removes nothing.
		click(400, 450);
		assertEquals("0 7 2 -1", numbers());
		click(300, 60); // Remove node 7 and its lines
		click(250, 300);
		assertEquals("0 2 -1", numbers());
		// Both connections touching node 7 go with it, leaving only 3+1.
		assertEquals("3+1", connections());
		click(300, 120); // Save Level

		start(folder);
		click(250, 420); // a new editor
		for (int i = 0; i < 13; i++) {
			key((char) PConstants.CODED, PConstants.RIGHT);
		}
		click(200, 120); // Load Level, twice
		// A second load must replace the board, not add to it.
		click(200, 120);
		assertEquals("0 2 -1", numbers());
		assertEquals("3+1", connections());
		newNode('5', 100, 450);
		newConnection('0', 0, 100, 300, 100, 450);
		click(300, 120); // Save Level
		click(200, 120); // Load Level
		// The connection added after reloading was saved and read back with its end on the new 5
		// node.
		assertEquals(5, sketch.conns.get(1).n2.n);
	}

	void newNode(char number, int x, int y) throws Exception {
		click(100, 60);
		key(number, number);
		click(x, y);
	}

	void newConnection(char operation, int strengthKey, int x1, int y1,
			int x2, int y2) throws Exception {
		click(200, 60);
		key(operation, operation);
		// A key code of 0 leaves the default strength of 1.
		key((char) PConstants.CODED, strengthKey);
		click(x1, y1);
		click(x2, y2);
	}

	String numbers() {
		String s = "";
		for (Discomath003.Node n : sketch.nodes) {
			s += (s.isEmpty() ? "" : " ") + n.n;
		}
		return s;
	}

	String connections() {
		String s = "";
		for (Discomath003.Connection c : sketch.conns) {
			s += (s.isEmpty() ? "" : " ") + c.operation + "+" + c.strength;
		}
		return s;
	}
}
