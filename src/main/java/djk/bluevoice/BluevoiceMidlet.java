/*
 * Runs the app: it sets up the local Bluetooth device, keeps the devices found by a general
 * inquiry in a Hashtable, and routes voice clips to them. The radar canvas reads device details by
 * position through getDeviceInfo and getDeviceCount. Positions also index the static marks in
 * RadarCanvas.markedDevices, so a position only means the same device while the table is
 * unchanged. A clip goes back over the server link when a marked device has called in, and
 * otherwise over a client link opened to the selected device. connectionState records which side
 * is live, and endSession closes it.
 */
package djk.bluevoice;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BluevoiceMidlet extends MIDlet implements DiscoveryListener {
	
	// application modes
	
	private static final int MODE_STOP = 2;
	
	/**
	 * Which link a call uses: INCOMING means the server link carries it, OUTGOING the client link.
	 */
	private static final byte CALL_STATE_DISCONNECTED = 0;
	private static final byte CALL_STATE_INCOMING = 1;
	private static final byte CALL_STATE_OUTGOING = 2;
	
	/**
	 * Indexed by the major device class divided by 256; the last entry covers every result of 7 or
	 * more.
	 */
	public static final String[] DEVICE_CLASS_NAMES = new String[] {
		"misc device",
		"computer",
		"phone",
		"access point",
		"audio/video",
		"peripheral",
		"imaging",
		"unknown"
	};
	
	private RadarCanvas radarCanvas;
	private SppClient sppClient;
	private SppServer sppServer;
	
	private Display display;
	private LocalDevice localDevice;
	private DiscoveryAgent discoveryAgent;
	/**
	 * Maps each found RemoteDevice to its DeviceClass; also the lock held by every read of the
	 * device table, by scan start and by sending.
	 */
	private Hashtable foundDevices;
	
	/**
	 * Six label and value pairs for the info screen, with the local address at index 3.
	 */
	private String[] localInfo;
	
	private int connectionState = CALL_STATE_DISCONNECTED;
	
	public BluevoiceMidlet() {
		display = Display.getDisplay(this);
		
		// Order matters: loadLocalInfo must fill localInfo before the canvas constructor reads it
		// and before the server is given the address.
		try {
			localDevice = LocalDevice.getLocalDevice();
			discoveryAgent = localDevice.getDiscoveryAgent();
			foundDevices = new Hashtable();
			
			loadLocalInfo();
			
			radarCanvas = new RadarCanvas(this);
			sppServer = new SppServer(new UUID(0x1101L).toString(), localInfo[3], this);
		} catch (BluetoothStateException be) {
			localDevice = null;
			discoveryAgent = null;
			foundDevices = null;
			
			// no radar without Bluetooth: say why
			display.setCurrent(new Alert("Bluetooth", be.getMessage(), null, AlertType.ERROR));
		}
	}

	protected void startApp() {
		// When Bluetooth failed in the constructor there is no canvas, so the error alert stays on
		// screen.
		if (radarCanvas == null) return;
		
		display.setCurrent(radarCanvas);
		radarCanvas.repaint();
	}
	
	protected final void quit() {
		destroyApp(false);
		notifyDestroyed();
	}

	protected void pauseApp() {	}

	protected void destroyApp(boolean unconditional) { }
	
	public final void loadLocalInfo() {
		if (localDevice == null) return;
		
		localInfo = new String[12];
		
		localInfo[0] = "Name: ";
		localInfo[1] = localDevice.getFriendlyName();
		localInfo[2] = "Address: ";
		localInfo[3] = localDevice.getBluetoothAddress();
		localInfo[4] = "Discoverable: ";
		
		final int discoverable = localDevice.getDiscoverable();
		
		// For any other discoverable mode, localInfo[5] stays null.
		if (discoverable == DiscoveryAgent.NOT_DISCOVERABLE) {
			localInfo[5] = "no";
		} else if (discoverable == DiscoveryAgent.LIAC) {
			localInfo[5] = "limited";
		} else if (discoverable == DiscoveryAgent.GIAC) {
			localInfo[5] = "general";
		}
		
		localInfo[6] = "Type: ";
		
		// The major class sits in bits 8 to 12, so dividing by 256 gives a small index: a phone
		// class of 0x200 gives 2, "phone", and the uncategorized 0x1F00 gives 31, which falls to
		// "unknown".
		final int major = localDevice.getDeviceClass().getMajorDeviceClass() / 256;
		
		localInfo[7] = major < 8 ? DEVICE_CLASS_NAMES[major] : DEVICE_CLASS_NAMES[7];
		localInfo[8] = "Version: ";
		localInfo[9] = LocalDevice.getProperty("bluetooth.api.version");
		localInfo[10] = "Connections: ";
		localInfo[11] = LocalDevice.getProperty("bluetooth.connected.devices.max");
	}

	public final String[] getLocalInfo() {
		return localInfo;
	}
	
	public final String[] getDeviceInfo(int index) {
		// Walks keys and elements side by side, which stay in step because the table can't change
		// under the lock. Returns name, address and class name for the device at the given
		// position; a position past the end, or a failed name lookup, gives three "unknown"
		// strings.
		synchronized(foundDevices) {
			try {
				Enumeration devices = foundDevices.keys();
				Enumeration types = foundDevices.elements();
				
				int count = 0;
				
				while (devices.hasMoreElements()) {
					Object device = devices.nextElement();
					Object type = types.nextElement();
					
					if (count++ == index) {
						String[] s = new String[3];
						final int major = ((DeviceClass) type).getMajorDeviceClass() / 256;
						
						// false lets the stack return a cached name instead of asking the remote
						// device again.
						s[0] = ((RemoteDevice) device).getFriendlyName(false);
						s[1] = ((RemoteDevice) device).getBluetoothAddress();
						s[2] = major < 8 ? DEVICE_CLASS_NAMES[major] : DEVICE_CLASS_NAMES[7];
						
						return s;
					}
				}
			} catch (IOException ie) { }
			
			return new String[] { "unknown", "unknown", "unknown" };
		}
	}
	
	public final int getDeviceCount() {
		synchronized(foundDevices) {
			return foundDevices.size();
		}
	}
	
	// Start Scan
	
	public final boolean startScan() {
		synchronized(foundDevices) {
			try {
				// A new inquiry gives devices new positions, so the marks, kept by position, are
				// cleared along with the old devices.
				foundDevices.clear();
				
				// the marks stood on the old devices' places
				for (int index = 0; index < RadarCanvas.markedDevices.length; index++) {
					RadarCanvas.markedDevices[index] = 0;
				}
				
				// True only if the inquiry began; devices then arrive through deviceDiscovered,
				// and its end through inquiryCompleted.
				return discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
			} catch (BluetoothStateException be) {
				return false;
			}
		}
	}
	
	// Stop Scan
	
	public final boolean stopScan() {
		return discoveryAgent.cancelInquiry(this);
	}
	
	/**
	 * Called by the Bluetooth stack when the inquiry ends, whether it finished or was cancelled by
	 * stopScan.
	 */
	public void inquiryCompleted(int discType) { 
		radarCanvas.setMode(MODE_STOP);
	}

	public void deviceDiscovered(RemoteDevice device, DeviceClass type) {
    	synchronized(foundDevices) {
    		// A device reported twice keeps its first class.
    		if (!foundDevices.containsKey(device)) {
    			foundDevices.put(device, type);
    		}
    	}
	}
	
	public void serviceSearchCompleted(int transID, int respCode) { }

	public void servicesDiscovered(int transID, ServiceRecord[] servRecord) { }
	
	// Send to Device
	
	public final void sendToDevice(int index, byte[] data) {
		// Finds the device at position index in the same key order getDeviceInfo uses. The whole
		// send, including any wait for a new client link to open, runs while foundDevices is
		// locked.
		synchronized(foundDevices) {
			Enumeration devices = foundDevices.keys();
			
			int count = 0;
			
			while (devices.hasMoreElements()) {
				RemoteDevice device = (RemoteDevice) devices.nextElement();
				
				if (count == index) {
					// A live inbound call is answered on the same link rather than by dialling
					// back.
					if (connectionState == CALL_STATE_INCOMING && sppServer.isConnected()) {
						sppServer.sendMessage(data);
					} else {
						// no call yet, or the other side hung up: call the device
						if (connectionState != CALL_STATE_OUTGOING || !sppClient.isConnected()) {
							// The new client starts connecting on its own thread; sendMessage
							// waits for it.
							sppClient = new SppClient(localInfo[3], device.getBluetoothAddress());
							connectionState = CALL_STATE_OUTGOING;
						}
						
						sppClient.sendMessage(data);
					}
					
					return;
				}
				
				count++;
			}
		}
	}
	
	// Call Session End
	
	public final void endSession() {
		// Closes whichever link the current call uses; after its link closes, the server goes back
		// to accepting the next caller.
		if (connectionState == CALL_STATE_INCOMING) {
			if (sppServer.isConnected()) {
				sppServer.close();
			}
		} else if (connectionState == CALL_STATE_OUTGOING) {
			if (sppClient != null && sppClient.isConnected()) {
				sppClient.close();
				sppClient = null;
			}
		}
		
		connectionState = CALL_STATE_DISCONNECTED;
	}
	
	// Incoming Call Connect To
	
	public final void connectTo(String address) {
		// Called on the server thread with the address the caller sent. Unless an outgoing call is
		// up, the call is kept only when the caller is a found device at a marked position: marked
		// at position 2, the radar selects device 2. An unknown or unmarked caller reaches
		// endSession, which drops the server link.
		if (connectionState != CALL_STATE_OUTGOING || !sppClient.isConnected()) {
			connectionState = CALL_STATE_INCOMING;
			
			synchronized(foundDevices) {
				Enumeration devices = foundDevices.keys();
				
				int count = 0;
				
				while (devices.hasMoreElements()) {
					RemoteDevice device = (RemoteDevice) devices.nextElement();
					
					if (address.equals(device.getBluetoothAddress())) {
						if (RadarCanvas.isMarked(count)) {
							radarCanvas.setSelected(count);
							return;
						}
						
						break;
					}
					
					count++;
				}
			}
		} else {
			// calling out: the incoming call is refused, the outgoing one goes on
			sppServer.close();
			return;
		}
		
		endSession();
	}
}
