/*
 * Tests Modbus against a server socket run by the test itself. connectToPeer starts a thread that
 * accepts one connection, reads one request through its length field, writes the given answer
 * bytes, and holds the link until the client is done. Each test then checks what read returns for
 * that answer. The cases are a refused connect, a timeout on a silent peer, a function 0x07
 * answer, and answers whose function code, address or echoed value differ from the request.
 */
package modbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;

import modbus.protocol.ModbusAnswer;
import modbus.protocol.ModbusProtocol;
import modbus.protocol.ModbusRequest;

/**
 * Runs the library against the test's own server socket, which sends the answers given here.
 */
public class ModbusPeerTest {

	/**
	 * The current peer. It is closed before a new one opens and again after each test, so the loop
	 * in answerNotMatchingRequestIsRejected leaves no listener behind.
	 */
	private ServerSocket m_Server;

	@After
	public void closePeer() throws IOException {
		if (m_Server != null)
			m_Server.close();
	}

	/**
	 * Opens a peer on a free loopback port that takes one request and answers it with the given
	 * bytes (never when null), then connects to it.
	 */
	private Modbus connectToPeer(final byte[] answer) throws Exception {
		closePeer();
		m_Server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		final ServerSocket server = m_Server;
		new Thread() {
			public void run() {
				try (Socket link = server.accept()) {
					DataInputStream in = new DataInputStream(link.getInputStream());
					// The four skipped bytes are the transaction and protocol ids. The next short
					// is the length of what follows, so the answer is written only after the whole
					// request has arrived.
					in.skipBytes(4);
					in.readFully(new byte[in.readShort()]);
					if (answer != null)
						link.getOutputStream().write(answer);
					// Blocks until the client closes, keeping the link open while the client
					// reads. The IOException is ignored, since closing the peer ends the thread
					// that way.
					in.read();
				} catch (IOException e) {
				}
			}
		}.start();
		Modbus modbus = new Modbus("127.0.0.1", m_Server.getLocalPort());
		modbus.connect();
		return modbus;
	}

	/**
	 * Each int is cut to its low 8 bits, so bytes such as 0xFF can be written as plain numbers.
	 */
	private static byte[] frame(int... values) {
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			bytes[i] = (byte) values[i];
		return bytes;
	}

	@Test
	public void connectWithNothingListeningThrows() throws Exception {
		int nPort;
		// The probe is closed before connecting, so the port has no listener and connect must
		// throw.
		try (ServerSocket probe = new ServerSocket(0)) {
			nPort = probe.getLocalPort();
		}
		try {
			new Modbus("127.0.0.1", nPort).connect();
			fail("connect() succeeded with nothing listening");
		} catch (IOException expected) {
		}
	}

	@Test
	public void readFromSilentPeerTimesOut() throws Exception {
		Modbus modbus = connectToPeer(null);
		// The peer given null never answers, so a 200 ms timeout makes read return ERROR_SYSTEM.
		// getErrorMessage then gives the socket's timeout text.
		modbus.setTimeout(200);
		ModbusRequest request = new ModbusRequest();
		request.sendReadHoldingRegister(1, 0, 1);
		assertEquals(1, modbus.write(request));
		assertEquals(ModbusProtocol.ERROR_SYSTEM, modbus.read(new ModbusAnswer()));
		assertEquals("Read timed out", ModbusProtocol.getErrorMessage(ModbusProtocol.ERROR_SYSTEM));
		modbus.close();
	}

	@Test
	public void readsErrorStatesByte() throws Exception {
		// Length 3 covers unit 1, function 07 and one data byte, 5.
		Modbus modbus = connectToPeer(frame(0, 0, 0, 0, 0, 3, 1, 7, 5));
		ModbusRequest request = new ModbusRequest();
		request.sendReadErrorStates(1);
		ModbusAnswer answer = new ModbusAnswer();
		assertEquals(1, modbus.write(request));
		assertEquals(0, modbus.read(answer));
		assertEquals(5, answer.getByteByIndex(0));
		assertEquals(5, answer.getByteData()[0]);
		assertTrue(answer.getHexMessage().trim().endsWith("01 07 05"));
		modbus.close();
	}

	@Test
	public void answerNotMatchingRequestIsRejected() throws Exception {
		ModbusRequest writeCoil = new ModbusRequest();
		writeCoil.sendWriteCoil(1, 5, true);
		ModbusRequest writeRegister = new ModbusRequest();
		writeRegister.sendWriteSingleRegister(1, 10, 7);
		// Each frame's length of 6 covers unit id, function code, two address bytes and two value
		// bytes.
		Object[][] cases = {
			// another function code
			{ writeCoil, frame(0, 0, 0, 0, 0, 6, 1, 6, 0, 5, 0xFF, 0), ModbusProtocol.ERROR_CHKANS_FNCODE },
			// another address on 0x06
			{ writeRegister, frame(0, 0, 0, 0, 0, 6, 1, 6, 0, 11, 0, 7), ModbusProtocol.ERROR_CHKANS_ADDR },
			// a 0x05 echo with another value
			{ writeCoil, frame(0, 0, 0, 0, 0, 6, 1, 5, 0, 5, 0, 0), ModbusProtocol.ERROR_CHKANS_DATAVAL },
		};
		for (Object[] c : cases) {
			// A new peer per case, because each peer answers only one request.
			Modbus modbus = connectToPeer((byte[]) c[1]);
			assertEquals(1, modbus.write((ModbusRequest) c[0]));
			assertEquals(c[2], modbus.read(new ModbusAnswer()));
			modbus.close();
		}
	}
}
