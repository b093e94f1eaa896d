/*
 * Drives the Bluevoice MIDlet end to end through its RadarCanvas, reading the screen by catching
 * each string that paint draws and pressing keys and commands straight on the canvas. Each
 * emulated Bluetooth device is a BlueCove thread stack ID, and helpers switch the current thread
 * to a peer's stack and back to the phone's, so every javax.bluetooth call acts as whichever
 * device is current. The tests share the MIDlet, canvas and an open call in static fields, so each
 * one starts from the state the one before left. Clips travel as an int length followed by that
 * many bytes.
 */
package djk.bluevoice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.TreeSet;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.j2se.J2SEDisplayGraphics;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

import phone.Phone;

// One phone runs Bluevoice in headless MicroEmulator on BlueCove's in-process emulator; the peers A and B are
// emulated devices of their own that speak its SPP protocol. The tests run in order, as a user goes on.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BluevoiceTest {
	
	/**
	 * The waitFor loops have no bound of their own, so this rule is what ends a stuck test.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(30);
	
	/**
	 * Opaque stack IDs from getThreadBluetoothStackID, handed back to setThreadBluetoothStackID to
	 * act as that device.
	 */
	private static Object phone, peerA, peerB;
	private static BluevoiceMidlet midlet;
	private static RadarCanvas canvas;
	/**
	 * Opened in test08 and used by test09 and test10; it is static because JUnit makes a new
	 * instance for each test method.
	 */
	private static Call callB;
	
	@BeforeClass
	public static void startPhone() throws Exception {
		EmulatorTestsHelper.startInProcessServer();
		// From here each thread gets its own emulated stack, so the main thread's stack becomes
		// the phone's.
		EmulatorTestsHelper.useThreadLocalEmulator();
		phone = BlueCoveImpl.getThreadBluetoothStackID();
		// Threads without a stack of their own, such as the MIDlet's, then fall back to the
		// phone's stack.
		BlueCoveImpl.setDefaultThreadBluetoothStackID(phone);
		
		peerA = newPeer();
		peerB = newPeer();
		
		// With the system class loader the MIDlet's classes are the test's own, so the cast below
		// and the static RadarCanvas.isMarked calls see the same classes.
		Phone.main(new String[] { "--headless", "--appclassloader", "system", BluevoiceMidlet.class.getName() });
		midlet = (BluevoiceMidlet) MIDletBridge.getCurrentMIDlet();
		// The canvas is not current as soon as main returns, so this polls for it.
		waitFor(() -> Display.getDisplay(midlet).getCurrent() != null);
		canvas = (RadarCanvas) Display.getDisplay(midlet).getCurrent();
	}
	
	// Radar Screen
	
	@Test
	public void test01StartShowsTitleAndCommands() throws Exception {
		assertTrue(screen().startsWith("acme-Bluevoice\n"));
		// commands() sorts the labels, so this order is alphabetical, not the order the commands
		// were added.
		assertEquals("[Exit, Info, Search]", commands());
	}
	
	@Test
	public void test02InfoListsLocalFactsAndBackReturns() throws Exception {
		command("Info");
		final LocalDevice local = LocalDevice.getLocalDevice();
		final String text = screen();
		// The expected values come from the phone's stack, because the main thread is using it.
		assertTrue(text, text.startsWith("Name: \n" + local.getFriendlyName() + "\nAddress: \n" + local.getBluetoothAddress()));
		assertTrue(text, text.contains("\nDiscoverable: \ngeneral\nType: \ncomputer\nVersion: \n1.1.1\nConnections: \n7\n"));
		
		command("Back");
		assertTrue(screen().startsWith("acme-Bluevoice\n"));
		assertEquals("[Exit, Info, Search]", commands());
	}
	
	@Test
	public void test03SearchFindsPeersAndStopShowsThem() throws Exception {
		command("Search");
		assertEquals("[Exit, Info, Stop]", commands());
		// Waits until discovery has found both peers.
		waitFor(() -> midlet.getDeviceCount() == 2);
		
		command("Stop");
		assertEquals("[Exit, Info, Search]", commands());
		// With two devices each index is 0 or 1, and -1 means not found, so a sum of 1 can only
		// come from 0 + 1: both peers are listed, at different indexes.
		assertEquals(1, indexOf(peerA) + indexOf(peerB));
		assertEquals(0, selected());
		assertTrue(screen().contains("\n1,3 rec/5 accept\n"));
		// The address and service text can appear only after the list is shown, so these are
		// polled.
		waitFor(() -> screen().contains("\n" + deviceAddress(0) + "\n"));
		waitFor(() -> screen().contains("\n#computer\n"));
	}
	
	@Test
	public void test04KeysMoveSelection() {
		// With two devices every move flips the selection: RIGHT 0→1, RIGHT 1→0, UP 0→1, DOWN 1→0,
		// LEFT 0→1.
		key(Canvas.RIGHT);
		assertEquals(1, selected());
		key(Canvas.RIGHT);
		assertEquals(0, selected());
		key(Canvas.UP);
		assertEquals(1, selected());
		key(Canvas.DOWN);
		assertEquals(0, selected());
		key(Canvas.LEFT);
		assertEquals(1, selected());
	}
	
	@Test
	public void test05FireMarksAndUnmarks() {
		// test04 left index 1 selected, so FIRE toggles the mark on index 1 only.
		key(Canvas.FIRE);
		assertTrue(RadarCanvas.isMarked(1));
		assertFalse(RadarCanvas.isMarked(0));
		key(Canvas.FIRE);
		assertFalse(RadarCanvas.isMarked(1));
	}
	
	// Calls
	
	@Test
	public void test06Key1CallsSelectedDeviceWhichOthersCantBreakIn() throws Exception {
		select(peerA);
		// Peer A's service has to exist before key 1 is pressed, because the phone connects to it.
		final StreamConnectionNotifier server = serve(peerA);
		
		// keyPressed waits while the call is set up, so it runs on its own thread while this one
		// accepts.
		pressKey1();
		final StreamConnection link = server.acceptAndOpen();
		final DataInputStream input = link.openDataInputStream();
		// The phone first sends its own address, then the clip.
		assertEquals(address(phone), input.readUTF());
		assertArrayEquals(clip(), readClip(input));
		
		// while calling out, another caller is hung up and the call goes on
		assertTrue(new Call(peerB).isHungUp());
		// Key 1 again sends the clip again over the same link.
		canvas.keyPressed(Canvas.KEY_NUM1);
		assertArrayEquals(clip(), readClip(input));
		
		// the callee hung up: the caller's link ends, and the next key 1 calls again
		input.close();
		link.close();
		// The call is over once no SppClient thread is alive.
		waitFor(() -> !callerAlive());
		pressKey1();
		assertArrayEquals(clip(), answer(server));
	}
	
	@Test
	public void test07UnmarkedCallerIsHungUp() throws Exception {
		// Moving away from A leaves A neither selected nor marked, so its call is dropped.
		key(Canvas.RIGHT);
		assertTrue(new Call(peerA).isHungUp());
	}
	
	@Test
	public void test08MarkedCallerBecomesSelected() throws Exception {
		// B ends up marked but not selected; its call should then pull the selection to it.
		select(peerB);
		key(Canvas.FIRE);
		select(peerA);
		
		callB = new Call(peerB);
		waitFor(() -> selected() == indexOf(peerB));
	}
	
	@Test
	public void test09CallerClipIsPlayedAndKey1Replies() throws Exception {
		// Framed like readClip reads it; the Manager test double keeps what the phone plays.
		callB.output.writeInt(3);
		callB.output.write(new byte[] { 1, 2, 3 });
		callB.output.flush();
		waitFor(() -> Manager.played.size() == 1);
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) Manager.played.elementAt(0));
		
		canvas.keyPressed(Canvas.KEY_NUM1);
		assertArrayEquals(clip(), readClip(callB.input));
	}
	
	@Test
	public void test10MovingSelectionEndsCallAndHungUpCallerFreesServer() throws Exception {
		// Selection moves off B, ending its call.
		key(Canvas.RIGHT);
		assertTrue(callB.isHungUp());
		
		// the marked caller hung up: key 1 calls it back
		final StreamConnectionNotifier server = serve(peerB);
		// B connects and ends the call at once; the wait checks that the phone's server is free
		// again while B stays selected.
		new Call(peerB).hangUp();
		waitFor(() -> selected() == indexOf(peerB) && !serverConnected());
		pressKey1();
		assertArrayEquals(clip(), answer(server));
		
		assertTrue(new Call(peerA).isHungUp());
	}
	
	@Test
	public void test11NewSearchDropsMarksAndEmptyRadarTakesKeys() throws Exception {
		// Which peer sits at index 0 depends on discovery order, so the peers are picked by index.
		final Object first = indexOf(peerA) == 0 ? peerA : peerB;
		final Object second = first == peerA ? peerB : peerA;
		select(first);
		// FIRE toggles, so it is pressed only when index 0 is not marked yet.
		if (!RadarCanvas.isMarked(0)) key(Canvas.FIRE);
		
		// the first device is gone: the second takes its place, but not its mark
		hide(first);
		command("Search");
		waitFor(() -> midlet.getDeviceCount() == 1);
		command("Stop");
		// The second device is now at index 0 and unmarked, so its call is hung up.
		assertTrue(new Call(second).isHungUp());
		
		// none found: up and FIRE mark nothing
		hide(second);
		command("Search");
		command("Stop");
		// With an empty list the test passes as long as neither key throws.
		key(Canvas.UP);
		key(Canvas.FIRE);
	}
	
	@Test
	public void test12ExitLeavesApp() throws Exception {
		command("Exit");
		// After Exit the bridge no longer returns this MIDlet.
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
	
	@Test
	public void test13StartWithBluetoothOffSaysWhy() throws Exception {
		// With both the default and this thread's stack ID cleared, the restarted MIDlet is
		// expected to show an Alert instead of the radar.
		BlueCoveImpl.setDefaultThreadBluetoothStackID(null);
		BlueCoveImpl.setThreadBluetoothStackID(null);
		
		Phone.main(new String[] { "--headless", "--appclassloader", "system", BluevoiceMidlet.class.getName() });
		waitFor(() -> Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof Alert);
	}
	
	// Peer Devices
	
	private static Object newPeer() throws Exception {
		// The array carries the ID out of the runnable; join makes sure it is set before it is
		// read. It stays null if getLocalDevice throws.
		final Object[] stack = new Object[1];
		
		EmulatorTestsHelper.runNewEmulatorStack(new Runnable() {
			public void run() {
				try {
					LocalDevice.getLocalDevice();
					stack[0] = BlueCoveImpl.getThreadBluetoothStackID();
				} catch (BluetoothStateException be) { }
			}
		}).join();
		
		return stack[0];
	}
	
	/**
	 * Changes the stack for the calling thread only.
	 */
	private static void use(Object device) {
		BlueCoveImpl.setThreadBluetoothStackID(device);
	}
	
	/**
	 * As the peer, its own two channels are opened first, as Phone.main does, before the
	 * serial-port service is opened.
	 */
	private static StreamConnectionNotifier serve(Object peer) throws IOException {
		use(peer);
		
		try {
			Phone.openOwnChannels();
			return (StreamConnectionNotifier) Connector.open("btspp://localhost:" + new UUID(0x1101L));
		} finally {
			// Always switches back, so later calls on this thread act as the phone again.
			use(phone);
		}
	}
	
	private static void hide(Object peer) throws IOException {
		use(peer);
		// The next search then no longer finds this peer.
		LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
		use(phone);
	}
	
	private static String address(Object device) throws IOException {
		use(device);
		
		try {
			return LocalDevice.getLocalDevice().getBluetoothAddress();
		} finally {
			use(phone);
		}
	}
	
	// A peer's call to the phone's channel 3: it says its address first
	
	private static final class Call {
		
		final StreamConnection link;
		final DataInputStream input;
		final DataOutputStream output;
		
		Call(Object peer) throws IOException {
			final String phoneAddress = address(phone);
			final String peerAddress = address(peer);
			
			use(peer);
			
			try {
				// Connects as the peer to channel 3 at the phone's address.
				link = (StreamConnection) Connector.open("btspp://" + phoneAddress + ":3");
			} finally {
				use(phone);
			}
			
			input = link.openDataInputStream();
			output = link.openDataOutputStream();
			// The phone expects the caller's address before anything else.
			output.writeUTF(peerAddress);
			output.flush();
		}
		
		// the phone hung up: the link ends; the peer then hangs up its end
		
		boolean isHungUp() throws IOException {
			// read returns -1 only at end of stream; if the phone sent data instead, one byte is
			// used up and false is returned.
			final boolean ended = input.read() == -1;
			hangUp();
			return ended;
		}
		
		void hangUp() throws IOException {
			input.close();
			output.close();
			link.close();
		}
	}
	
	// Takes a call from the phone as a peer, reads its first clip and hangs up
	
	private static byte[] answer(StreamConnectionNotifier server) throws IOException {
		final StreamConnection link = server.acceptAndOpen();
		final DataInputStream input = link.openDataInputStream();
		
		try {
			assertEquals(address(phone), input.readUTF());
			return readClip(input);
		} finally {
			input.close();
			link.close();
		}
	}
	
	private static byte[] readClip(DataInputStream input) throws IOException {
		// readInt takes four big-endian bytes; a length of 3 means three more bytes follow.
		final byte[] clip = new byte[input.readInt()];
		input.readFully(clip);
		return clip;
	}
	
	private static byte[] clip() throws IOException {
		final DataInputStream resource = new DataInputStream(RadarCanvas.class.getResourceAsStream("/audio/bv.amr"));
		// The array is sized by available(), and readFully then fills it.
		final byte[] clip = new byte[resource.available()];
		resource.readFully(clip);
		return clip;
	}
	
	private static boolean callerAlive() {
		// SppClient and SppServer run as threads, so they are found among all live threads.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof SppClient) return true;
		}
		
		return false;
	}
	
	private static boolean serverConnected() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// The first SppServer thread found decides the answer.
			if (thread instanceof SppServer) return ((SppServer) thread).isConnected();
		}
		
		return false;
	}
	
	// The Phone's Screen, Keys and Commands
	
	private static String screen() {
		final StringBuffer text = new StringBuffer();
		final Graphics2D graphics = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_RGB).createGraphics();
		graphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
		
		// Only drawString is overridden; every other drawing goes to the offscreen image.
		canvas.paint(new J2SEDisplayGraphics(graphics, null) {
			public void drawString(String string, int x, int y, int anchor) {
				text.append(string).append('\n');
			}
		});
		
		return text.toString();
	}
	
	private static int selected() {
		final String text = screen();
		
		for (int index = 0; index < midlet.getDeviceCount(); index++) {
			// The selected index is the first device whose name appears as a drawn line; -1 if no
			// name appears.
			if (text.contains(midlet.getDeviceInfo(index)[0] + "\n")) return index;
		}
		
		return -1;
	}
	
	private static String deviceAddress(int index) {
		return midlet.getDeviceInfo(index)[1];
	}
	
	private static int indexOf(Object peer) {
		try {
			for (int index = 0; index < midlet.getDeviceCount(); index++) {
				// address(peer) switches stacks on each pass; an IOException gives -1.
				if (deviceAddress(index).equals(address(peer))) return index;
			}
		} catch (IOException ie) { }
		
		return -1;
	}
	
	private static void select(Object peer) {
		// If the peer is not listed this never ends, and the timeout rule stops the test.
		while (selected() != indexOf(peer)) {
			key(Canvas.RIGHT);
		}
	}
	
	// Key 1 on the phone's own key thread, which waits while the call is set up
	
	private static void pressKey1() {
		new Thread() {
			public void run() {
				canvas.keyPressed(Canvas.KEY_NUM1);
			}
		}.start();
	}
	
	private static void key(int gameAction) {
		// Turns a game action into this canvas's key code, as a real key press would send.
		canvas.keyPressed(canvas.getKeyCode(gameAction));
	}
	
	private static Vector commandList() throws Exception {
		// getCommands is not public in Displayable, so it is reached by reflection.
		final Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
		getCommands.setAccessible(true);
		return (Vector) getCommands.invoke(canvas);
	}
	
	private static String commands() throws Exception {
		final Vector commands = commandList();
		final TreeSet labels = new TreeSet();
		
		for (int index = 0; index < commands.size(); index++) {
			labels.add(((Command) commands.elementAt(index)).getLabel());
		}
		
		return labels.toString();
	}
	
	private static void command(String label) throws Exception {
		final Vector commands = commandList();
		
		for (int index = 0; index < commands.size(); index++) {
			final Command command = (Command) commands.elementAt(index);
			
			if (command.getLabel().equals(label)) {
				// Calls the canvas's own listener directly, as if the command had been chosen on
				// the phone.
				canvas.commandAction(command, canvas);
				return;
			}
		}
		
		throw new AssertionError("no command " + label);
	}
	
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Checks again every 50 ms until the condition holds.
		while (!condition.getAsBoolean()) {
			Thread.sleep(50);
		}
	}
}
