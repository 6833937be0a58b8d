/*
 * Opens a TCP connection to port 5020 on the local host with a one-second connect timeout, sends
 * the byte values 0 through 9, and closes the socket.
 */
package management;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class Client4Byte {

	private Socket socket;
	private SocketAddress address;

	public Client4Byte() {
		try {
			this.socket = new Socket();
			address = new InetSocketAddress("127.0.0.1", 5020);
			// A failed connect is only printed, so talk() then fails on the unconnected socket and
			// prints that error too.
			socket.connect(address, 1000);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void talk() {
		try {
			DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
			for(int i =0;i<10;i++){
				dos.writeByte(i);
				
			}
			dos.flush();
			// Closing the socket's output stream also closes the socket; the finally block's close
			// then has nothing left to do.
			dos.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				
			}
		}
	}
	
	public static void main(String[] args) {
		Client4Byte client = new Client4Byte();
		client.talk();

	}


}
