/*
 * Runs the game as a full-screen canvas: a singleton whose run loop advances the current scene,
 * repaints it and paces frames, while key and pointer events set bits in the shared static
 * keyState that scenes poll through isKeyHeld and isPressed. Scene changes are deferred: setScene
 * stores the next scene and update swaps it in, calling onExit on the old scene before onEnter on
 * the new one. hideNotify pauses the loop and raises a pause screen that stays until a key or
 * touch. paint draws the scene, then either the pause screen or an animated grid of black squares
 * used as a screen transition.
 */
import com.PayCanvas;
import com.SmsPay;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Input extends Canvas implements SmsPay, Runnable {
	private boolean running = true;
	/**
	 * Sum of frame durations, counting each frame as at least 80 ms; collectGarbage resets it to
	 * zero.
	 */
	private long elapsedTime;
	/** Set by the host's threads while the loop spins on it. */
	private static volatile boolean paused = false;
	/**
	 * Separate from paused: showNotify clears paused, but this stays set until update sees a key
	 * or touch, so the pause screen outlasts the hide.
	 */
	private static boolean pauseOverlay = false;
	private Scene currentScene;
	private Scene nextScene;
	private static boolean skipFrameCap = false;
	/**
	 * Bitmask of held inputs; keyToMask and pointer hotspots choose the bits, and updateKeyHold
	 * adds 0x4000.
	 */
	public static int keyState;
	public static int frameCount;
	public boolean transitionActive = false;
	/**
	 * Slots are cell size, column count, direction, pattern index 0 to 7 and progress, filled by
	 * startTransition and advanced by paint.
	 */
	private int[] transitionParams = new int[5];
	private static Input instance;
	PayCanvas payCanvas;
	private byte keyHoldTimer;
	public boolean fadeOut = false;
	/**
	 * A value of -1 in either coordinate means no touch is active.
	 */
	private static int pointerX = -1;
	private static int pointerY = -1;
	private ResourceLoader spriteSheet;
	/** The portrait of the speaker of the current dialogue. */
	public static ResourceLoader portrait;
	/**
	 * Each row holds a key mask followed by the x, y, width and height of a touch rectangle.
	 */
	private static final short[][] hotspots = new short[0][];

	private Input() {
		setFullScreenMode(true);
	}

	/**
	 * Runs the one-time setup on first use and returns the same instance afterwards.
	 */
	public static Input getInstance() {
		if (instance == null) {
			Input input = instance = new Input();
			PurchaseMenu.loadConfig();
			input.payCanvas = new PayCanvas(Midlet.instance, input, "57",
					PurchaseMenu.appName, "01", "dpcq_s1", 640, 360, false, true);
			input.currentScene = SettingsStore.getInstance();
			input.currentScene.onEnter();
			PurchaseMenu.canSendSms();
			GameData.load();
		}
		return instance;
	}

	public static void setSkipFrameCap(boolean skip) {
		skipFrameCap = skip;
	}

	protected final void hideNotify() {
		if (!PurchaseMenu.sending) {
			paused = true;
			pauseOverlay = true;
		}
		// Clearing keyState drops keys still held when the canvas hid, because their release
		// events may never arrive.
		Dispatcher.stopAll();
		keyState = 0;
	}

	protected final void showNotify() {
		paused = false;
		keyState = 0;
	}

	public final void openUrl(String url) {
		try {
			// MIDP returns true when the MIDlet must exit before the request is served, so the
			// loop is stopped; otherwise the game pauses. Exceptions are ignored.
			if (Midlet.instance.platformRequest(url)) {
				stop();
				return;
			}
			hideNotify();
			return;
		} catch (Exception ex) {
			return;
		}
	}

	public final void stop() {
		Dispatcher.stopAll();
		running = false;
	}

	private void update() {
		// While the pause screen is shown, any key or touch resumes the game
		if (pauseOverlay) {
			// A pointer at -1 fails this check because the x - 0 >= 0 test fails, so only a real
			// touch within the inclusive 0..640 by 0..360 area counts as input.
			if (isInsideRect(pointerX, pointerY, 0, 0, 640, 360)) {
				keyState = 16;
			}
			if (keyState == 0) {
				return;
			}
			pauseOverlay = false;
			MenuScreen.needsRedraw = true;
			Controller.resume();
			Dispatcher.play(Dispatcher.current);
			keyState = 0;
		}
		// run calls update twice per frame, so frameCount rises by two for each painted frame.
		frameCount++;
		if (nextScene != null) {
			if (currentScene != null) {
				currentScene.onExit();
				currentScene = null;
			}
			currentScene = nextScene;
			nextScene = null;
			currentScene.onEnter();
		}
		currentScene.update();
	}

	/**
	 * While bit 16 is held the timer is reloaded to 4; after release, bit 0x4000 stays set for the
	 * next four calls and is then cleared.
	 */
	public final void updateKeyHold() {
		if (isKeyHeld(16)) {
			keyHoldTimer = 4;
			return;
		}
		if (keyHoldTimer > 0) {
			keyHoldTimer--;
			keyState |= 0x4000;
			return;
		}
		keyState &= ~0x4000;
	}

	private int mapKeyCode(int keyCode) {
		// Digit keys, * (42), # (35) and codes of magnitude 6 or 7 pass through unchanged, with 6
		// turned into -6; any other code becomes a MIDP game action.
		if (keyCode >= 48 && keyCode <= 57 || Math.abs(keyCode) == 6 || Math.abs(keyCode) == 7 || keyCode == 35
				|| keyCode == 42) {
			return keyCode == 6 ? -6 : keyCode;
		}
		return getGameAction(keyCode);
	}

	public final void setScene(Scene scene) {
		nextScene = scene;
		// Clearing keys here keeps input given to the old scene from reaching the new one.
		keyState = 0;
	}

	public final void collectGarbage() {
		System.gc();
		elapsedTime = 0L;
	}

	public final void startTransition(int type) {
		transitionParams[0] = 80;
		// 359 / 80 + 1 = 5 columns, which with 8 rows of 80-pixel cells covers the 640 by 360
		// screen.
		transitionParams[1] = 359 / transitionParams[0] + 1;
		transitionParams[2] = type;
		transitionParams[3] = Assets.randomInt(0, 7);
		transitionParams[4] = 0;
		transitionActive = true;
		// With type -1, fadeOut keeps paint drawing the grid after transitionActive clears, and
		// progress keeps rising until every square reaches full size.
		if (transitionParams[2] == -1) {
			fadeOut = true;
			return;
		}
		fadeOut = false;
	}

	// Maps a key code or game action to its bit in keyState
	private static int keyToMask(int key) {
		// Game actions UP 1, LEFT 2, RIGHT 5, DOWN 6 and FIRE 8 share their bits with digit keys
		// 2, 4, 6, 8 and 5.
		switch (key) {
		case -7:
			return 8192;
		case -6:
			return 4096;
		case 1:
		case 50:
			return 8;
		case 2:
		case 52:
			return 2;
		case 5:
		case 54:
			return 1;
		case 6:
		case 56:
			return 4;
		case 8:
		case 53:
			return 16;
		case 35:
			return 2048;
		case 42:
			return 1024;
		case 48:
			return 512;
		case 49:
			return 32;
		case 51:
			return 64;
		case 55:
			return 128;
		case 57:
			return 256;
		default:
			if (Math.abs(key) == 6) {
				return 4096;
			}
			if (Math.abs(key) == 7) {
				return 8192;
			}
			return 0;
		}
	}

	public final void keyPressed(int keyCode) {
		// clearPointer zeroes keyState first, so a key press leaves only its own bit set.
		clearPointer();
		keyState |= keyToMask(mapKeyCode(keyCode));
	}

	public final void keyReleased(int keyCode) {
		keyState &= ~keyToMask(mapKeyCode(keyCode));
	}

	public static boolean isKeyHeld(int mask) {
		if ((keyState & mask) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Clears the bits it finds, so each press is reported once; bits from other masks are left
	 * set.
	 */
	public static boolean isPressed(int mask) {
		if (isKeyHeld(mask)) {
			keyState &= ~mask;
			return true;
		}
		return false;
	}

	public final void run() {
		while (running) {
			if (!paused) {
				long frameStart = System.currentTimeMillis();
				update();
				update();
				repaint();
				serviceRepaints();
				// Caps each frame to at least 80 ms unless disabled
				if (!skipFrameCap) {
					long frameTime = System.currentTimeMillis() - frameStart;
					// A frame that takes 30 ms sleeps 50 ms and adds 80 to elapsedTime; one that
					// takes 120 ms adds 120 and does not sleep.
					elapsedTime += frameTime > 80L ? frameTime : 80L;
					if (frameTime < 80L) {
						try {
							Thread.sleep(80L - frameTime);
						} catch (Exception ex) {
						}
					}
				}
			}
		}
		Midlet.instance.destroyApp(true);
		Midlet.instance = null;
	}

	public final void updateSmsPay(int result) {
		// Result 1 runs the purchase menu's action; result 0 resets the menu in mode 0 or marks it
		// for exit otherwise; any other value only ends the sending state and resumes the
		// dispatcher.
		if (result == 1) {
			PurchaseMenu.getInstance().executeAction();
		} else if (result == 0) {
			if (PurchaseMenu.getInstance().mode == 0) {
				PurchaseMenu.getInstance().setState(0);
			} else {
				PurchaseMenu.getInstance().pendingExit = true;
			}
		}
		PurchaseMenu.sending = false;
		Dispatcher.play(Dispatcher.current);
	}

	protected final void paint(Graphics g) {
		g.setFont(TextMetrics.font);
		if (pauseOverlay) {
			// The pause screen is drawn only while the loop runs: a black fill with two centred
			// text lines.
			if (running) {
				Draw.fillRect(g, 0, 0, 0, 640, 360);
				Draw.drawString(g, "\u6e38\u620f\u6682\u505c", 320, 180 - TextMetrics.lineHeight,
						17, 0xffffff);
				Draw.drawString(g, "\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 320, 180, 17,
						0xffffff);
			}
			return;
		}
		currentScene.draw(g);
		// Block transition: a grid of black squares growing or shrinking in one of eight patterns
		if (transitionActive || fadeOut) {
			g.setClip(0, 0, 640, 360);
			g.setColor(0);
			int size = 0;
			for (int row = 0; row < 8; row++) {
				for (int col = 0; col < transitionParams[1]; col++) {
					switch (transitionParams[2]) {
					case -1:
						size = 0;
						break;
					case 1:
						size = transitionParams[0];
						break;
					default:
						break;
					}
					switch (transitionParams[3]) {
					case 0: {
						int raw;
						// With direction 1 and progress 10, column 2 gets 80 + (2 - 10) = 72; with
						// direction -1 it gets 0 + (2 - 10) * -1 = 8. Results are clamped to
						// 0..80.
						size = (raw = size + (col - transitionParams[4]) * transitionParams[2]) < 0 ? 0
								: raw > transitionParams[0] ? transitionParams[0]
										: raw;
						break;
					}
					case 1: {
						int raw;
						size = (raw = size
								+ (transitionParams[1] - col - transitionParams[4])
								* transitionParams[2]) < 0 ? 0
								: raw > transitionParams[0] ? transitionParams[0]
										: raw;
						break;
					}
					case 2: {
						int raw;
						size = (raw = size + (row - transitionParams[4]) * transitionParams[2]) < 0 ? 0
								: raw > transitionParams[0] ? transitionParams[0]
										: raw;
						break;
					}
					case 3: {
						int raw;
						size = (raw = size
								+ (8 - row - transitionParams[4])
								* transitionParams[2]) < 0 ? 0
								: raw > transitionParams[0] ? transitionParams[0]
										: raw;
						break;
					}
					case 4: {
						int raw;
						size = (raw = size
								+ ((row + col >> 1) - transitionParams[4])
								* transitionParams[2]) < 0 ? 0
								: raw > transitionParams[0] ? transitionParams[0]
										: raw;
						break;
					}
					case 5: {
						int raw;
						size = (raw = size
								+ (((8 - row + col) >> 1) - transitionParams[4])
								* transitionParams[2]) < 0 ? 0
								: raw > transitionParams[0] ? transitionParams[0]
										: raw;
						break;
					}
					case 6: {
						int raw;
						size = (raw = size
								+ (((row + transitionParams[1] - col) >> 1) - transitionParams[4])
								* transitionParams[2]) < 0 ? 0
								: raw > transitionParams[0] ? transitionParams[0]
										: raw;
						break;
					}
					case 7: {
						int raw;
						size = (raw = size
								+ (((8 - row + transitionParams[1] - col) >> 1) - transitionParams[4])
								* transitionParams[2]) < 0 ? 0
								: raw > transitionParams[0] ? transitionParams[0]
										: raw;
						break;
					}
					default:
						break;
					}
					// Row sets x and column sets y; the (80 - size) >> 1 offset centres each
					// square in its 80-pixel cell.
					g.fillRect(
							transitionParams[0] * row
									+ (transitionParams[0] - size >> 1),
							transitionParams[0] * col
									+ (transitionParams[0] - size >> 1),
							size, size);
				}
			}
			// Progress rises by 2 per paint, so the transition ends on the 21st paint, when it
			// reaches 42.
			transitionParams[4] += 2;
			if (transitionParams[4] > 40) {
				transitionActive = false;
			}
			// Resets the clip to a large area so later drawing is not limited to the screen
			// rectangle.
			g.setClip(0, 0, 30000, 30000);
			return;
		}
	}

	public final void drawOther(Graphics graphics) {
	}

	public final void keyPointerOther() {
	}

	private void loadSprites() {
		spriteSheet = ResourceLoader.load("/u/vk");
		spriteSheet.setOrigin(320, 360);
	}

	private void clearPointer() {
		if (pointerX != -1 && pointerY != -1) {
			for (byte i = 0; i < hotspots.length; i++) {
				if (isInsideRect(pointerX, pointerY, hotspots[i][1],
						hotspots[i][2], hotspots[i][3], hotspots[i][4])) {
					keyState &= ~hotspots[i][0];
					break;
				}
			}
		}
		// Every key bit is cleared and the pointer returns to the -1 sentinel.
		keyState = 0;
		pointerX = -1;
		pointerY = -1;
	}

	public static boolean isInsideRect(int x, int y, int rectX, int rectY,
			int rectW, int rectH) {
		// Bounds are inclusive, so a rectangle of width w accepts w + 1 x positions.
		if (x - rectX >= 0 && x - rectX <= rectW && y - rectY >= 0
				&& y - rectY <= rectH) {
			return true;
		}
		return false;
	}

	public static boolean isPointerInButton(int buttonX, int buttonY,
			int buttonWidth, int buttonHeight) {
		if (pointerX - buttonX >= 0 && pointerX - buttonX <= 40
				&& pointerY - 299 >= 0 && pointerY - 299 <= 40) {
			return true;
		}
		return false;
	}

	public final void pointerPressed(int x, int y) {
		pointerX = x;
		pointerY = y;
		if (pointerX != -1 && pointerY != -1) {
			for (byte i = 0; i < hotspots.length; i++) {
				if (isInsideRect(pointerX, pointerY, hotspots[i][1],
						hotspots[i][2], hotspots[i][3], hotspots[i][4])) {
					keyState |= hotspots[i][0];
					break;
				}
			}
			// The scene's own hit test adds bits for touches on its controls.
			keyState |= currentScene.hitTest(pointerX, pointerY);
			return;
		}
	}

	public final void pointerReleased(int x, int y) {
		clearPointer();
	}

	public final void drawControls(Graphics graphics) {
		// The sprite sheet is loaded on first use and kept.
		if (spriteSheet == null) {
			loadSprites();
		}
		spriteSheet.draw(graphics, 23, 527, 55);
		spriteSheet.draw(graphics, 24, 527, 305);
	}

	public final void drawHud(Graphics graphics) {
		if (spriteSheet == null) {
			loadSprites();
		}
		// Direction frames are checked in the order bit 8, 1, 4, 2, so only one is drawn when
		// several are held.
		if ((keyState & 8) != 0) {
			spriteSheet.draw(graphics, 1, 100, 260);
		} else if ((keyState & 1) != 0) {
			spriteSheet.draw(graphics, 2, 100, 260);
		} else if ((keyState & 4) != 0) {
			spriteSheet.draw(graphics, 3, 100, 260);
		} else if ((keyState & 2) != 0) {
			spriteSheet.draw(graphics, 4, 100, 260);
		} else {
			spriteSheet.draw(graphics, 0, 100, 260);
		}
		if ((keyState & 0x10) != 0) {
			spriteSheet.draw(graphics, 6, 520, 240);
		} else {
			spriteSheet.draw(graphics, 5, 520, 240);
		}
		for (int i = 0; i < 4; i++) {
			// Slot i draws frame 11 + i when its third value is 0 and frame 7 + i otherwise.
			if (Player.skillSlots[i][2] == 0) {
				spriteSheet.draw(graphics, i + 11, 520, 240);
			} else {
				spriteSheet.draw(graphics, i + 7, 520, 240);
			}
		}
		// The alternate ultimate graphic is drawn only when all five conditions hold, including
		// power of at least 200; otherwise frame 21 is drawn.
		if (Player.ultimate[1] != -1 && !Player.actionBlocked && !Player.inputLocked && Player.power >= 200
				&& Player.ultimate[0] < 5) {
			spriteSheet.drawAt(graphics, 607, 145, 0);
			return;
		}
		spriteSheet.draw(graphics, 21, 607, 145);
	}

	/**
	 * Uses spriteSheet without loading it, so drawControls or drawHud must have run first.
	 */
	public final void drawSideButtons(Graphics graphics, boolean left) {
		if (left) {
			spriteSheet.draw(graphics, 17, 30, 60);
			spriteSheet.draw(graphics, 19, 610, 60);
			return;
		}
		spriteSheet.draw(graphics, 15, 30, 60);
		spriteSheet.draw(graphics, 16, 610, 60);
	}

}
