/*
 * Checks the codes that ModbusRequest's send methods return for an out-of-range unit id, address,
 * value or register count. Also checks the code setConvertMode returns for a byte order that does
 * not fit the server data type.
 */
package modbus;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import modbus.protocol.ModbusAnswer;
import modbus.protocol.ModbusProtocol;
import modbus.protocol.ModbusRequest;

/**
 * The argument checks that refuse a request or a convert mode before anything is sent.
 */
public class ModbusChecksTest {

	@Test
	public void requestChecksReturnTheirCodes() {
		ModbusRequest request = new ModbusRequest();
		// Unit ids 0 and 33 are both refused with the same code.
		assertEquals(ModbusProtocol.ERROR_DEVID, request.sendReadCoil(0, 0, 8));
		assertEquals(ModbusProtocol.ERROR_DEVID, request.sendReadHoldingRegister(33, 0, 1));
		assertEquals(ModbusProtocol.ERROR_DEVID, request.sendReadErrorStates(33));
		assertEquals(ModbusProtocol.ERROR_ADDRESS, request.sendWriteCoil(1, 10000, true));
		// 70000 does not fit in a 16-bit register value, whose largest value is 65535.
		assertEquals(-1008, request.sendWriteSingleRegister(1, 0, 70000));
		request.setServerDataType(ModbusProtocol.DATATYPE_SHORT16);
		// With SHORT16, 125 registers is accepted and 126 is refused; 125 is the largest count a
		// Modbus read of holding registers allows.
		assertEquals(0, request.sendReadHoldingRegister(1, 0, 125));
		assertEquals(-1007, request.sendReadHoldingRegister(1, 0, 126));
	}

	@Test
	public void convertModeMustFitServerDataType() {
		// CONVMOD_0123_0123 orders four bytes, which a two-byte SHORT16 value does not have.
		assertEquals(ModbusProtocol.ERROR_CONV_SERVER16, new ModbusAnswer().setConvertMode(
			ModbusProtocol.DATATYPE_SHORT16, ModbusProtocol.CONVMOD_0123_0123, ModbusProtocol.DATATYPE_JAVA_INT32));
	}
}
