/*
 * Checks title screen buttons: Levels opens the levels screen, and the tutorial button starts
 * level 0 with eight nodes and tutorial text, turns DEBUG on with the 'd' key, and Next moves to
 * level 1's three-node board.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TitleTest extends SketchTest {

	@Test
	public void levelsButtonOpensTheLevelsScreen() throws Exception {
		start();
		click(250, 360);
		assertEquals(sketch.STATELEVELS, sketch.gameState);
	}

	@Test
	public void tutorialGameStartsLevelZeroAndTakesGameKeys() throws Exception {
		start();
		click(250, 240);
		assertEquals(sketch.STATEGAME, sketch.gameState);
		assertEquals(sketch.GAMETUTORIAL, sketch.CURRENTTYPE);
		assertEquals(0, sketch.CURRENTLEVEL);
		assertEquals(8, sketch.nodes.size());
		assertFalse(sketch.game.tutorial.isEmpty());
		key('d', 'D');
		assertTrue(sketch.DEBUG);
		click(400, 180); // Next: level 1's board
		assertEquals(1, sketch.CURRENTLEVEL);
		assertEquals(3, sketch.nodes.size());
	}
}
