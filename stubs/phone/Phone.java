// Stand-in for the phone Bluevoice was written for: it served two RFCOMM channels of its own before the MIDlet
// started, so that the MIDlet's SppServer got channel 3, where SppClient dials. Then MicroEmulator runs the MIDlet.
package phone;

import java.io.IOException;

import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

public final class Phone {
	
	// Phone's Own Channels
	
	public static final void openOwnChannels() throws IOException {
		Connector.open("btspp://localhost:" + new UUID(0x1105L) + ";name=phone1");
		Connector.open("btspp://localhost:" + new UUID(0x1106L) + ";name=phone2");
	}
	
	public static void main(String[] args) {
		try {
			openOwnChannels();
		} catch (IOException ie) {
			// Bluetooth is off: the phone starts without them
		}
		
		org.microemu.app.Main.main(args);
	}
}
