/*
 * Stand-in for a Modbus device, made from j2mod (com.ghgande:j2mod, test scope): a Modbus TCP
 * slave on 127.0.0.1, unit id 1, with 128 coils, 128 discrete inputs, 128 holding registers
 * and 128 input registers. Reads show the values set below; writes change them.
 */
package device;

import java.net.InetAddress;

import com.ghgande.j2mod.modbus.procimg.SimpleDigitalIn;
import com.ghgande.j2mod.modbus.procimg.SimpleDigitalOut;
import com.ghgande.j2mod.modbus.procimg.SimpleInputRegister;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;

public class ModbusSlave {

	public static final int DEFAULT_PORT = 5502;
	public static final int UNIT_ID = 1;

	// Holding registers 0..5: 1, 2, -2 (SHORT16), 300, then 3.14 as a REAL32 pair.
	private static final int[] HOLDING = { 0x0001, 0x0002, 0xFFFE, 300, 0x4048, 0xF5C3 };
	// Input registers 0..1: 100000 as an INT32 pair.
	private static final int[] INPUT = { 0x0001, 0x86A0 };

	/**
	 * Starts the slave on 127.0.0.1 at the given port and hands back its process image.
	 */
	public static SimpleProcessImage start(int nPort) throws Exception {
		SimpleProcessImage image = new SimpleProcessImage(UNIT_ID);
		for (int i = 0; i < 128; i++) {
			image.addDigitalOut(new SimpleDigitalOut(i % 3 == 0));
			image.addDigitalIn(new SimpleDigitalIn(i % 2 == 1));
			image.addRegister(new SimpleRegister(i < HOLDING.length ? HOLDING[i] : 100 * i));
			image.addInputRegister(new SimpleInputRegister(i < INPUT.length ? INPUT[i] : 1000 + i));
		}
		com.ghgande.j2mod.modbus.slave.ModbusSlave slave =
			ModbusSlaveFactory.createTCPSlave(InetAddress.getByName("127.0.0.1"), nPort, 5, false);
		slave.addProcessImage(UNIT_ID, image);
		slave.open();
		return image;
	}

	public static void main(String[] args) throws Exception {
		int nPort = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		start(nPort);
		System.out.println("Modbus device stand-in on 127.0.0.1:" + nPort + ", unit id " + UNIT_ID);
		Thread.currentThread().join();
	}
}
