/*
 * Runs a puzzle game in which a ring (the train) moves between numbered nodes along links, and
 * each link's arithmetic operation is applied to a running passenger count while one unit of that
 * link's strength is used up. The sketch's draw, mouse and key callbacks hand each event to
 * whichever screen object gameState selects. The screens share the sketch-wide nodes and conns
 * lists, train, score and beginNode. Levels are read from and written to tab-separated tables,
 * nodes before connections so that connection rows can find their end nodes by id. When a game
 * starts, an exhaustive search finds the best final count, which is shown as the target and
 * checked at game over.
 */
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PFont;
import processing.data.Table;
import processing.data.TableRow;

public class Discomath003 extends PApplet {

	/**
	 * Caps the level number that Next steps through, and sets how many level buttons StateLevels
	 * builds and loops over.
	 */
	int MAXLEVELS = 13;

	PFont fontNumber;
	PFont fontOperation;
	PFont fontTitle;
	PFont fontSmall;
	PFont fontScore;
	PFont fontGameOver;
	PFont fontLevel;
	PFont fontMax;
	PFont fontButton;
	PFont fontTutorial;

	/**
	 * Animation states used by Train and Connection; they are stored in their own state fields,
	 * apart from gameState.
	 */
	final int STATEIDLE = 0;
	final int STATEMOVING = 1;
	final int STATEVIBRATING = 2;
	final int STATEWORKING = 3;

	/**
	 * Screen states held in gameState, which the draw, mousePressed and keyPressed switches
	 * dispatch on.
	 */
	final int STATETITLE = 4;
	final int STATEGAME = 5;
	final int STATEGAMEOVER = 6;
	final int STATELEVELEDITOR = 7;
	final int STATELEVELS = 8;

	/**
	 * Game kinds stored in CURRENTTYPE, so that Retry and Next can rebuild a game of the same
	 * kind.
	 */
	final int GAMETUTORIAL = 0;
	final int GAMERANDOM = 1;
	final int GAMELEVELS = 2;

	int CURRENTTYPE;
	/**
	 * Stays -1 until a level is picked; the tutorial sets it to 0, and its value goes into the
	 * level and tutorial file names.
	 */
	int CURRENTLEVEL = -1;

	int gameState = STATETITLE;

	StateGame game;
	StateTitle title;
	StateGameOver gameOver;
	StateLevelEditor levelEditor;
	StateLevels levels;

	Score score;
	Train train;

	/**
	 * For a random game, tmpConns and tmpNodes snapshot the board so that Retry replays the same
	 * layout; setting them to null makes the next random game build a new board.
	 */
	ArrayList<Connection> conns;
	ArrayList<Connection> tmpConns;
	ArrayList<Node> tmpNodes;
	ArrayList<Node> nodes;

	/**
	 * Toggled with the d key in a game; when set, NOP labels are shown and every label carries its
	 * connection id.
	 */
	boolean DEBUG = false;

	//
	// SETUP
	//
	public void setup() {
		// The window size is set before anything else, and the buttons built below take their
		// positions from width and height.
		size(500, 600);
		fontNumber = createFont("", 15);
		fontOperation = createFont("", 25);
		fontTitle = createFont("", 30);
		fontSmall = createFont("", 10);
		fontScore = createFont("", 30);
		fontGameOver = createFont("", 18);
		fontLevel = createFont("", 18);
		fontMax = createFont("", 16);
		fontButton = createFont("", 10);
		fontTutorial = createFont("", 14);

		// gameOver is not built here; StateGame.draw creates it just before it switches gameState
		// to STATEGAMEOVER.
		game = new StateGame();
		title = new StateTitle();
		levelEditor = new StateLevelEditor();
		levels = new StateLevels();
	}

	//
	// DRAW
	//
	public void draw() {
		switch (gameState) {
		case STATETITLE:
			title.draw();
			break;
		case STATEGAME:
			game.draw();
			break;
		case STATEGAMEOVER:
			// The board is drawn first, and the game-over panel is then laid over it each frame.
			game.draw();
			gameOver.draw();
			break;
		case STATELEVELEDITOR:
			levelEditor.draw();
			break;
		case STATELEVELS:
			levels.draw();
			break;
		}
	}

	//
	// MOUSE PRESSED
	//
	public void mousePressed() {
		switch (gameState) {
		case STATETITLE:
			title.mousePressed();
			break;
		case STATEGAME:
			game.mousePressed();
			break;
		case STATEGAMEOVER:
			// While the game-over panel is up, clicks go only to its buttons and never reach the
			// board.
			gameOver.mousePressed();
			break;
		case STATELEVELEDITOR:
			levelEditor.mousePressed();
			break;
		case STATELEVELS:
			levels.mousePressed();
			break;
		}
	}

	/**
	 * Counts recursive calls of showBestScore; it is reset to 0 before each search.
	 */
	int MAXITER = 0;

	/**
	 * -1 marks that no finished path has been recorded yet; a finished path replaces the best only
	 * when its score is strictly higher.
	 */
	int BESTSCORE = -1;
	ArrayList BESTPATH;

	// Exhaustive search over every path from startNode; keeps the highest
	// score reached when no connections are left.
	public void showBestScore(final ArrayList<Connection> connections,
			Node startNode, int currentScore, ArrayList path) {
		// Each connection that touches startNode is tried on a cloned list with one unit of that
		// link's strength spent, the far node's value is applied with the link's operation, and
		// the search recurses from the far node. A leaf is reached when startNode has no links
		// left. Example: starting from 0, PLUS to a 3 gives 3, then MULT to a 2 gives 6.
		MAXITER++;
		ArrayList<Connection> listConnections = getConnections(connections,
				startNode);
		for (int i = 0; i < listConnections.size(); i++) {
			Connection c = listConnections.get(i);
			Node newNode = null;
			if (c.n1 == startNode) {
				newNode = c.n2;
			} else {
				newNode = c.n1;
			}
			// Each branch works on its own copy, so sibling branches still see the unspent list;
			// the copies share the Node objects.
			ArrayList<Connection> newConns = cloneConnection(connections);
			removeConnection(newConns, c.n1, c.n2, true);
			int newScore = currentScore;
			// Like the game's click handler, NOP adds the node's value. Reaching the end node
			// leaves the score unchanged and moves play back to beginNode.
			if (newNode.n != ENDNODE) {
				if (c.operation == PLUS || c.operation == NOP) {
					newScore = newScore + newNode.n;
				}
				if (c.operation == MINUS) {
					newScore = newScore - newNode.n;
				}
				if (c.operation == MULT) {
					newScore = newScore * newNode.n;
				}
				if (c.operation == DIV) {
					// Integer division truncates, so 7 / 2 gives 3, the same result as
					// train.passengers /= n.n in play.
					newScore = newScore / newNode.n;
				}
			} else {
				newNode = beginNode;
			}
			// Each branch records its own sequence of connection ids.
			ArrayList pathCopy = (ArrayList) path.clone();
			pathCopy.add(c.id);
			showBestScore(newConns, newNode, newScore, pathCopy);
		}
		// Only dead ends compete for the best, and the strict < keeps the first path found when
		// scores tie.
		if (BESTSCORE < currentScore && listConnections.size() == 0) {
			BESTPATH = path;
			BESTSCORE = currentScore;
		}
	}

	public void keyPressed() {
		// Only the game and the editor react to keys.
		switch (gameState) {
		case STATEGAME:
			game.keyPressed();
			break;
		case STATELEVELEDITOR:
			levelEditor.keyPressed();
			break;
		}
	}

	//
	// BUTTON CLASS
	//
	class Button {
		/**
		 * x and y give the centre, because draw uses rectMode(CENTER).
		 */
		int x, y, w, h;
		String s;

		/**
		 * color() is the sketch's own method, evaluated once when the button is built.
		 */
		int white = color(255);
		int black = color(0);

		/**
		 * face fills the box and back colours the label; hover and unhover swap the two.
		 */
		int face = white;
		int back = black;

		Button(int x, int y, int w, int h, String s) {
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
			this.s = s;
		}

		public void draw() {
			// pushStyle and popStyle keep the stroke, font and rectMode set here from reaching
			// later drawing.
			pushStyle();
			strokeWeight(3);
			textFont(fontButton);
			rectMode(CENTER);

			stroke(0);
			fill(face);
			rect(x, y, w, h);
			fill(back);
			textAlign(CENTER, CENTER);
			text(s, x, y);
			popStyle();
		}

		public void hover() {
			face = black;
			back = white;
		}

		public void unhover() {
			face = white;
			back = black;
		}

		public boolean inside(int xx, int yy) {
			// The bounds are open, so edge pixels count as outside. Example: x=400 and w=100
			// accept 350 < xx < 450.
			if (xx > x - w / 2 && xx < x + w / 2 && yy > y - h / 2
					&& yy < y + h / 2) {
				return true;
			}
			return false;
		}
	}

	// CONNECTION STUFF //
	int IDCONNECTION = 0;

	// Mathematical operations.
	final int PLUS = 0;
	final int MINUS = 1;
	final int MULT = 2;
	final int NOP = 3;
	final int DIV = 4;

	/**
	 * Indexed by operation code: NOP is shown as + (visible only in DEBUG), and the offset arrays
	 * nudge each glyph by operation.
	 */
	final String[] ops = { "+", "-", "*", "+", "/" };
	final int[] offsetX = { 1, 0, 0, 0, 0 };
	final int[] offsetY = { -5, -5, 0, 0, 0 };

	// NODE STUFF //
	final int BEGINNODE = 0;
	/**
	 * Node values double as kind markers: 0 is the begin node, -1 the end node, and any other
	 * value is the operand.
	 */
	final int ENDNODE = -1;
	/**
	 * Next id for nodes built with the auto-id constructor; loadNodes and loadLevel raise it past
	 * the loaded ids.
	 */
	int IDNODE = 0;

	/**
	 * Diameter of a node circle; Node.inside tests against half of it, 25 pixels.
	 */
	final int NODEWIDTH = 50;

	/**
	 * Set by loadNodes to the last loaded node whose value is 0; it is where the train starts and
	 * where it returns after the end node.
	 */
	Node beginNode;

	//
	// CHECK CONNECTIONS
	//
	public boolean checkConnections() {
		// The game ends once no link touches the train's current node. A spent link stays in conns
		// until its shrink animation finishes, so the game ends only after that.
		for (int i = conns.size() - 1; i >= 0; i--) {
			Connection c = conns.get(i);
			if (c.n1 == train.selectedNode || c.n2 == train.selectedNode) {
				return true;
			}
		}
		return false;
	}

	//
	// ARE CONNECTED
	//
	public boolean isConnected(Node n1, Node n2) {
		for (int i = 0; i < conns.size(); i++) {
			Connection c = conns.get(i);
			// Links are undirected here, so both orientations match.
			if ((c.n1 == n1 && c.n2 == n2) || (c.n2 == n1 && c.n1 == n2)) {
				return true;
			}
		}
		return false;
	}

	//
	// GET CONNECTIONS
	//
	public ArrayList<Connection> getConnections(
			ArrayList<Connection> listConnection, Node n) {
		// Returns a new list that holds the same Connection objects, not copies of them.
		ArrayList<Connection> c = new ArrayList<Connection>();
		for (int i = 0; i < listConnection.size(); i++) {
			Connection cc = listConnection.get(i);
			if (cc.n1 == n || cc.n2 == n) {
				c.add(cc);
			}
		}
		return c;
	}

	public void showConnections(ArrayList<Connection> listConnections) {
		for (int i = 0; i < listConnections.size(); i++) {
			Connection c = listConnections.get(i);
		}
	}

	//
	// GET CONNECTION
	//
	public Connection getConnection(Node n1, Node n2) {
		for (int i = 0; i < conns.size(); i++) {
			Connection c = conns.get(i);
			// Returns the first match in list order, or null; the game calls this only after
			// isConnected has succeeded.
			if ((c.n1 == n1 && c.n2 == n2) || (c.n2 == n1 && c.n1 == n2)) {
				return c;
			}
		}
		return null;
	}

	//
	// CLONE CONNECTIONS
	//
	public ArrayList<Connection> cloneConnection(ArrayList<Connection> copy) {
		ArrayList<Connection> newConns = new ArrayList<Connection>();
		for (int i = 0; i < copy.size(); i++) {
			Connection c = copy.get(i);
			// Uses the constructor with an explicit id, so the copy keeps its id and IDCONNECTION
			// is not advanced; lowering a copy's strength leaves the original as it was.
			newConns.add(new Connection(c.id, c.n1, c.n2, c.operation,
					c.strength));
		}
		return newConns;
	}

	//
	// REMOVE CONNECTION
	//
	public void removeConnection(ArrayList<Connection> listConnections, Node n1,
			Node n2, boolean dijkstra) {
		// Walks backwards so that remove(i) does not skip the next element, and it affects every
		// link that matches the pair. With dijkstra true, strength drops at once and a link at 0
		// is removed: strength 2 becomes 1 and is kept, and the next call takes it to 0 and
		// removes it. With dijkstra false, only the shrink animation starts.
		for (int i = listConnections.size() - 1; i >= 0; i--) {
			Connection c = listConnections.get(i);
			if ((c.n1 == n1 && c.n2 == n2) || (c.n2 == n1 && c.n1 == n2)) {
				if (!dijkstra) {
					// down records i, which moveConnection later uses to remove from conns; in
					// play this method is called with conns itself.
					c.down(i);
				} else {
					c.strength--;
				}
				if (c.strength <= 0 && dijkstra) {
					listConnections.remove(i);
				}
			}
		}
	}

	//
	// DRAW CONNECTIONS
	//
	public void drawConnections() {
		for (int i = 0; i < conns.size(); i++) {
			Connection c = conns.get(i);
			c.draw();
		}
	}

	// ////////////////// //
	// CONNECTION CLASS //
	// //////////////// //
	class Connection {

		/**
		 * id is what the level files store. strength is the number of crossings left, and
		 * newStrength and lerpStrength drive the shrink animation between whole strengths.
		 */
		int id = 0;
		Node n1;
		Node n2;
		int operation; // 0 plus, 1 minus, 2 mult, 3 nop, 4 div
		int strength;

		float newStrength;
		float lerpStrength;
		int moveFrames = 0;
		/**
		 * The shrink animation lasts this many frames.
		 */
		final float FRAMESMOVEMENT = 10;

		int state;

		//
		// CONSTRUCTOR
		//
		Connection(int id, Node n1, Node n2, int operation, int strength) {
			// Used by loading and cloning; it keeps the given id and leaves IDCONNECTION alone.
			this.id = id;
			this.n1 = n1;
			this.n2 = n2;
			this.operation = operation;
			this.strength = strength;
			lerpStrength = strength;
			newStrength = strength;
		}

		// ///////////// //
		// CONSTRUCTOR //
		// /////////// //
		Connection(Node n1, Node n2, int operation, int strength) {
			// Takes the next free id from the shared counter.
			this.id = IDCONNECTION++;
			this.n1 = n1;
			this.n2 = n2;
			this.operation = operation;
			this.strength = strength;
			lerpStrength = strength;
			newStrength = strength;
		}

		// /////////// //
		// CONSTRUCTOR //
		// /////////// //
		Connection(Node n1, Node n2, int operation) {
			// Links built this way start with strength 1.
			this.id = IDCONNECTION++;
			this.n1 = n1;
			this.n2 = n2;
			this.operation = operation;
			strength = 1;
			lerpStrength = strength;
			newStrength = strength;
		}

		// /////////// //
		// DRAW //
		// /////////// //
		public void draw() {
			pushStyle();

			stroke(255, 0, 0);
			// The animation step runs first, so this frame draws the updated thickness.
			if (state == STATEMOVING) {
				moveConnection();
			}

			// Draws one band per remaining unit, widest and darkest first. At strength 2, i=2
			// gives a 10-pixel red line with a 6-pixel grey one inside it, and i=1 gives 5 and 3
			// pixels. While lerpStrength is fractional, for example 1.5, parseInt gives 1, so no
			// inner lines are drawn.
			for (float i = lerpStrength; i > 0; i--) {
				strokeWeight(5 * i);
				stroke(255 - 50 * i, 0, 0);
				line(n1.x, n1.y, n2.x, n2.y);

				if (parseInt(lerpStrength) == 2) {
					strokeWeight(3 * i);
					stroke(255 - 50 * i);
					line(n1.x, n1.y, n2.x, n2.y);
				} else if (parseInt(lerpStrength) == 3) {
					strokeWeight(24);
					stroke(255 - 50 * i, 0, 0);
					line(n1.x, n1.y, n2.x, n2.y);
					strokeWeight(20);
					stroke(255 - 50 * i);
					line(n1.x, n1.y, n2.x, n2.y);
					strokeWeight(2 * i);
					stroke(255 - 50 * i, 0, 0);
					line(n1.x, n1.y, n2.x, n2.y);
				}

			}

			// draw operation
			fill(0);
			// Places the label at the midpoint, truncated to whole pixels. Example: n1=(100,30)
			// and n2=(250,120) give halfX=75 and opx=175, and since n1.y is not above n2.y, opy =
			// 120 - 45 = 75.
			float halfX = parseInt(abs(n2.x - n1.x) / 2);
			float halfY = parseInt(abs(n2.y - n1.y) / 2);

			float opx;
			float opy;
			if (n1.x < n2.x) {
				opx = n1.x + halfX;
			} else {
				opx = n1.x - halfX;
			}

			if (n1.y > n2.y) {
				opy = n2.y + halfY;
			} else {
				opy = n2.y - halfY;
			}

			// NOP links get no label unless DEBUG is on.
			if (operation == NOP && !DEBUG) {
				;
			} else {
				textAlign(CENTER, CENTER);
				textFont(fontOperation);
				noStroke();
				fill(255);
				// A 20 by 20 white square behind the glyph keeps it readable over the line.
				rect(opx - 10, opy - 10, 20, 20);
				fill(0);
				if (DEBUG) {
					textSize(10);
					text(ops[operation] + "/" + id, opx + offsetX[operation], opy
							+ offsetY[operation]);
				} else {
					text(ops[operation], opx + offsetX[operation],
							opy + offsetY[operation]);
				}
			}

			popStyle();
		}

		// ////////////////// //
		// MOVE CONNECTION //
		// //////////////// //
		public void moveConnection() {
			// Interpolates by moveFrames/10. Going from 2 to 1, frame 5 gives 1.5 and frame 10
			// gives 1, which is then committed. The link is dropped from conns at the recorded
			// index once its strength reaches 0, and going idle stops further calls.
			lerpStrength = lerp(strength, newStrength, moveFrames
					/ FRAMESMOVEMENT);
			if (moveFrames == FRAMESMOVEMENT) {
				strength = (int) newStrength;
				if (strength == 0) {
					conns.remove(idRemoval);
				}
				moveFrames++;
				state = STATEIDLE;
			} else {
				moveFrames++;
			}
		}

		int idRemoval;

		// //////////////////////
		// MOVING A LINE DOWN
		// //////////////////////
		public void down(int id) {
			// Aims one unit below the current strength and restarts the frame count; strength
			// itself changes only when the animation ends.
			idRemoval = id;
			newStrength = strength - 1;
			moveFrames = 0;
			state = STATEMOVING;
		}
	}

	// ////////////////// //
	// S T A T E G A M E //
	// ////////////////// //
	class StateGame {
		/**
		 * maxPossible holds the search result shown as the target and passed to the game-over
		 * screen.
		 */
		int maxPossible = -1;
		Button btRetry, btMenu, btNext;
		String tutorial;

		// //////////////// //
		// CLASS CONSTRUCTOR //
		// ///////////////// //
		StateGame(int level) {
			// Sets the shared CURRENTLEVEL; the no-argument constructor leaves it as it is.
			CURRENTLEVEL = level;
		}

		// //////////////// //
		// CLASS CONSTRUCTOR //
		// ///////////////// //
		StateGame() {

		}

		// /////////// //
		// SETUP //
		// ///////// //
		public void setup(int type) {
			// Buttons sit in a column at the right. In a 500x600 window they are centred at x=400
			// and y=60, 120 and 180, each 100 by 40.
			btRetry = new Button(width - width / 5, height / 10, width / 5,
					height / 15, "Retry");
			btMenu = new Button(width - width / 5, 2 * height / 10, width / 5,
					height / 15, "Menu");
			btNext = new Button(width - width / 5, 3 * height / 10, width / 5,
					height / 15, "Next");
			// The lists start empty because the loaders append to them.
			conns = new ArrayList<Connection>();
			nodes = new ArrayList<Node>();
			CURRENTTYPE = type;
			if (type == GAMETUTORIAL) {
				loadLevel(str(CURRENTLEVEL));
			}
			if (type == GAMERANDOM) {
				// A new random board is built unless a snapshot is kept, which happens after
				// Retry.
				if (tmpNodes == null) {
					createRandomLevel();
				} else {
					conns = tmpConns;
					nodes = tmpNodes;
				}
			}
			if (type == GAMELEVELS) {
				loadLevel(str(CURRENTLEVEL));
			}
			score = new Score();
			// Needs beginNode to have been set by a load.
			train = new Train(beginNode);
			// The search globals are reset so that an earlier search cannot leak into maxPossible.
			BESTSCORE = -1;
			MAXITER = 0;
			showBestScore(conns, beginNode, 0, new ArrayList());
			maxPossible = BESTSCORE;
			try {
				// Lines of the level's tutorial file are joined with CRLF; if this throws, the
				// text is empty.
				tutorial = join(loadStrings("tutorial_" + CURRENTLEVEL
						+ ".txt"), "\r\n");
			} catch (Exception ex) {
				tutorial = "";
			}

			// The snapshot is taken after the search, which works only on clones, so it holds the
			// untouched board; the links are cloned so that play does not wear them down.
			tmpConns = cloneConnection(conns);
			tmpNodes = (ArrayList) nodes.clone();
		}

		// //////////// //
		// DRAW //
		// //////////// //
		public void draw() {
			// Links are drawn first so that the nodes cover their ends, then the train ring and
			// the score go on top.
			pushStyle();
			background(255);

			// Draw stuff.
			drawConnections();
			drawNodes();
			train.draw();
			score.draw();

			textFont(fontMax);
			fill(0);
			text("Max possible: " + maxPossible, 25, 50);
			textFont(fontLevel);
			if (CURRENTTYPE != GAMERANDOM) {
				text("Level: " + CURRENTLEVEL, width - width / 4, height / 20);
			}

			textFont(fontTutorial);
			if (CURRENTTYPE != GAMERANDOM) {
				text(tutorial, width / 3, height / 3 + height / 5);
			}
			// Check connections.
			if (!checkConnections()) { // If empty can try again.
				gameOver = new StateGameOver(train.passengers, maxPossible);
				gameState = STATEGAMEOVER;
			}

			// Hover over.
			if (btRetry.inside(mouseX, mouseY)) {
				btRetry.hover();
			} else {
				btRetry.unhover();
			}
			if (btMenu.inside(mouseX, mouseY)) {
				btMenu.hover();
			} else {
				btMenu.unhover();
			}
			if (btNext.inside(mouseX, mouseY)) {
				btNext.hover();
			} else {
				btNext.unhover();
			}

			// Draw buttons.
			btRetry.draw();
			btMenu.draw();
			btNext.draw();

			popStyle();
		}

		// /////////////// //
		// KEY PRESSED //
		// ////////////// //
		public void keyPressed() {
			if (key == 'd' || key == 'D') {
				DEBUG = !DEBUG;
			}
			// s and l write and read the level files numbered 666 in this sketch's folder.
			if (key == 's' || key == 'S') {
				saveNodes("666");
				saveConnections("666");
			}
			if (key == 'l' || key == 'L') {
				loadNodes("666");
				loadConnections("666");
			}
			// Reruns the search on the current links; this updates BESTSCORE and BESTPATH but not
			// maxPossible.
			if (key == ' ') {
				BESTSCORE = -1;
				MAXITER = 0;
				showBestScore(conns, beginNode, 0, new ArrayList());
			}
		}

		// ////////////////// //
		// M O U S E P R E S S E D //
		// /////////////// //
		public void mousePressed() {
			// next state
			if (btRetry.inside(mouseX, mouseY)) {
				// Retry rebuilds the same kind and level; for a random game the kept snapshot is
				// replayed.
				game = new StateGame();
				game.setup(CURRENTTYPE);
				return;
			} else if (btMenu.inside(mouseX, mouseY)) {
				title = new StateTitle();
				gameState = STATETITLE;
				tmpConns = null;
				tmpNodes = null;
				return;
			} else if (btNext.inside(mouseX, mouseY)) {
				tmpConns = null;
				tmpNodes = null;
				// Wraps past MAXLEVELS, so 13 becomes 1; from the tutorial (level 0) Next goes to
				// 1.
				CURRENTLEVEL++;
				if (CURRENTLEVEL > MAXLEVELS) {
					CURRENTLEVEL = 1;
				}
				game = new StateGame();
				game.setup(CURRENTTYPE);
				return;
			}
			// Node clicks are ignored while the train is moving or shaking.
			if (train.state != STATEIDLE) {
				return;
			}
			for (int i = 0; i < nodes.size(); i++) {
				Node n = nodes.get(i);
				if (n.inside(mouseX, mouseY)) {
					// Only a node linked to the current one counts. The message is built before
					// the count changes, and Score then appends the climbing value. Example: 4 * 3
					// sets "4 * 3 = " and then 12.
					if (isConnected(train.selectedNode, n)) {
						train.state = STATEMOVING;
						Connection c = getConnection(train.selectedNode, n);

						switch (c.operation) {
						case PLUS:
							score.msg = train.passengers + " + " + n.n + " = ";
							train.passengers += n.n;
							break;
						case MINUS:
							score.msg = train.passengers + " - " + n.n + " = ";
							train.passengers -= n.n;
							break;
						case MULT:
							score.msg = train.passengers + " * " + n.n + " = ";
							train.passengers *= n.n;
							break;
						case NOP:
							// NOP adds the value silently unless the node is the end node, and it
							// leaves the previous message in place.
							if (n.n != ENDNODE) {
								train.passengers += n.n;
							}
							break;
						case DIV:
							score.msg = train.passengers + " / " + n.n + " = ";
							train.passengers /= n.n;
							break;
						}

						// Starts the link's shrink and moves the train. At the end node the train
						// passes through it and returns to beginNode, which becomes the selected
						// node.
						removeConnection(conns, train.selectedNode, n, false);
						train.selectNode(n);
						if (train.selectedNode.n == ENDNODE) {
							train.selectNode(n, beginNode);
						}
						return;
					}
				}
			}
			// A click that hits no linked node, including empty space, makes the train shake.
			train.startVibrateTrain();
			return;
		}

	}

	// GAMEOVER STATE //
	class StateGameOver {
		/**
		 * Holds the final count and the target as they were when the panel was built.
		 */
		int score, maxPossible;
		Button btNext, btRetry, btMenu;

		StateGameOver(int score, int maxPossible) {
			this.score = score;
			this.maxPossible = maxPossible;
			// In a 500x600 window the three buttons sit in a row at y=385, centred at x=125, 250
			// and 375.
			btRetry = new Button(width / 2 - width / 4, height / 2 + height / 7,
					width / 5, height / 15, "Retry");
			btMenu = new Button(width / 2, height / 2 + height / 7, width / 5,
					height / 15, "Menu");
			btNext = new Button(width / 2 + width / 4, height / 2 + height / 7,
					width / 5, height / 15, "Next");
		}

		public void setup() {

		}

		public void draw() {
			pushStyle();
			// background fake transparent.
			fill(128, 128);
			rect(0, 0, width, height);
			textFont(fontGameOver);
			textAlign(CENTER, CENTER);
			fill(0, 100);
			rectMode(CENTER);
			rect(width / 2, height / 2, 360, 240);
			fill(255);
			// Reaching or beating the target counts as success.
			if (score < maxPossible) {
				text("GAME OVER\r\nTry again!", width / 2, height / 2);
				text("The maximum score possible is " + maxPossible, width / 2,
						height / 2 + 30);
			} else {
				text("CONGRATULATIONS!", width / 2, height / 2);
				text("It`s the maximum score possible!", width / 2,
						height / 2 + 30);
			}
			// hover
			if (btNext.inside(mouseX, mouseY)) {
				btNext.hover();
			} else {
				btNext.unhover();
			}
			btNext.draw();
			if (btRetry.inside(mouseX, mouseY)) {
				btRetry.hover();
			} else {
				btRetry.unhover();
			}
			btRetry.draw();
			if (btMenu.inside(mouseX, mouseY)) {
				btMenu.hover();
			} else {
				btMenu.unhover();
			}
			btMenu.draw();
			popStyle();
		}

		public void mousePressed() {
			if (btNext.inside(mouseX, mouseY)) {
				tmpConns = null;
				tmpNodes = null;
				// Both branches start a new game; only non-random games advance the level, while a
				// random game gets a new board because the snapshot was cleared.
				if (CURRENTTYPE != GAMERANDOM) {
					CURRENTLEVEL++;
					if (CURRENTLEVEL > MAXLEVELS) {
						CURRENTLEVEL = 1;
					}
					game = new StateGame();
					game.setup(CURRENTTYPE);
					gameState = STATEGAME;
					return;
				} else {
					game = new StateGame();
					game.setup(CURRENTTYPE);
					gameState = STATEGAME;
					return;
				}
			} else if (btRetry.inside(mouseX, mouseY)) {
				game = new StateGame();
				game.setup(CURRENTTYPE);
				gameState = STATEGAME;
				return;
			} else if (btMenu.inside(mouseX, mouseY)) {
				title = new StateTitle();
				gameState = STATETITLE;
				tmpConns = null;
				tmpNodes = null;
				return;
			}
		}
	}

	// LEVEL EDITOR STATE //
	class StateLevelEditor {

		Button btNewNode, btNewConnection, btRemoveNode, btRemoveConnection,
				btLoadLevel, btSaveLevel;

		/**
		 * action holds the tool picked by a button, and mousePressed reads it to decide what the
		 * next click on the canvas does.
		 */
		final int NOACTION = 0;
		final int ACTIONNEWNODE = 1;
		final int ACTIONEWCONNECTION = 2;
		final int ACTIONEWCONNECTION2 = 3;
		final int ACTIONEWCONNECTION3 = 4;
		final int ACTIONREMOVENODE = 5;
		final int ACTIONREMOVECONNECTION = 6;
		final int ACTIONLOADLEVEL = 7;
		final int ACTIONSAVELEVEL = 8;
		int action = NOACTION;
		String msg = "";

		/**
		 * num is typed with the keys and serves as a node value or as an operation code, strength
		 * stays within 1 to 3, and fileName is the level slot, never below 1.
		 */
		int num = 0;
		int strength = 1;
		int fileName = 1;

		Node firstNodeSelected = null;
		Node secondNodeSelected = null;

		StateLevelEditor() {
			btNewNode = new Button(width / 5, height / 10, width / 5,
					height / 15, "New Node");
			btNewConnection = new Button(2 * width / 5, height / 10, width / 5,
					height / 15, "New Connection");
			btRemoveNode = new Button(3 * width / 5, height / 10, width / 5,
					height / 15, "Remove node");
			btRemoveConnection = new Button(width / 5, 2 * height / 10,
					width / 5, height / 15, "Remove connection");
			btLoadLevel = new Button(2 * width / 5, 2 * height / 10, width / 5,
					height / 15, "Load Level");
			btSaveLevel = new Button(3 * width / 5, 2 * height / 10, width / 5,
					height / 15, "Save Level");
			// The id counters and the shared lists are reset, so the editor starts with an empty
			// board and numbers from 0.
			IDCONNECTION = 0;
			IDNODE = 0;
			conns = new ArrayList<Connection>();
			nodes = new ArrayList<Node>();
		}

		public void draw() {
			pushStyle();
			background(255);
			btNewNode.draw();
			btNewConnection.draw();
			btRemoveNode.draw();
			btRemoveConnection.draw();
			btLoadLevel.draw();
			btSaveLevel.draw();
			if (btNewNode.inside(mouseX, mouseY)) {
				btNewNode.hover();
			} else {
				btNewNode.unhover();
			}
			if (btNewConnection.inside(mouseX, mouseY)) {
				btNewConnection.hover();
			} else {
				btNewConnection.unhover();
			}
			if (btRemoveNode.inside(mouseX, mouseY)) {
				btRemoveNode.hover();
			} else {
				btRemoveNode.unhover();
			}
			if (btRemoveConnection.inside(mouseX, mouseY)) {
				btRemoveConnection.hover();
			} else {
				btRemoveConnection.unhover();
			}
			if (btLoadLevel.inside(mouseX, mouseY)) {
				btLoadLevel.hover();
			} else {
				btLoadLevel.unhover();
			}
			if (btSaveLevel.inside(mouseX, mouseY)) {
				btSaveLevel.hover();
			} else {
				btSaveLevel.unhover();
			}
			fill(0);
			text(msg, width / 2, height - height / 10);
			text("Level (LEFT / RIGHT): " + fileName, width / 2, width / 20);
			// The message is rebuilt every frame, so it shows the num and strength currently
			// typed.
			switch (action) {
			case NOACTION:
				;
				break;
			case ACTIONNEWNODE:
				msg = "New node (0: begin, 1 to 9: nodes, -: end node\r\nSelected:"
						+ num;
				break;
			case ACTIONEWCONNECTION:
				msg = "New connection (0 to 4) (+,-,*,NOP,/)\r\nSelected:"
						+ num + "\r\nStrength (UP/DOWN): " + strength;
				break;
			case ACTIONEWCONNECTION2:
				;
				break;
			case ACTIONEWCONNECTION3:
				;
				break;
			case ACTIONREMOVENODE:
				msg = "Remove node";
				break;
			case ACTIONREMOVECONNECTION:
				msg = "Remove connection";
				break;
			case ACTIONLOADLEVEL:
				msg = "Load Level";
				break;
			case ACTIONSAVELEVEL:
				msg = "Save level";
				break;
			}
			drawConnections();
			drawNodes();

			popStyle();
		}

		public void keyPressed() {
			// Digits set num directly, and '-' selects the end-node value -1.
			if (key >= '0' && key <= '9') {
				num = key - '0';
			}

			if (key == '-') {
				num = ENDNODE;
			}

			if (keyCode == UP) {
				strength++;
			}
			// Clamped after every key: 3 plus UP gives 4, which is pulled back to 3.
			if (strength > 3) {
				strength = 3;
			}
			if (keyCode == DOWN) {
				strength--;
			}
			if (strength <= 0) {
				strength = 1;
			}
			if (keyCode == LEFT) {
				fileName--;
			}
			if (fileName == 0) {
				fileName = 1;
			}
			if (keyCode == RIGHT) {
				fileName++;
			}
		}

		public void mousePressed() {
			// The pending action runs before the buttons are tested, so one click can both
			// complete an action and pick a new one.
			switch (action) {
			case NOACTION:
				;
				break;
			case ACTIONNEWNODE:
				nodes.add(new Node(mouseX, mouseY, num));
				msg = "";
				action = NOACTION;
				break;
			case ACTIONEWCONNECTION:
				// First node selection.
				for (int i = 0; i < nodes.size(); i++) {
					Node n = nodes.get(i);
					if (n.inside(mouseX, mouseY)) {
						firstNodeSelected = n;
						action = ACTIONEWCONNECTION2;
					}
				}
				;
				break;
			case ACTIONEWCONNECTION2:
				// Second node selection.
				for (int i = 0; i < nodes.size(); i++) {
					Node n = nodes.get(i);
					// num must be a valid operation code from 0 to 4; otherwise the editor keeps
					// waiting for a second node.
					if (n.inside(mouseX, mouseY) && num >= PLUS
							&& num <= DIV) {
						secondNodeSelected = n;
						action = NOACTION;
						conns.add(new Connection(firstNodeSelected,
								secondNodeSelected, num, strength));
					}
				}
				;
				break;
			case ACTIONEWCONNECTION3:
				;
				break;
			case ACTIONREMOVENODE:
				// The node's links are removed along with it, so no link is left pointing at a
				// removed node.
				int nodeIndex = -1;
				for (int i = 0; i < nodes.size(); i++) {
					Node n = nodes.get(i);
					if (n.inside(mouseX, mouseY)) {
						nodeIndex = i;
					}
				}
				if (nodeIndex != -1) {
					conns.removeAll(getConnections(conns,
							nodes.get(nodeIndex)));
					nodes.remove(nodeIndex);
				}
				action = NOACTION;
				break;
			case ACTIONREMOVECONNECTION:
				// Needs two clicks: the first stores a node, and the second removes the link
				// between the two; when there is none, remove(null) removes nothing.
				for (int i = 0; i < nodes.size(); i++) {
					Node n = nodes.get(i);
					if (n.inside(mouseX, mouseY)) {
						if (firstNodeSelected == null) {
							firstNodeSelected = n;
						} else {
							conns.remove(getConnection(firstNodeSelected, n));
							action = NOACTION;
						}
					}
				}
				;
				break;
			case ACTIONLOADLEVEL:
				;
				break;
			case ACTIONSAVELEVEL:
				;
				break;

			}
			if (btNewNode.inside(mouseX, mouseY)) {
				action = ACTIONNEWNODE;
			}
			if (btNewConnection.inside(mouseX, mouseY)) {
				action = ACTIONEWCONNECTION;
				firstNodeSelected = null;
				secondNodeSelected = null;
			}
			if (btRemoveNode.inside(mouseX, mouseY)) {
				action = ACTIONREMOVENODE;
			}
			if (btRemoveConnection.inside(mouseX, mouseY)) {
				action = ACTIONREMOVECONNECTION;
				firstNodeSelected = null;
			}
			if (btLoadLevel.inside(mouseX, mouseY)) {
				// The lists are cleared first because loadLevel appends to them.
				conns = new ArrayList<Connection>();
				nodes = new ArrayList<Node>();
				loadLevel(str(fileName));
				action = NOACTION;
			}
			if (btSaveLevel.inside(mouseX, mouseY)) {
				saveNodes(str(fileName));
				saveConnections(str(fileName));
				action = NOACTION;
			}
		}
	}

	// LEVELS STATE //
	class StateLevels {
		ArrayList<Button> buttons;

		/**
		 * Buttons go in three columns, levels 1 to 5, 6 to 10 and 11 to MAXLEVELS. At height 600,
		 * rows start at y=140 and are 100 apart.
		 */
		StateLevels() {
			buttons = new ArrayList<Button>();
			for (int i = 0; i < 5; i++) {
				Button b = new Button(width / 5, (i + 1) * height / 6 + 40,
						width / 5, height / 15, "Level " + (i + 1));
				buttons.add(b);
			}
			for (int i = 5; i < 10; i++) {
				Button b = new Button(
						parseInt(2.5f * width / 5f), (i - 4)
								* height / 6 + 40, width / 5, height / 15,
						"Level " + (i + 1));
				buttons.add(b);
			}
			for (int i = 10; i < MAXLEVELS; i++) {
				Button b = new Button(4 * width / 5, (i - 9) * height / 6 + 40,
						width / 5, height / 15, "Level" + (i + 1));
				buttons.add(b);
			}
		}

		public void draw() {
			pushStyle();
			background(255);
			textFont(fontTitle);
			textAlign(CENTER, CENTER);
			fill(0);
			text("Tutorial", width / 5, height / 10);
			text("Easy", parseInt(2.5f * width / 5f), height / 10);
			text("Hard", 4 * width / 5, height / 10);
			// Relies on the constructor having made exactly MAXLEVELS buttons.
			for (int i = 0; i < MAXLEVELS; i++) {
				Button b = buttons.get(i);
				if (b.inside(mouseX, mouseY)) {
					b.hover();
				} else {
					b.unhover();
				}
				b.draw();
			}
			popStyle();
		}

		public void mousePressed() {
			for (int i = 0; i < MAXLEVELS; i++) {
				Button b = buttons.get(i);
				if (b.inside(mouseX, mouseY)) {
					// The level number is the button index plus one.
					game = new StateGame(i + 1);
					game.setup(GAMELEVELS);
					gameState = STATEGAME;
				}
			}
		}

	}

	// TITLE STATE / /
	class StateTitle {

		Button btTutorialGame, btRandomGame, btLevels, btDesignYourLevel,
				btScores;

		StateTitle() {
			// The title buttons are stacked down the centre, a tenth of the height apart.
			btTutorialGame = new Button(width / 2, height / 2 - height / 10,
					width / 5, height / 15, "Tutorial game");
			btRandomGame = new Button(width / 2, height / 2, width / 5, height
					/ 15, "Random game");
			btLevels = new Button(width / 2, height / 2 + height / 10,
					width / 5, height / 15, "Levels");
			btDesignYourLevel = new Button(width / 2, height / 2 + 2 * height
					/ 10, width / 5, height / 15, "Design your level");
			btScores = new Button(width / 2, height / 2 + 3 * height / 10,
					width / 5, height / 15, "Scores");
		}

		public void draw() {
			pushStyle();
			background(255);
			fill(0);
			textFont(fontTitle);
			textAlign(CENTER, CENTER);
			text("DiscoMath", width / 2, height / 2 - height / 3);
			textFont(fontSmall);
			text("Sam Sample - Train Jam 2014", width / 2,
					height - height / 10);

			btTutorialGame.draw();
			btRandomGame.draw();
			btLevels.draw();
			btDesignYourLevel.draw();

			if (btTutorialGame.inside(mouseX, mouseY)) {
				btTutorialGame.hover();
			} else {
				btTutorialGame.unhover();
			}
			if (btRandomGame.inside(mouseX, mouseY)) {
				btRandomGame.hover();
			} else {
				btRandomGame.unhover();
			}
			if (btLevels.inside(mouseX, mouseY)) {
				btLevels.hover();
			} else {
				btLevels.unhover();
			}
			if (btDesignYourLevel.inside(mouseX, mouseY)) {
				btDesignYourLevel.hover();
			} else {
				btDesignYourLevel.unhover();
			}
			popStyle();
		}

		public void mousePressed() {
			if (btTutorialGame.inside(mouseX, mouseY)) {
				// The tutorial always starts at level 0.
				game = new StateGame(0);
				game.setup(GAMETUTORIAL);
				gameState = STATEGAME;
			}
			if (btRandomGame.inside(mouseX, mouseY)) {
				// Clearing the snapshot forces a new random board.
				tmpConns = null;
				tmpNodes = null;
				game = new StateGame();
				game.setup(GAMERANDOM);
				gameState = STATEGAME;
			}
			if (btLevels.inside(mouseX, mouseY)) {
				levels = new StateLevels();
				gameState = STATELEVELS;
			}
			if (btDesignYourLevel.inside(mouseX, mouseY)) {
				// A new editor wipes the shared nodes and conns.
				levelEditor = new StateLevelEditor();
				gameState = STATELEVELEDITOR;
			}
		}

	}

	// /////////////// //
	// C R E A T E R A N D O M L E V E L //
	// //////////////
	public void createRandomLevel() {
		// random(6, 11) yields a float in [6, 11), which parseInt truncates to 6 through 10; the
		// layout is then taken from that level file.
		loadLevel(str(parseInt(random(6, 11))));
		for (int i = 0; i < nodes.size(); i++) {
			Node n = nodes.get(i);
			if (n.n != BEGINNODE && n.n != ENDNODE) {
				// Ordinary nodes get values 1 to 9; the begin and end nodes keep theirs.
				n.n = parseInt(random(1, 10));
			}
		}
		for (int i = 0; i < conns.size(); i++) {
			Connection c = conns.get(i);
			if (c.n1.n != BEGINNODE && c.n2.n != ENDNODE) {
				// Only links that neither start at the begin node nor end at the end node, judged
				// by n1 and n2 order, are changed. They get PLUS, MINUS or MULT and a strength of
				// 1 to 3, and the animation fields are synced so that drawing matches.
				c.operation = parseInt(random(0, 3));
				c.strength = parseInt(random(1, 4));
				c.lerpStrength = c.strength;
				c.newStrength = c.strength;
			}
		}
	}

	// //////////////// //
	// CREATE LEVEL //
	// //////////////// //
	// Creates and adds to nodes and conns a level.
	public void createLevel() {
		// nn0 (value 0) is the begin node and nn7 the end node; links built without a strength
		// have strength 1.
		Node nn0 = new Node(250, 30, 0);
		Node nn1 = new Node(150, 120, 1);
		Node nn2 = new Node(200, 220, 2);
		Node nn3 = new Node(100, 220, 3);
		Node nn4 = new Node(250, 120, 4);
		Node nn5 = new Node(150, 320, 5);
		Node nn6 = new Node(350, 120, 6);
		Node nn7 = new Node(300, 320, ENDNODE);
		nodes.add(nn0);
		nodes.add(nn1);
		nodes.add(nn2);
		nodes.add(nn3);
		nodes.add(nn4);
		nodes.add(nn5);
		nodes.add(nn6);
		nodes.add(nn7);
		beginNode = nn0;

		train = new Train(beginNode);
		train.selectNode(beginNode);

		// Connections
		Connection c0 = new Connection(nn0, nn1, PLUS);
		Connection c1 = new Connection(nn1, nn2, PLUS, 2);
		Connection c2 = new Connection(nn2, nn3, MINUS, 3);
		Connection c3 = new Connection(nn3, nn1, MULT);
		Connection c4 = new Connection(nn2, nn7, NOP);

		Connection c5 = new Connection(nn0, nn4, PLUS);
		Connection c6 = new Connection(nn4, nn1, PLUS);
		Connection c7 = new Connection(nn4, nn2, MULT);
		Connection c8 = new Connection(nn4, nn7, NOP);

		Connection c9 = new Connection(nn3, nn5, PLUS);
		Connection c10 = new Connection(nn2, nn5, MINUS);
		Connection c11 = new Connection(nn5, nn7, NOP);

		Connection c12 = new Connection(nn0, nn6, PLUS);
		Connection c13 = new Connection(nn6, nn7, NOP);
		Connection c14 = new Connection(nn6, nn2, PLUS);
		conns.add(c0);
		conns.add(c1);
		conns.add(c2);
		conns.add(c3);
		conns.add(c4);
		conns.add(c5);
		conns.add(c6);
		conns.add(c7);
		conns.add(c8);
		conns.add(c9);
		conns.add(c10);
		conns.add(c11);
		conns.add(c12);
		conns.add(c13);
		conns.add(c14);
	}

	// //////////////////////////
	// L O A D L E V E L //
	// //////////////////////////
	public void loadLevel(String id) {
		// Nodes are loaded first so that connection rows can resolve node ids, and the train is
		// placed only when a begin node is known.
		loadNodes(id);
		if (beginNode != null) {
			train = new Train(beginNode);
			train.selectNode(beginNode);
		}
		loadConnections(id);
		// set ids for the editor.
		IDNODE = max(IDNODE, nodes.size() + 1);
		IDCONNECTION = conns.size() + 1;
	}

	// ////////////////// //
	// S A V E N O D E S //
	// //////////////// //
	public void saveNodes(String id) {
		Table table = new Table();
		table.addColumn("id");
		table.addColumn("x");
		table.addColumn("y");
		table.addColumn("n");
		for (int i = 0; i < nodes.size(); i++) {
			Node n = nodes.get(i);
			TableRow row = table.addRow();
			row.setInt("id", n.id);
			row.setFloat("x", n.x);
			row.setFloat("y", n.y);
			row.setFloat("n", n.n);
		}
		// Written tab-separated despite the .csv name, which matches the "tsv" option that
		// loadNodes uses.
		saveTable(table, "nodes_" + id + ".csv", "tsv");
	}

	// //////////////////// //
	// S A V E C O N N E C T I O N S //
	// //////////////////// //
	public void saveConnections(String id) {
		Table table = new Table();
		table.addColumn("id");
		table.addColumn("n1");
		table.addColumn("n2");
		table.addColumn("s");
		table.addColumn("operation");
		for (int i = 0; i < conns.size(); i++) {
			Connection c = conns.get(i);
			TableRow row = table.addRow();
			row.setInt("id", c.id);
			row.setInt("n1", c.n1.id);
			// Stores node ids, not positions, so these rows can be loaded only after the matching
			// nodes.
			row.setInt("n2", c.n2.id);
			row.setInt("operation", c.operation);
			row.setInt("s", c.strength);
		}
		saveTable(table, "connections_" + id + ".csv", "tsv");
	}

	// ////////////////// //
	// L O A D N O D E S //
	// //////////////// //
	public void loadNodes(String id) {
		Table table;
		try {
			// If loading throws, nothing is added; "header" makes the first row the column names.
			table = loadTable("nodes_" + id + ".csv", "header, tsv");
		} catch (Exception ex) {
			return;
		}

		for (TableRow row : table.rows()) {
			int nid = row.getInt("id");
			IDNODE = max(IDNODE, nid + 1);
			float x = row.getFloat("x");
			float y = row.getFloat("y");
			int n = row.getInt("n");
			Node nn = new Node(nid, x, y, n);
			nodes.add(nn);
			// A row with value 0 becomes beginNode, and a later one replaces an earlier one.
			if (n == BEGINNODE) {
				beginNode = nn;
			}
		}
	}

	// //////////////////// //
	// L O A D C O N N E C T I O N S//
	// /////////////////// //
	public void loadConnections(String id) {
		Table table;
		try {
			table = loadTable("connections_" + id + ".csv", "header, tsv");
		} catch (Exception ex) {
			return;
		}

		for (TableRow row : table.rows()) {
			int cid = row.getInt("id");
			int idn1 = row.getInt("n1");
			int idn2 = row.getInt("n2");
			int op = row.getInt("operation");
			int s = row.getInt("s");
			// Each end node is looked up by id; findNodeById gives null when no loaded node has
			// that id.
			Node n1 = findNodeById(idn1);
			Node n2 = findNodeById(idn2);
			conns.add(new Connection(cid, n1, n2, op, s));
		}
	}

	// /////////////// //
	// DRAW NODES //
	// ////////////// //
	public void drawNodes() {
		for (int i = 0; i < nodes.size(); i++) {
			Node n = nodes.get(i);
			n.draw();
		}
	}

	// ////////////////// //
	// FIND NODE BY ID //
	// /////////////// //
	public Node findNodeById(int id) {
		for (int i = 0; i < nodes.size(); i++) {
			Node n = nodes.get(i);
			// Returns the first node with that id, or null.
			if (n.id == id) {
				return n;
			}
		}
		return null;
	}

	// ///////////// //
	// NODE CLASS //
	// ///////////// //
	class Node {

		/**
		 * id is the key used in the files, and n is the node's value or its kind marker.
		 */
		int id;
		float x, y;
		int n;

		Node(float x, float y, int n) {
			// Takes the next id from IDNODE.
			this.id = IDNODE++;
			this.x = x;
			this.y = y;
			this.n = n;
		}

		// ///////////// //
		// CONSTRUCTOR //
		// ///////////// //
		Node(int id, float x, float y, int n) {
			this.id = id;
			this.x = x;
			this.y = y;
			this.n = n;
		}

		// ///////// //
		// DRAW //
		// ///////// //
		public void draw() {
			pushStyle();
			strokeWeight(5);
			// Begin nodes are filled black, end nodes grey and the rest white.
			if (n == BEGINNODE) {
				fill(0);
			} else if (n == ENDNODE) {
				fill(128);
			} else {
				fill(255);
			}
			ellipse(x, y, NODEWIDTH, NODEWIDTH);
			fill(0);
			textAlign(CENTER, CENTER);
			textFont(fontNumber);
			// Positive values show the number, the end node gets a triangle, and the begin node
			// shows 0 in white on black.
			if (n > 0) {
				text(n, x, y);
			} else if (n < 0) {
				// end node
				noStroke();
				triangle(x - NODEWIDTH / 2 + 1, y, x, y - NODEWIDTH / 2 + 1, x
						+ NODEWIDTH / 2 - 1, y);
				fill(255);
				textAlign(CENTER, BASELINE);
				text(" ", x, y);
			} else if (n == BEGINNODE) {
				// begin
				fill(255);
				text(BEGINNODE, x, y);
			}
			popStyle();
		}

		// ////////////// //
		// INSIDE NODE? //
		// /////////////// //
		public boolean inside(int adjX, int adjY) {
			// Uses a strict radius of 25, so a point exactly on the rim does not count.
			if (dist(adjX, adjY, x, y) < NODEWIDTH / 2) {
				return true;
			}
			return false;
		}
	}

	// ///////////////////
	// TRAIN CLASS //
	// //////////////// //
	class Train {
		/**
		 * selectedNode changes as soon as a move starts, x and y hold the last settled spot, lerpX
		 * and lerpY are where the ring is drawn, and newX2 of -1 means there is no second leg.
		 */
		Node selectedNode;
		int passengers = 0;
		float x, y;
		float newX, newY;
		float newX2, newY2;
		float lerpX = 0, lerpY = 0;
		int moveFrames = 0;
		final float FRAMESMOVEMENT = 15;

		// ///////////// //
		// CONSTRUCTOR //
		// ///////////// //
		Train(Node initialNode) {
			// The train settles on the node, then selectNode starts a zero-length move. That move
			// takes 15 frames, and clicks on nodes are ignored until it goes idle.
			x = initialNode.x;
			y = initialNode.y;
			lerpX = x;
			lerpY = y;
			selectNode(initialNode);
		}

		int state = STATEIDLE;

		public void selectNode(Node n) {
			state = STATEMOVING;
			selectedNode = n;
			newX = n.x;
			newY = n.y;
			newX2 = -1;
			newY2 = -1;
			moveFrames = 0;
		}

		// Moves through n, then on to n2, which becomes the selected node.
		public void selectNode(Node n, Node n2) {
			state = STATEMOVING;
			selectedNode = n2;
			newX = n.x;
			newY = n.y;
			newX2 = n2.x;
			newY2 = n2.y;
			moveFrames = 0;
		}

		public void startVibrateTrain() {
			moveFrames = 0;
			state = STATEVIBRATING;
		}

		//
		// VIBRATE TRAIN
		//
		public void vibrateTrain() {
			// The ring jitters up to 3 pixels a frame. After 15 frames moveFrames is left at 15,
			// so the next moveTrain call snaps the ring back to newX, newY and goes idle.
			lerpX = lerpX + random(-3, 3);
			lerpY = lerpY + random(-3, 3);
			moveFrames++;
			if (moveFrames == FRAMESMOVEMENT) {
				state = STATEMOVING;
			}
		}

		// ////////////// //
		// DRAW TRAIN //
		// ////////////// //
		public void draw() {
			pushStyle();
			stroke(0, 255, 0);
			strokeWeight(5);
			noFill();

			// At most one of these steps runs in a frame, because each sets the next state only at
			// its end.
			if (state == STATEMOVING) {
				moveTrain();
			}
			if (state == STATEVIBRATING) {
				vibrateTrain();
			}
			ellipse(lerpX, lerpY, NODEWIDTH + 5, NODEWIDTH + 5);

			popStyle();
		}

		//
		// MOVE TRAIN
		//
		public void moveTrain() {
			// Interpolates by moveFrames/15: frame 0 is at x, y and frame 15 at newX, newY. A
			// second leg then starts from the reached point with the frame count reset.
			lerpX = lerp(x, newX, moveFrames / FRAMESMOVEMENT);
			lerpY = lerp(y, newY, moveFrames / FRAMESMOVEMENT);
			if (moveFrames == FRAMESMOVEMENT) {
				if (newX2 != -1) {
					x = newX;
					y = newY;
					newX = newX2;
					newY = newY2;
					newX2 = -1;
					newY2 = -1;
					moveFrames = 0;
				} else {
					x = newX;
					y = newY;
					state = STATEIDLE;
				}
			} else {
				moveFrames++;
			}
		}
	}

	// SCORE CLASS //
	class Score {
		/**
		 * score is the number on display, stepped by one each frame toward train.passengers.
		 */
		int score = 0;
		int newScore = 0;
		String msg;

		// /////////// //
		// DRAW //
		// ///////// //
		public void draw() {
			pushStyle();
			textFont(fontScore);
			// Going from 4 to 12 takes 8 frames in green with the message prefix shown; a falling
			// count is shown in red; once the two match, only the number is drawn.
			newScore = train.passengers;
			if (score < newScore) {
				fill(0, 100, 0);
				score++;
				text(msg + score, 25, 25);
			} else if (score > newScore) {
				fill(255, 0, 0);
				score--;
				text(msg + score, 25, 25);
			} else {
				fill(0);
				text(score, 25, 25);
			}
			popStyle();
		}
	}

	// ///////////////
	// MAIN ///////////
	//////////////////
	public static void main(String args[]) {
		// Processing is launched with this sketch's class name, followed by any command-line
		// arguments.
		String[] s = { "Discomath003" };
		if (args != null)
			PApplet.main(concat(s, args));
		else
			PApplet.main(s);
	}
}
