/*
 * Dials one remote device over RFCOMM on its own thread, which the constructor starts. Once
 * connected, it sends the local address with writeUTF, which the remote server passes to
 * connectTo, then sets running and reads clips until the link is closed or a read fails. Clips
 * travel both ways as a 4-byte big-endian length followed by that many bytes, and sendMessage
 * waits for running before it writes.
 */
package djk.bluevoice;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class SppClient extends Thread {
	
	private String localAddress;
	private String address;
	
	private StreamConnection connection;
	
	private DataInputStream input;
	private DataOutputStream output;
	
	/**
	 * True from the end of the handshake until close; read from other threads by sendMessage and
	 * the midlet.
	 */
	private volatile boolean running;
	
	SppClient(String localAddress, String address) {
		super();
		
		this.running = false;
		
		this.localAddress = localAddress;
		this.address = address;
		
		this.start();
	}

	public final void run() {
		try {
			// connects to RFCOMM channel 3 of the remote device
			connection = (StreamConnection) Connector.open("btspp://" + address + ":" + 3);
			
			input = new DataInputStream(connection.openInputStream());
			output = new DataOutputStream(connection.openOutputStream());
			
			output.writeUTF(localAddress);
			
			output.flush();
			
			running = true;
			
			while (running) {
				receiveMessage();
			}
		} catch (IOException ie) {
		} catch (NullPointerException ne) { }
	}
	
	private void receiveMessage() {
		try {
			final int length = input.readInt();
			
			// A negative length is skipped, and the loop goes on to read the next length.
			if (length < 0) return;
			
			ByteArrayOutputStream received = new ByteArrayOutputStream();
			
			for (int index = 0; index < length; index++) {
				received.write(input.readByte());
			}
			
			RadarCanvas.playAudio(received.toByteArray());
		} catch (IOException ie) {
			// A failed read, such as the remote side closing, ends the read loop by clearing
			// running.
			close();
		} catch (NullPointerException ne) { }
	}
	
	public final void sendMessage(byte[] buffer) {
		try {
			// the link opens on this client's own thread: wait until it is up, or has failed
			while (!running && isAlive()) {
				Thread.sleep(50);
			}
		} catch (InterruptedException ie) { }
		
		if (output != null) {
			try {
				// E.g. a 1500-byte clip goes out as the int 1500 followed by the 1500 bytes.
				output.writeInt(buffer.length);
				output.flush();
				output.write(buffer);
				output.flush();
			} catch (IOException ie) {
			} catch (NullPointerException ne) { }
		}
	}
	
	/**
	 * Synchronized so that closes from the UI thread and from the read loop run one at a time; the
	 * nulled streams make later sends skip.
	 */
	public final synchronized void close() {
		if (connection != null) {
			try {
				input.close();
				input = null;
				output.close();
				output = null;
				connection.close();
				connection = null;
			} catch (IOException ie) { }
		}
		
		running = false;
	}
	
	public final boolean isConnected() {
		return running;
	}
}
