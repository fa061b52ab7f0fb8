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
		assertEquals("0 5 -1", numbers());

		newConnection('0', PConstants.UP, 100, 300, 250, 300); // + twice
		newConnection('3', PConstants.DOWN, 250, 300, 250, 450); // into end
		newConnection('1', 0, 100, 300, 250, 450);
		assertEquals("0+2 3+1 1+1", connections());

		click(100, 120); // Remove connection
		click(100, 300);
		click(250, 450);
		assertEquals("0+2 3+1", connections());

		key((char) PConstants.CODED, PConstants.RIGHT);
		key((char) PConstants.CODED, PConstants.RIGHT);
		key((char) PConstants.CODED, PConstants.LEFT);
		click(300, 120); // Save Level
		assertEquals(3, Files.readAllLines(
				new File(folder, "connections_2.csv").toPath()).size());
		assertEquals(4, Files.readAllLines(
				new File(folder, "nodes_2.csv").toPath()).size());

		start(folder);
		click(250, 420); // a new editor
		key((char) PConstants.CODED, PConstants.RIGHT);
		click(200, 120); // Load Level
		assertEquals("0 5 -1", numbers());
		assertEquals("0+2 3+1", connections());

		start(folder);
		click(250, 360); // Levels
		click(100, 240); // Level 2: the one just made
		assertEquals("0 5 -1", numbers());
		ride(node(5));
		assertEquals(5, sketch.train.passengers);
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
