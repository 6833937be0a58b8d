import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import management.Client4Byte;

public class ProgramsTest {

	@org.junit.Test
	public void testPrintsHelloModbus() {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		PrintStream old = System.out;
		// The old stream is put back in the finally block, so an exception from main cannot leave
		// later tests printing into this buffer.
		System.setOut(new PrintStream(buffer));
		try {
			Test.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		assertTrue(buffer.toString().contains("hello Modbus"));
	}

	@org.junit.Test
	public void client4ByteSendsBytesZeroToNine() throws Exception {
		byte[] received = new byte[10];
		// The listener is bound before main runs, and accept is only called after main returns;
		// the backlog of 1 holds the client's connection until then.
		try (ServerSocket server = new ServerSocket(5020, 1, InetAddress.getByName("127.0.0.1"))) {
			Client4Byte.main(new String[0]);
			try (Socket peer = server.accept()) {
				new DataInputStream(peer.getInputStream()).readFully(received);
				// End of stream right after ten bytes shows the client sent exactly those bytes
				// and then closed.
				assertTrue(peer.getInputStream().read() < 0);
			}
		}
		assertArrayEquals(new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 }, received);
	}

	@org.junit.Test
	public void client4ByteWithNoListenerPrintsErrorsAndReturns() {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		PrintStream old = System.err;
		System.setErr(new PrintStream(buffer));
		try {
			Client4Byte.main(new String[0]);
		} finally {
			System.setErr(old);
		}
		// The captured text is the failure message, so a failing run shows what was printed.
		assertTrue(buffer.toString(), buffer.toString().contains("Connection refused"));
	}
}
