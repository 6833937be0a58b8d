import modbus.Modbus;
import modbus.protocol.ModbusAnswer;
import modbus.protocol.ModbusProtocol;
import modbus.protocol.ModbusRequest;

// Reads holding registers and coils from a Modbus TCP slave (unit id 1), writes one coil, prints what comes back.
public class ModbusExample {
	/**
	 * Every exchange is build, write, then read into the same answer object. The next request
	 * reuses that answer, so its values are only valid until the next read.
	 */
	public static void main(String[] args) throws Exception {
		Modbus modbus = new Modbus(args[0], Integer.parseInt(args[1]));
		modbus.connect();
		ModbusRequest request = new ModbusRequest();
		ModbusAnswer answer = new ModbusAnswer();
		// Holding registers 0..2 as signed 16-bit values.
		request.setServerDataType(ModbusProtocol.DATATYPE_SHORT16);
		request.sendReadHoldingRegister(1, 0, 3);
		// CONVMOD_01_01 keeps the byte order of each register. Without a convert mode, a register
		// read returns -1017 (see ModbusDeviceTest).
		answer.setConvertMode(ModbusProtocol.DATATYPE_SHORT16, ModbusProtocol.CONVMOD_01_01, ModbusProtocol.DATATYPE_JAVA_INT32);
		modbus.write(request);
		// Errors are only printed and the program carries on.
		report(modbus.read(answer));
		for (int i = 0; i < answer.getDataLength(); i++)
			System.out.println("holding register " + i + " = " + answer.getIntByIndex(i));

		// Coils 0..7, then coil 1 switched on.
		request.setServerDataType(ModbusProtocol.DATATYPE_BOOL);
		request.sendReadCoil(1, 0, 8);
		modbus.write(request);
		report(modbus.read(answer));
		// getBitByIndex takes the coil address, not the position in the answer. The two match here
		// only because the read starts at 0.
		for (int i = 0; i < 8; i++)
			System.out.println("coil " + i + " = " + answer.getBitByIndex(i));
		request.sendWriteCoil(1, 1, true);
		modbus.write(request);
		report(modbus.read(answer));
		System.out.println("coil 1 switched on, answer: " + answer.getHexMessage());
		modbus.close();
	}

	/**
	 * 0 means success. Any other code is a negative error number.
	 */
	private static void report(int nCode) {
		if (nCode != 0)
			System.out.println("error " + nCode + ": " + ModbusProtocol.getErrorMessage(nCode));
	}
}
