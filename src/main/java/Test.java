/*
 * Builds a Modbus client for the local host without connecting, then prints a greeting.
 */
import modbus.Modbus;

public class Test {

	public static void main(String[] args){
		new Modbus("127.0.0.1");
		
		System.out.println("hello Modbus");
		
		
	}
}
