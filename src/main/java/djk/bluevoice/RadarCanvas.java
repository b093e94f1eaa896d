/*
 * Draws the radar screen and turns keys and commands into scans, selections, marks and voice
 * clips. A background thread steps the sweep angle and repaints. paint then draws, depending on
 * mode, the title, the sweep beam or the found devices spaced round the circle, or else the local
 * info list. Device details come from the midlet by position, and markedDevices, shared statically
 * with the midlet, flags the positions whose incoming calls are taken. Key 1 starts AMR capture
 * into a memory buffer, key 3 stops it and sends the clip to the selected device, and playAudio
 * plays clips that the link threads receive.
 */
package djk.bluevoice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;

final class RadarCanvas extends Canvas implements CommandListener, Runnable {
	
	// application modes
	
	private static final int MODE_MAIN = 0;
	private static final int MODE_SEARCHING = 1;
	private static final int MODE_STOP = 2;
	private static final int MODE_INFO = 3;
	/**
	 * Not a screen of its own: setMode turns it into a return to previousMode.
	 */
	private static final int MODE_BACK = 4;
	
	// status indexes
	
	private static final int STATUS_LABELS_KEYS = 0;
	/**
	 * Indexes into STATUS_LABELS; values below STATUS_LABELS_TALK mean idle, and only then do menu
	 * commands other than Exit act.
	 */
	private static final int STATUS_LABELS_READY = 1;
	private static final int STATUS_LABELS_TALK = 2;
	private static final int STATUS_LABELS_WAIT = 3;
	
	public static final String[] STATUS_LABELS = new String[] { "1,3 rec/5 accept", "ready", "talk", "wait" };
	
	// Amr Record Control
	
	private BluevoiceMidlet midlet;
	private Player player;
	private RecordControl recordControl;
	private ByteArrayOutputStream recordBuffer;
	
	// Graphic Elements
	
	private Image sunImage;
	/**
	 * Entries 0 to 7 are the unmarked icons for each class, in DEVICE_CLASS_NAMES order, and 8 to
	 * 15 the marked ones.
	 */
	private Image[] deviceImages = new Image[16];
	
	// Menu Commands
	
	private Command searchCommand;
	private Command stopCommand;
	private Command exitCommand;
	private Command infoCommand;
	private Command backCommand;
	
	private String[] localInfo;
	
	// Canvas parameters
	
	private int width;
	private int height;
	
	private int radius;
	
	// Sin and Cos values
	
	private int[] cosTable = new int[19];
	private int[] sinTable = new int[19];
	
	/**
	 * Centre angle of the beam in degrees, kept between 10 and 350 by run.
	 */
	private int sweepAngle;
	/**
	 * Selected device position on the radar, or the first visible row in info mode.
	 */
	private int selectedIndex;
	private int mode;
	/**
	 * Last of the main, searching and stop modes, so Back from info returns there.
	 */
	private int previousMode;
	
	private int statusIndex;
	
	private boolean initialized;
	
	/**
	 * One entry per device position, 8 if marked and otherwise 0; the value is added to the class
	 * index to pick the marked icon.
	 */
	public static int[] markedDevices = new int[72];
	
	RadarCanvas(BluevoiceMidlet midlet) {
		super();
		
		this.midlet = midlet;
		
		// initLayout needs the midlet's localInfo loaded already; createCommands sets up the first
		// command set through setMode.
		initLayout();
		createCommands();
		initTables();
		
		try {
			sunImage = Image.createImage("/ico/sun.png");
			
			for (int index = 0; index < deviceImages.length; index++) {
				deviceImages[index] = Image.createImage("/dev/dev" + index + ".png");
			}
		} catch (IOException ie) { }
		
		// Started last, so the sweep only repaints once tables and images exist.
		new Thread(this).start();
	}
	
	// Init Size
	
	private void initLayout() {
		width = getWidth();
		height = getHeight();
		
		// E.g. a 176 by 208 screen gives 176 / 2 - 1 = 87.
		radius = width < height ? width / 2 - 1 : height / 2 - 1;
		
		initialized = true;
		
		previousMode = MODE_MAIN;
		mode = MODE_MAIN;
		
		statusIndex = STATUS_LABELS_KEYS;
		
		selectedIndex = 0;
		
		sweepAngle = 0;
		
		localInfo = midlet.getLocalInfo();
	}
	
	// Create Commands
	
	private void createCommands() {
		searchCommand = new Command("Search", Command.SCREEN, 1);
		stopCommand = new Command("Stop", Command.SCREEN, 1);
		infoCommand = new Command("Info", Command.SCREEN, 2);
		backCommand = new Command("Back", Command.SCREEN, 2);
		exitCommand = new Command("Exit", Command.EXIT, 1);
		
		setMode(MODE_MAIN);
		
		setCommandListener(this);
	}
	
	// Init Sin and Cos Values
	
	private void initTables() {
		cosTable[0] = 0;
		sinTable[0] = 1000;
		cosTable[1] = 87;
		sinTable[1] = 996;
		cosTable[2] = 174;
		sinTable[2] = 985;
		cosTable[3] = 259;
		sinTable[3] = 966;
		cosTable[4] = 342;
		sinTable[4] = 940;
		cosTable[5] = 423;
		sinTable[5] = 906;
		cosTable[6] = 500;
		sinTable[6] = 866;
		cosTable[7] = 573;
		sinTable[7] = 819;
		cosTable[8] = 643;
		sinTable[8] = 766;
		cosTable[9] = 707;
		sinTable[9] = 707;
		cosTable[10] = 766;
		sinTable[10] = 643;
		cosTable[11] = 819;
		sinTable[11] = 573;
		cosTable[12] = 866;
		sinTable[12] = 500;
		cosTable[13] = 906;
		sinTable[13] = 423;
		cosTable[14] = 940;
		sinTable[14] = 342;
		cosTable[15] = 966;
		sinTable[15] = 259;
		cosTable[16] = 985;
		sinTable[16] = 174;
		cosTable[17] = 996;
		sinTable[17] = 87;
		cosTable[18] = 1000;
		sinTable[18] = 0;
		
		for (int index = 0; index < markedDevices.length; index++) {
			markedDevices[index] = 0;
		}
	}
	
	// Cosine for Current Angle
	
	private int cosAt(int angle) {
		// Returns 1000 times the sine of angle, whatever the name, folding each quadrant back onto
		// the table. Angles between steps round down, so 37 reads the 35-degree entry; angles
		// outside 0 to 360 give 10.
		if (angle >= 0 && angle <= 90) {
			return cosTable[angle / 5];
		} else if (angle > 90 && angle <= 180) {
			// E.g. 120 reads index 12, 866, the sine of 60 degrees and so of 120.
			return cosTable[(180 - angle) / 5];
		} else if (angle > 180 && angle <= 270) {
			return -cosTable[(angle - 180) / 5];
		} else if (angle > 270 && angle <= 360) {
			return -cosTable[(360 - angle) / 5];
		} else {
			return 10;
		}
	}
	
	// Sine for Current Angle
	
	private int sinAt(int angle) {
		// Returns 1000 times the cosine of angle, negative in the second and third quadrants. It
		// serves as the x offset and cosAt as the y offset, so because screen y grows downward,
		// angles turn clockwise.
		if (angle >= 0 && angle <= 90) {
			return sinTable[angle / 5];
		} else if (angle > 90 && angle <= 180) {
			return -sinTable[(180 - angle) / 5];
		} else if (angle > 180 && angle <= 270) {
			return -sinTable[(angle - 180) / 5];
		} else if (angle > 270 && angle <= 360) {
			return sinTable[(360 - angle) / 5];
		} else {
			return 10;
		}
	}
	
	// Sweep Thread
	
	public final void run() {
		while (true) {
			try {
				// Steps 10 degrees every 100 ms and wraps 360 back to 10, so one turn of 35 steps
				// takes about 3.5 seconds.
				sweepAngle = sweepAngle + 10;
				if (sweepAngle >= 360) sweepAngle = 10;
				
				repaint();
				
				// The loop has no exit; an interrupt only cuts one pause short.
				Thread.sleep(100);
			} catch (InterruptedException ie) { }
		}
	}

	// Paint Graphics after Repaint;
	
	public final void paint(Graphics g) {
		g.setStrokeStyle(Graphics.SOLID);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		
		g.setColor(0x20a0ff);
		g.fillRect(0, 0, width, height);
		
		// The info list covers the whole screen, so the radar is skipped.
		if (mode == MODE_INFO) {
			drawList(g);
			return;
		}
		
		// Moves the origin so that point (5, 5) is the screen centre, which is why all radar
		// coordinates add 5.
		g.translate(width / 2 - 5, height / 2 - 5);
		
		g.setColor(0x000000);
		// A black disc slightly wider than the radius, with a lighter disc drawn over it, leaves a
		// dark rim.
		g.fillArc(5 - radius - 1, 5 - radius - 1, 2 * radius + 3, 2 * radius + 3, 0, 360);
		
		g.setColor(0x80c0ff);
		g.fillArc(5 - radius + 1, 5 - radius + 1, 2 * radius - 1, 2 * radius - 1, 0, 360);
		
		g.drawImage(sunImage, 5 - sunImage.getWidth() / 2, 5 - sunImage.getHeight() / 2, Graphics.LEFT | Graphics.TOP);
		
		if (mode == MODE_MAIN) {
			drawTitle(g);
		} else if (mode == MODE_SEARCHING) {
			drawSweep(g);
		} else if (mode == MODE_STOP){
			drawDevices(g);
		}
	}
	
	private void drawTitle(Graphics g) {
		final int fontHeight = g.getFont().getHeight();
		
		g.setColor(0xffffff);
		g.drawString("acme-Bluevoice", 5, 5 - sunImage.getHeight() / 2 - 2 * fontHeight, Graphics.TOP | Graphics.HCENTER);
		g.drawString("v0.1 beta", 5, 5 - sunImage.getHeight() / 2 - fontHeight, Graphics.TOP | Graphics.HCENTER);
		
		g.drawString("www.vendor.example", 5, 5 + sunImage.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
		final int fontWidth = g.getFont().stringWidth("www.vendor.example");
		g.drawLine(3 - fontWidth / 2, 5 + sunImage.getHeight() / 2 + fontHeight,  4 + fontWidth / 2, 5 + sunImage.getHeight() / 2 + fontHeight);
	}
	
	private void drawSweep(Graphics g) {
		g.setColor(0xffff00);
		
		// Two triangles from the centre span sweepAngle minus 10 to plus 10, a 20-degree beam;
		// because run keeps the angle between 10 and 350, both edges stay within 0 to 360.
		g.fillTriangle(5, 5, 5 + radius * sinAt(sweepAngle - 10) / 1000, 5 + radius *
				cosAt(sweepAngle - 10) / 1000, 5 + radius * sinAt(sweepAngle) / 1000, 5 +
				radius * cosAt(sweepAngle) / 1000);

		g.fillTriangle(5, 5, 5 + radius * sinAt(sweepAngle) / 1000, 5 + radius *
				cosAt(sweepAngle) / 1000, 5 + radius * sinAt(sweepAngle + 10) / 1000, 5 +
				radius * cosAt(sweepAngle + 10) / 1000);
	}
	
	private void drawDevices(Graphics g) {
		final int fontHeight = g.getFont().getHeight();
		
		// nothing to place on the radar
		if (midlet.getDeviceCount() == 0) return;
		
		int count = 0;
		
		// Spreads devices evenly: with 3 devices the step is 120, so they sit at 0, 120 and 240
		// degrees; with 7 the step is 51 and the last sits at 306.
		for (int angle = 0; angle <= 360 - 360 / midlet.getDeviceCount(); angle += (360 / midlet.getDeviceCount())) {
			// Seven pixels in from the rim, so the icon stays within the disc.
			int x = (radius - 7) * sinAt(angle) / 1000;
			int y = (radius - 7) * cosAt(angle) / 1000;
			
			String[] deviceInfo = midlet.getDeviceInfo(count);
			
			int deviceIndex;
			
			// Maps the class name back to its index; an "unknown" from a failed lookup matches the
			// last entry.
			for (deviceIndex = 0; deviceIndex < BluevoiceMidlet.DEVICE_CLASS_NAMES.length; deviceIndex++) {
				if (deviceInfo[2].equals(BluevoiceMidlet.DEVICE_CLASS_NAMES[deviceIndex])) {
					break;
				}
			}
			
			// draw devices
			
			g.setColor(0xffff00);
			
			// A mark of 0 or 8 plus a class index of 0 to 7 picks one of the 16 icons, e.g. a
			// marked phone gives 8 + 2 = 10.
			g.drawImage(deviceImages[markedDevices[count] + deviceIndex], x, y, Graphics.VCENTER | Graphics.HCENTER);
			
			g.setStrokeStyle(Graphics.DOTTED);
			
			if (count == selectedIndex) {
				g.setColor(0xffff00);
				g.drawLine(5, 5, x, y);
				g.setColor(0x000000);
				g.drawString(deviceInfo[0], 5, -sunImage.getHeight() / 2 + 5 -  2 * fontHeight, Graphics.TOP | Graphics.HCENTER);
				// Shows the address during the first half of each sweep and the class during the
				// second.
				if (sweepAngle < 180 ) {
					g.drawString(deviceInfo[1], 5, -sunImage.getHeight() / 2 + 5 -  fontHeight, Graphics.TOP | Graphics.HCENTER);
				} else {
					g.drawString("#" + deviceInfo[2], 5, -sunImage.getHeight() / 2 + 5 -  fontHeight, Graphics.TOP | Graphics.HCENTER);
				}
				
				// draw bottom status
				
				g.setColor(0xffff00);
				g.drawString(STATUS_LABELS[statusIndex], 5, 3 + sunImage.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
			}
			
			count++;
		}
	}
	
	private void drawList(Graphics g) {
		final int fontHeight = g.getFont().getHeight();
		// As many rows as the screen height holds, but no more than there are entries.
		final int maxItemOnPage = localInfo.length > height / fontHeight ? height / fontHeight : localInfo.length;
		
		for (int index = 0; index < maxItemOnPage; index++) {
			// Keeps the window from running past the last entry; e.g. 12 entries with 8 rows
			// visible allow a first row of at most 4.
			if (selectedIndex > localInfo.length - maxItemOnPage) selectedIndex--;
			
			// Colour follows the absolute row number, so the stripes move with their rows while
			// scrolling.
			if ((selectedIndex + index) % 2 == 1) {
				g.setColor(0x000000);
			} else {
				g.setColor(0xffffff);
			}
			
			g.drawString(localInfo[index + selectedIndex], 5, 5 + index * fontHeight, Graphics.TOP | Graphics.LEFT);
		}
		
		final int additionalSpace = localInfo.length - maxItemOnPage;
		
		if (additionalSpace > 0) {
			// The bar loses one row of height for each hidden row and moves down one row for each
			// step scrolled.
			final int scrollBarHeight = height - additionalSpace * fontHeight;
			
			g.setColor(0xffffff);
			g.fillRect(width - 5, 0, 5, height);
			g.setColor(0x0000ff);
			g.fillRect(width - 4, selectedIndex * fontHeight, 3, scrollBarHeight);
		}
	}
	
	// Keys Handler
	
	public final void keyPressed(int keyCode) {
		final int gameAction = getGameAction(keyCode);
		
		if (mode == MODE_STOP) {
			final int previousSelectedIndex = selectedIndex;
			
			if (gameAction == UP) {
				// Up and left, and likewise down and right, move the selection the same way,
				// wrapping round the device count.
				if (--selectedIndex == -1) selectedIndex = midlet.getDeviceCount() - 1;
			} else if (gameAction == RIGHT) {
				if (++selectedIndex == midlet.getDeviceCount()) selectedIndex = 0;
			} else if (gameAction == LEFT) {
				if (--selectedIndex == -1) selectedIndex = midlet.getDeviceCount() - 1;
			} else if (gameAction == DOWN) {
				if (++selectedIndex == midlet.getDeviceCount()) selectedIndex = 0;
			} else if (gameAction == FIRE && midlet.getDeviceCount() > 0) {
				// Toggles the mark between 0 and 8; connectTo keeps incoming calls only from
				// marked positions.
				markedDevices[selectedIndex] = markedDevices[selectedIndex] == 0 ? 8 : 0;
			}
			
			// Moving to another device hangs up any call in progress.
			if (selectedIndex != previousSelectedIndex) {
				midlet.endSession();
			}
			
			if (keyCode == Canvas.KEY_NUM1) {
				// Recording starts only when idle and stops only once talking or sending.
				if (statusIndex < STATUS_LABELS_TALK) {
					startRecording();
				}
			} else if (keyCode == Canvas.KEY_NUM3) {
				if (statusIndex >= STATUS_LABELS_TALK) {
					stopRecording();
				}
			}
		} else if (mode == MODE_INFO) {
			if (gameAction == UP) {
				if (--selectedIndex == -1) selectedIndex = 0;
			} else if (gameAction == RIGHT) {
				if (++selectedIndex == localInfo.length) selectedIndex = localInfo.length - 1;
			} else if (gameAction == LEFT) {
				if (--selectedIndex == -1) selectedIndex = 0;
			} else if (gameAction == DOWN) {
				if (++selectedIndex == localInfo.length) selectedIndex = localInfo.length - 1;
			}   
		}
	}
	
	// Command Controller
	
	public final void commandAction(Command c, Displayable d) {
		// Every command, even one that is then ignored, resets the selection to the first device
		// or row.
		selectedIndex = 0;
		
		if (c == exitCommand) {
			midlet.quit();
		} else {
			// While a clip is recorded or sent, only Exit acts.
			if (statusIndex < STATUS_LABELS_TALK) {
				if (c == searchCommand) {
					setMode(MODE_SEARCHING);
					midlet.startScan();
				} else if (c == stopCommand) {
					setMode(MODE_STOP);
					midlet.stopScan();
				} else if (c == infoCommand) {
					setMode(MODE_INFO);
				} else if (c == backCommand) {
					setMode(MODE_BACK);
				}
			}
		}
	}
	
	// Incoming Call Control
	
	public static boolean isMarked(int index) {
		if (markedDevices[index] == 8) return true;
		
		return false;
	}
	
	public final void setSelected(int index) {
		selectedIndex = index;
	}
	
	// Set Menu Mode
	
	public final void setMode(int mode) {
		// Keeps the commands in step with the mode: main shows Search, Info and Exit; searching
		// swaps Search for Stop; info leaves Back and Exit. Back restores Info, plus Stop or
		// Search depending on previousMode. Stop, and a Back to a non-searching mode, fall through
		// to add Search; unknown modes are ignored.
		if (mode == MODE_MAIN) {
			previousMode = this.mode = MODE_MAIN;
			
			addCommand(searchCommand);
			addCommand(infoCommand);
			addCommand(exitCommand);
			
			return;
		} else if (mode == MODE_SEARCHING) {
			previousMode = this.mode = MODE_SEARCHING;
			
			removeCommand(searchCommand);
			
			addCommand(stopCommand);
			
			return;
		} else if (mode == MODE_STOP) {
			previousMode = this.mode = MODE_STOP;
			
			removeCommand(stopCommand);
		} else if (mode == MODE_INFO) {
			// previousMode is left alone so that Back can return to the screen shown before info.
			this.mode = MODE_INFO;
			
			removeCommand(searchCommand);
			removeCommand(stopCommand);
			removeCommand(infoCommand);
			
			addCommand(backCommand);
			
			return;
		} else if (mode == MODE_BACK) {
			this.mode = previousMode;
			
			removeCommand(backCommand);
			
			addCommand(infoCommand);
			
			if (previousMode == MODE_SEARCHING) {
				addCommand(stopCommand);
				
				return;
			}
		} else return;
		
		addCommand(searchCommand);
	}
	
	// Start Recording
	
	private void startRecording() {
		statusIndex = STATUS_LABELS_TALK;
		recordBuffer = new ByteArrayOutputStream();
		
		try {
			// AMR audio from the microphone; the RecordControl writes it into recordBuffer until
			// stopRecording commits it.
			player = Manager.createPlayer("capture://audio?encoding=amr");
			player.realize();
			recordControl = (RecordControl) player.getControl("RecordControl");
			recordControl.setRecordStream(recordBuffer);
			recordControl.startRecord();
			player.start();
		} catch (Exception ie) {
			// When capture can't start, the bundled /audio/bv.amr clip is copied into the buffer
			// and sent at once in its place.
			if (player != null) player.close();
			
			InputStream testStream = getClass().getResourceAsStream("/audio/bv.amr");
            
            int testByte = -1;
            
            try {
            	while ((testByte = testStream.read()) != -1) {                                
            		recordBuffer.write(testByte);
            	}
            	
            	testStream.close();
            	
            	sendRecording();
            } catch (Exception ee) { }
		}
	}
	
	// Stop Recording
	
	private void stopRecording() {
		try {
			// commit completes the recording in recordBuffer; only after that is the clip sent.
			recordControl.commit();
			player.close();
			
			sendRecording();
		} catch (IOException ie) {
			player.close();
			// On failure nothing is sent, and the status goes back to ready.
			statusIndex = STATUS_LABELS_READY;
		}
	}
	
	// Send Recording
	
	private void sendRecording() {
		// Sending may wait for a new client link to open, and meanwhile the status reads wait.
		statusIndex = STATUS_LABELS_WAIT;
		
		if (recordBuffer != null) {
			// An empty buffer is not sent; the clip goes to the device selected at this moment.
			if (recordBuffer.size() > 0) {
				midlet.sendToDevice(selectedIndex, recordBuffer.toByteArray());
			}
		}
		
		statusIndex = STATUS_LABELS_READY;
	}
	
	// Play Received Voice Message
	
	public static void playAudio(byte[] buffer) {
		// Called from the link threads for each clip received; any playback error is ignored.
		ByteArrayInputStream inputStream = new ByteArrayInputStream(buffer);
		
		try {
			Player player = Manager.createPlayer(inputStream, "audio/amr");
			player.realize();
			player.start();
		} catch (Exception ie) { }
	}
}
