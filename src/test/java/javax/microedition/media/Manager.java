// Test double for the phone's media Manager: like MicroEmulator's, it captures nothing and plays no AMR,
// and it keeps each clip handed to it for playing, so that a test can see what RadarCanvas.playAudio got.
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class Manager {
	
	public static final Vector played = new Vector();
	
	public static Player createPlayer(String locator) {
		return null;
	}
	
	public static Player createPlayer(InputStream stream, String type) throws IOException {
		ByteArrayOutputStream clip = new ByteArrayOutputStream();
		
		for (int read; (read = stream.read()) != -1; ) {
			clip.write(read);
		}
		
		played.addElement(clip.toByteArray());
		
		return null;
	}
}
