/*
 * Offers a serial port service on its own thread, which the constructor starts, and serves one
 * caller at a time. Each caller first sends its address, which goes to the midlet's connectTo and
 * may get the link dropped. Clips, framed as a length and its bytes, are then read and played
 * until the link closes, and the next caller is accepted. An IOException from the service itself
 * ends the thread.
 */
package djk.bluevoice;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public final class SppServer extends Thread {
	
	private String url;
	
	private BluevoiceMidlet midlet;
	
	private StreamConnection client;
	private StreamConnectionNotifier notifier;
	
	private DataInputStream input;
	private DataOutputStream output;
	
	private volatile boolean connected;
	
	SppServer(String uuid, String localAddress, BluevoiceMidlet midlet) {
		super();
		
		this.connected = false;
		this.midlet = midlet;
		
		// A JSR-82 server URL: localhost with a service UUID registers a new service under the
		// name serialconn.
		this.url = "btspp://localhost:" + uuid + ";name=serialconn";
		
		this.start();
	}
	
	public final void run() {
		try {
			notifier = (StreamConnectionNotifier) Connector.open(url);
			
			while (true) {
				// Blocks until a client connects.
				client = notifier.acceptAndOpen();
				
				input = new DataInputStream(client.openInputStream());
				output = new DataOutputStream(client.openOutputStream());
				
				connected = true;
				
				// If connectTo closes the link, connected is already false and the read loop is
				// skipped.
				midlet.connectTo(input.readUTF());
				
				while (connected) {
					receiveMessage();
				}
			}
		} catch (IOException ie) { 
		} catch (NullPointerException ne) { }
	}
	
	private void receiveMessage() {
		try {
			final int length = input.readInt();
			
			// A negative length is skipped, and the loop reads the next one.
			if (length < 0) return;
			
			ByteArrayOutputStream received = new ByteArrayOutputStream();
			
			for (int count = 0; count < length; count++) {
				received.write(input.readByte());
			}
			
			RadarCanvas.playAudio(received.toByteArray());
		} catch (IOException ie) {
			// A failed read ends this caller's loop, and run waits for the next caller.
			close();
		}
		 catch (NullPointerException ne) { }
	}
	
	public final void sendMessage(byte[] buffer) {
		// With no caller connected, output is null and the clip is dropped.
		if (output != null) {
			try {
				output.writeInt(buffer.length);
				output.flush();
				output.write(buffer);
				output.flush();
			} catch (IOException ie) { }
			 catch (NullPointerException ne) { }
		}
	}
	
	public final synchronized void close() {
		if (client != null) {
			try {
				input.close();
				input = null;
				output.close();
				output = null;
				client.close();
				client = null;
			} catch (IOException ie) { }
		}
		
		connected = false;
	}
	
	public final boolean isConnected() {
		return connected;
	}
}
