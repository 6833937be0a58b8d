/*
 * Tests Modbus over real TCP against the j2mod slave from device.ModbusSlave, started once for the
 * class on a free port. Each test opens its own connection, builds a frame with m_Request, sends
 * it and reads the reply into m_Answer through exchange. It then checks either the decoded values
 * or, for writes, the slave's process image directly. The expected values follow from how
 * ModbusSlave.start fills the image.
 */
package modbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;

import device.ModbusSlave;
import modbus.protocol.ModbusAnswer;
import modbus.protocol.ModbusProtocol;
import modbus.protocol.ModbusRequest;

/**
 * Runs the library against the device stand-in (a j2mod Modbus TCP slave, unit id 1).
 */
public class ModbusDeviceTest {

	/**
	 * Shared by every test because the slave lives for the whole class, so writes persist between
	 * tests. The write tests use coils 40..51 and 61 and registers 30..34 and 64..127, none of
	 * which the read tests check, so test order does not matter.
	 */
	private static SimpleProcessImage s_Image;
	private static int s_nPort;

	private Modbus m_Modbus;
	private final ModbusRequest m_Request = new ModbusRequest();
	private final ModbusAnswer m_Answer = new ModbusAnswer();

	@BeforeClass
	public static void startDevice() throws Exception {
		// Binding port 0 picks a free port number; the probe is closed so the slave can bind that
		// port.
		try (ServerSocket probe = new ServerSocket(0)) {
			s_nPort = probe.getLocalPort();
		}
		s_Image = ModbusSlave.start(s_nPort);
	}

	@Before
	public void connect() throws Exception {
		m_Modbus = new Modbus("127.0.0.1", s_nPort);
		m_Modbus.connect();
	}

	@After
	public void close() {
		m_Modbus.close();
	}

	/**
	 * write returns 1 when it succeeds. The returned read code is 0 for a good answer, or an error
	 * code.
	 */
	private int exchange() {
		assertEquals(1, m_Modbus.write(m_Request));
		return m_Modbus.read(m_Answer);
	}

	@Test
	public void connectKeepsTheSocketUntilTheSlaveChanges() throws Exception {
		Socket first = m_Modbus.getSocket();
		assertEquals(Modbus.MODBUS_STATUS_CONNECTED, m_Modbus.getStatus());
		// A second connect to the same slave keeps the open socket.
		m_Modbus.connect();
		assertSame(first, m_Modbus.getSocket());

		try (ServerSocket other = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Changing the slave drops the status to SETUP. The next connect opens a new socket
			// and closes the old one. The other listener's backlog takes the connection without an
			// accept call.
			m_Modbus.setSlave("127.0.0.1", other.getLocalPort());
			assertEquals(Modbus.MODBUS_STATUS_SETUP, m_Modbus.getStatus());
			m_Modbus.connect();
			assertNotSame(first, m_Modbus.getSocket());
			assertTrue(first.isClosed());
			m_Modbus.close();
			assertEquals(Modbus.MODBUS_STATUS_CLOSED, m_Modbus.getStatus());
		}
	}

	@Test
	public void readsCoilsAndDiscreteInputs() {
		m_Request.setServerDataType(ModbusProtocol.DATATYPE_BOOL);
		// The slave sets coil i when i % 3 == 0, so coils 0, 3, 6, 9, 12 and 15 read as 1.
		assertEquals(0, m_Request.sendReadCoil(1, 0, 16));
		assertEquals(0, exchange());
		for (int i = 0; i < 16; i++)
			assertEquals("coil " + i, i % 3 == 0 ? 1 : 0, m_Answer.getBitByIndex(i));

		assertEquals(0, m_Request.sendReadInputStates(1, 8, 8));
		assertEquals(0, exchange());
		// Bits are fetched by their input address 8..15, not by position in the answer. Odd
		// addresses are set.
		for (int i = 8; i < 16; i++)
			assertEquals("input " + i, i % 2, m_Answer.getBitByIndex(i));
	}

	@Test
	public void readsCoilCountNotMultipleOfEight() {
		m_Request.setServerDataType(ModbusProtocol.DATATYPE_BOOL);
		// Ten coils from address 3 span two answer bytes, the second holding only two bits.
		assertEquals(0, m_Request.sendReadCoil(1, 3, 10));
		assertEquals(0, exchange());
		for (int i = 3; i < 13; i++)
			assertEquals("coil " + i, i % 3 == 0 ? 1 : 0, m_Answer.getBitByIndex(i));
	}

	@Test
	public void readsHoldingRegistersAsReal32IntoFloat() {
		m_Request.setServerDataType(ModbusProtocol.DATATYPE_REAL32);
		// A count of 1 asks for one REAL32, which spans registers 4 and 5 (0x4048 and 0xF5C3).
		// With the order kept, those four bytes are the bit pattern of 3.14f, so an exact match is
		// required.
		assertEquals(0, m_Request.sendReadHoldingRegister(1, 4, 1));
		m_Answer.setConvertMode(ModbusProtocol.DATATYPE_REAL32, ModbusProtocol.CONVMOD_0123_0123,
			ModbusProtocol.DATATYPE_JAVA_FLOAT32);
		assertEquals(0, exchange());
		assertEquals(3.14f, m_Answer.getFloatByIndex(0), 0f);
	}

	@Test
	public void readsInputRegistersAsInt32IntoInt() {
		// Input registers 0 and 1 hold 0x0001 and 0x86A0. Joined as INT32 they give 0x000186A0 =
		// 65536 + 34464 = 100000.
		assertEquals(0, m_Request.sendReadInputRegister(1, 0, 1));
		m_Answer.setConvertMode(ModbusProtocol.DATATYPE_INT32, ModbusProtocol.CONVMOD_0123_0123,
			ModbusProtocol.DATATYPE_JAVA_INT32);
		assertEquals(0, exchange());
		assertEquals(100000, m_Answer.getIntByIndex(0));
	}

	@Test
	public void readsShort16RegistersAsSignedInts() {
		m_Request.setServerDataType(ModbusProtocol.DATATYPE_SHORT16);
		assertEquals(0, m_Request.sendReadHoldingRegister(1, 0, 3));
		// Set after the send call and still carried in the frame. 40000 is above 32767, so the
		// answer's echo checks that the id is not read back as a negative short.
		m_Request.setTransactionID(40000);
		m_Answer.setConvertMode(ModbusProtocol.DATATYPE_SHORT16, ModbusProtocol.CONVMOD_01_01,
			ModbusProtocol.DATATYPE_JAVA_INT32);
		assertEquals(0, exchange());
		assertEquals(40000, m_Answer.getTransactionID());
		// Byte count 6, then 0001, 0002 and FFFE; 0xFFFE as a signed 16-bit value is -2.
		assertTrue(m_Answer.getHexMessage().trim().endsWith("06 00 01 00 02 FF FE"));
		assertEquals(1, m_Answer.getIntByIndex(0));
		assertEquals(2, m_Answer.getIntByIndex(1));
		assertEquals(-2, m_Answer.getIntByIndex(2));
	}

	@Test
	public void answersOfTwoClientsKeepTheirOwnValues() throws Exception {
		m_Request.setServerDataType(ModbusProtocol.DATATYPE_SHORT16);
		assertEquals(0, m_Request.sendReadHoldingRegister(1, 0, 1));
		m_Answer.setConvertMode(ModbusProtocol.DATATYPE_SHORT16, ModbusProtocol.CONVMOD_01_01,
			ModbusProtocol.DATATYPE_JAVA_INT32);
		assertEquals(0, exchange());

		// A second connection reads input register 10, which holds 1000 + 10 = 1010. m_Answer
		// still holding 1 shows that the two answers keep separate data.
		Modbus second = new Modbus("127.0.0.1", s_nPort);
		second.connect();
		ModbusRequest request = new ModbusRequest();
		ModbusAnswer answer = new ModbusAnswer();
		request.setServerDataType(ModbusProtocol.DATATYPE_SHORT16);
		assertEquals(0, request.sendReadInputRegister(1, 10, 1));
		answer.setConvertMode(ModbusProtocol.DATATYPE_SHORT16, ModbusProtocol.CONVMOD_01_01,
			ModbusProtocol.DATATYPE_JAVA_INT32);
		assertEquals(1, second.write(request));
		assertEquals(0, second.read(answer));
		second.close();
		assertEquals(1010, answer.getIntByIndex(0));
		assertEquals(1, m_Answer.getIntByIndex(0));
	}

	@Test
	public void readsUShort16RegistersSwappedIntoFloats() {
		m_Request.setServerDataType(ModbusProtocol.DATATYPE_USHORT16);
		assertEquals(0, m_Request.sendReadHoldingRegister(1, 0, 3));
		// CONVMOD_01_10 swaps the two bytes: 0x0001 becomes 0x0100 = 256, 0x0002 becomes 512, and
		// 0xFFFE becomes 0xFEFF = 65279. Unsigned, so nothing turns negative.
		m_Answer.setConvertMode(ModbusProtocol.DATATYPE_USHORT16, ModbusProtocol.CONVMOD_01_10,
			ModbusProtocol.DATATYPE_JAVA_FLOAT32);
		assertEquals(0, exchange());
		assertEquals(256f, m_Answer.getFloatByIndex(0), 0f);
		assertEquals(512f, m_Answer.getFloatByIndex(1), 0f);
		assertEquals(65279f, m_Answer.getFloatByIndex(2), 0f);
	}

	@Test
	public void answerWithoutConvertModeReturns1017() {
		assertEquals(0, m_Request.sendReadInputRegister(1, 0, 1));
		// The reply arrives, but with no convert mode set on the answer, read returns -1017.
		assertEquals(-1017, exchange());
	}

	@Test
	public void readErrorStatesGetsTheDevicesException() {
		// Leaves 0xFF as the first data byte of the last answer.
		m_Request.setServerDataType(ModbusProtocol.DATATYPE_SHORT16);
		m_Request.sendReadHoldingRegister(1, 2, 1);
		exchange();

		assertEquals(0, m_Request.sendReadErrorStates(1));
		// Transaction id 0, protocol 0, length 2 (unit id and function code), unit 1, function
		// 0x07.
		assertEquals("00 00 00 00 00 02 01 07", m_Request.getHexMessage().trim());
		assertEquals(ModbusProtocol.ERROR_CHKANS_FNCODE, exchange());
		// The slave replies with the function code's top bit set (0x87) and exception code 01.
		// read reports it as a function-code mismatch.
		assertEquals("00 00 00 00 00 03 01 87 01", m_Answer.getHexMessage().trim());
	}

	@Test
	public void writesCoilAndRegisters() throws Exception {
		assertEquals(0, m_Request.sendWriteCoil(1, 61, true));
		assertEquals(0, exchange());
		assertTrue(s_Image.getDigitalOut(61).isSet());

		// 54321 is above 32767 but fits 16 bits unsigned, and the register stores it as such.
		assertEquals(0, m_Request.sendWriteSingleRegister(1, 30, 54321));
		assertEquals(0, exchange());
		assertEquals(54321, s_Image.getRegister(30).getValue());

		assertEquals(0, m_Request.sendWriteMultipleRegister(1, 32, 3, new short[] { 7, 8, 9 }));
		assertEquals(0, exchange());
		for (int i = 0; i < 3; i++)
			assertEquals(7 + i, s_Image.getRegister(32 + i).getValue());
	}

	@Test
	public void writesAndReadsBack64RegistersFrom0x8000() throws Exception {
		short[] values = new short[64];
		for (int i = 0; i < 64; i++)
			values[i] = (short)(0x8000 + i);
		assertEquals(0, m_Request.sendWriteMultipleRegister(1, 64, 64, values));
		// Length 0x87 = 135 covers unit id, function, address, count, byte count (7 bytes) plus
		// 128 data bytes. After byte count 0x80 come 80 00 and 80 01, so shorts with the sign bit
		// set go out unchanged.
		assertTrue(m_Request.getHexMessage().startsWith("00 00 00 00 00 87 01 10 00 40 00 40 80 80 00 80 01"));
		assertEquals(0, exchange());
		for (int i = 0; i < 64; i++)
			assertEquals(0x8000 + i, s_Image.getRegister(64 + i).getValue());

		m_Request.setServerDataType(ModbusProtocol.DATATYPE_USHORT16);
		// USHORT16 makes the values read back as 0x8000 + i rather than negative numbers.
		assertEquals(0, m_Request.sendReadHoldingRegister(1, 64, 64));
		m_Answer.setConvertMode(ModbusProtocol.DATATYPE_USHORT16, ModbusProtocol.CONVMOD_01_01,
			ModbusProtocol.DATATYPE_JAVA_INT32);
		assertEquals(0, exchange());
		// The data length counts 64 values, not the 128 bytes.
		assertEquals(64, m_Answer.getDataLength());
		for (int i = 0; i < 64; i++)
			assertEquals(0x8000 + i, m_Answer.getIntByIndex(i));
		// Byte indexes address raw data bytes. Byte 0 is the high byte of 0x8000, and byte 127 is
		// the low byte of 0x803F.
		assertEquals((byte)0x80, m_Answer.getByteByIndex(0));
		assertEquals((byte)0x3F, m_Answer.getByteByIndex(127));
	}

	@Test
	public void writesMultipleCoilsLowBitFirst() throws Exception {
		// Bit 0 of the value goes to the first coil. 0x5 = 0101 switches on coils 40 and 42 and
		// switches off 41 and 43.
		assertEquals(0, m_Request.sendWriteMultipleCoils(1, 40, 4, 0x5));
		assertEquals("00 00 00 00 00 08 01 0F 00 28 00 04 01 05", m_Request.getHexMessage().trim());
		assertEquals(0, exchange());
		for (int i = 0; i < 4; i++)
			assertEquals("coil " + (40 + i), i % 2 == 0, s_Image.getDigitalOut(40 + i).isSet());

		// Twelve coils need two bytes, sent low byte first: 0x0A5A goes out as 5A 0A with byte
		// count 02.
		assertEquals(0, m_Request.sendWriteMultipleCoils(1, 40, 12, 0x0A5A));
		assertEquals("00 00 00 00 00 09 01 0F 00 28 00 0C 02 5A 0A", m_Request.getHexMessage().trim());
		assertEquals(0, exchange());
		for (int i = 0; i < 12; i++)
			assertEquals("coil " + (40 + i), (0x0A5A >> i & 1) == 1, s_Image.getDigitalOut(40 + i).isSet());
	}
}
