import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

// Starts the real sketch as main() does and feeds it input through its event queue.
public abstract class SketchTest {

	// How many polls a wait takes before it fails: steps, not time.
	static final int MAXITER = 4000;

	Discomath003 sketch;

	void start(File folder) throws Exception {
		// Only one sketch runs at a time. With --sketch-path, level files are read from and saved
		// to the folder.
		stop();
		sketch = new Discomath003();
		PApplet.runSketch(new String[] {
				"--sketch-path=" + folder.getAbsolutePath(), "Discomath003" },
				sketch);
		// Once past frame 2 with a title set, setup is over and the title screen accepts clicks.
		waitFor(() -> sketch.frameCount > 2 && sketch.title != null);
	}

	File start() throws Exception {
		File folder = Files.createTempDirectory("discomath").toFile();
		start(folder);
		return folder;
	}

	@After
	public void stop() {
		if (sketch != null) {
			sketch.dispose();
			// Closes the window as well, so finished tests leave none open.
			sketch.frame.dispose();
			sketch = null;
		}
	}

	void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 4000 polls of 5 ms each: at least 20 seconds before failing.
		for (int i = 0; i < MAXITER && !condition.getAsBoolean(); i++) {
			Thread.sleep(5);
		}
		assertTrue("still waiting after " + MAXITER + " steps",
				condition.getAsBoolean());
	}

	// Two frames, so that the sketch has handled what was posted.
	void frames() throws InterruptedException {
		int frame = sketch.frameCount;
		waitFor(() -> sketch.frameCount > frame + 1);
	}

	void click(int x, int y) throws InterruptedException {
		// The move comes first, so the pointer is at x, y when the press is handled. No release is
		// sent.
		sketch.postEvent(new MouseEvent(null, 0, MouseEvent.MOVE, 0, x, y,
				PConstants.LEFT, 0));
		sketch.postEvent(new MouseEvent(null, 0, MouseEvent.PRESS, 0, x, y,
				PConstants.LEFT, 1));
		frames();
	}

	void key(char key, int keyCode) throws InterruptedException {
		// For arrow keys the char is PConstants.CODED and the key sits in keyCode.
		sketch.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, key, keyCode));
		frames();
	}

	void waitIdle() throws InterruptedException {
		waitFor(() -> sketch.train.state == sketch.STATEIDLE);
	}

	// Clicks a node once the train is idle, and waits until the ride is over.
	void ride(Discomath003.Node n) throws InterruptedException {
		waitIdle();
		// Node coordinates are floats; the click lands on their integer part.
		click((int) n.x, (int) n.y);
		waitIdle();
	}

	Discomath003.Node node(int n) {
		for (Discomath003.Node nn : sketch.nodes) {
			if (nn.n == n) {
				return nn;
			}
		}
		// null when no node holds n.
		return null;
	}
}
