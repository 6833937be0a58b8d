/*
 * Keeps the target host, port, timeout and status for one Modbus TCP client connection. connect()
 * resolves the host, opens a socket, applies the stored timeout and hands the socket to a
 * ModbusTransport, which is created once and reused for later sockets. write() and read() pass
 * requests and answers to that transport, so connect() must run before them; without a transport
 * both return 0. setSlave() marks a changed target so that the next connect() reopens the socket
 * even while connected.
 */
package modbus;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import modbus.io.ModbusTransport;
import modbus.protocol.ModbusAnswer;
import modbus.protocol.ModbusProtocol;
import modbus.protocol.ModbusRequest;

public class Modbus {

	/**
	 * Read once at class load; console tracing is on only when the modbus.debug property is
	 * exactly "true".
	 */
	public static final boolean debug = "true".equals(System.getProperty("modbus.debug"));

    /******************************************************************************
     * Constants
     *****************************************************************************/
    public static final int DEFAULT_PORT = 502;
    public static final int MAX_MESSAGE_LENGTH = 256;
    public static final int MAX_IP_MESSAGE_LENGTH = 260;
    public static final int DEFAULT_TRANSACTION_ID = 0;
    public static final int DEFAULT_PROTOCOL_ID = 0;
    public static final int DEFAULT_UNIT_ID = 0;
    public static final boolean DEFAULT_VALIDITYCHECK = true;
    public static final int DEFAULT_TIMEOUT = 3000; //3 sec
    public static final boolean DEFAULT_RECONNECTING = false;
    public static final int DEFAULT_RETRIES = 3;
    public static final int DEFAULT_TRANSMIT_DELAY = 0;
    public static final int MAX_TRANSACTION_ID = 65533;

    //Status
	public static final int MODBUS_STATUS_NULL = 0;
	public static final int MODBUS_STATUS_SETUP = 1;
	public static final int MODBUS_STATUS_CONNECTED = 2;
	public static final int MODBUS_STATUS_CLOSED = 3;
    /**
     * Moves to SETUP on construction or setSlave(), CONNECTED after connect(), and CLOSED after
     * close() of a live connection.
     */
    private int m_nStatus = MODBUS_STATUS_NULL;
    
    private Socket m_Socket;
    private int m_nTimeout = DEFAULT_TIMEOUT;
    private boolean m_bConnected;
    
    private InetAddress m_Address;
    private String m_strIPAddress = "";
    private int m_nPort = DEFAULT_PORT;
    /**
     * True when the host or port differs from the open connection, which forces connect() to
     * reconnect.
     */
    private boolean m_bChangeSlave = false;

    private ModbusTransport m_ModbusTransport;

    
    public Modbus(String slavename, int port) {
    	m_strIPAddress = slavename;
    	m_nPort = port;
    	m_bChangeSlave = true;
		m_nStatus = MODBUS_STATUS_SETUP;
    }
    public Modbus(String slavename){
    	this(slavename, DEFAULT_PORT);
    }

    
    public void setSlave(String ipAddress, int port) {
    	// The flag is cleared first and set again only if the host (compared ignoring case) or the
    	// port changed; the status becomes SETUP either way, even while connected.
    	m_bChangeSlave = false;
		m_nStatus = MODBUS_STATUS_SETUP;

    	if(!m_strIPAddress.equalsIgnoreCase(ipAddress)){
    		m_strIPAddress = ipAddress;
    		m_bChangeSlave = true;
    	}
    	if(m_nPort != port){
    		m_nPort = port;
    		m_bChangeSlave = true;
    	}
    }
    public String getIPAddress(){
    	return m_strIPAddress;
    }
    public int getPort(){
    	return m_nPort;
    }
    
    public synchronized void connect() throws Exception {
        // Reconnects when not connected or the target changed; a live socket to the old target is
        // closed first.
        if (!m_bConnected || m_bChangeSlave) {
        	// Releases the old transport and socket before reconnecting; it does nothing when not
        	// connected.
        	close();
        	m_Address = InetAddress.getByName(m_strIPAddress);
        	if (debug) {
        		System.out.println("connected to slave : " + m_strIPAddress);
        	}
        	m_Socket = new Socket(m_Address, m_nPort);
            // Applies the stored timeout as the socket read timeout, in milliseconds, 3000 by
            // default.
            setTimeout(m_nTimeout);
            prepareTransport();
            m_bConnected = true;
            m_bChangeSlave = false;
        }
        // Reached on every call, so the status becomes CONNECTED even when no reconnect was
        // needed.
        m_nStatus = MODBUS_STATUS_CONNECTED;
    }

    public void close() {
        // Only a live connection is closed; the connected flag and CLOSED status are set even if
        // closing throws.
        if (m_bConnected) {
            try {
            	m_ModbusTransport.close();
            	m_Socket.close();
            } catch (IOException ex) {
            	if (debug)
            		System.out.println("close()");
            }
            m_bConnected = false;
            m_nStatus = MODBUS_STATUS_CLOSED;
        }
    }

    /**
     * Returns 1 once the transport has sent the request, and 0 when there is no transport or
     * sending throws.
     */
    public int write(ModbusRequest request) {
    	
    	int nResult = 0;
    	
    	if(m_ModbusTransport != null){
    		try {
    			m_ModbusTransport.sendRequest(request);
    			nResult = 1;
    		} catch (IOException e) {
    			nResult = 0;
    			e.printStackTrace();
    		}
    	}
    	return nResult;
    }

    /**
     * Returns the transport's result, ModbusProtocol.ERROR_SYSTEM with the error message stored in
     * ModbusProtocol on IOException, or 0 with no transport.
     */
    public int read(ModbusAnswer response) {
    	
    	int nResult = 0;
    	
    	if(m_ModbusTransport != null){
    		try {
    			nResult  = m_ModbusTransport.receiveAnswer(response);
    		} catch (IOException e) {
    			nResult = ModbusProtocol.ERROR_SYSTEM;
        		ModbusProtocol.setSystemErrorMessage(e.getMessage());
    		}
    	}
    	return nResult;
    }

    /**
     * Get the internal {@link ModbusTransport}.
     * @return Reference to the {@link ModbusTransport} instance used.
     */
    public ModbusTransport getModbusTransport() {
        return m_ModbusTransport;
    }

    /**
     * Prepare ModbusTransport for a connection.
     * Create a new ModbusTransport or use an existing one.
     */
    private void prepareTransport() throws IOException {
        if (m_ModbusTransport == null) {
            m_ModbusTransport = new ModbusTransport(m_Socket);
        } else {
            m_ModbusTransport.setSocket(m_Socket);
        }
    }
    
    public int getTimeout() {
		return m_nTimeout;
	}

    /**
     * The value is kept for later connects and applied at once to any existing socket; if applying
     * it throws, only the stored value changes.
     */
    public void setTimeout(int timeout) {
    	m_nTimeout = timeout;
    	if (m_Socket != null) {
    		try {
    			m_Socket.setSoTimeout(m_nTimeout);
    		} catch (IOException e) {
			}
        }
	}

	public InetAddress getAddress() {
		return m_Address;
	}

	/**
	 * connect() resolves m_strIPAddress again and overwrites this field.
	 */
	public void setAddress(InetAddress adr) {
		m_Address = adr;
	}

	public Socket getSocket() {
		return m_Socket;
	}
	
	public boolean isConnected() {
		return m_bConnected;
	}
	public int getStatus(){
		return m_nStatus;
	}
}
