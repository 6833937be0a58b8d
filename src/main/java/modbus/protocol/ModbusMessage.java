/*
 * Holds the state shared by Modbus requests and answers: header fields, unit and function code,
 * address and quantity, server data type and convert mode, plus hex formatting helpers. Setters
 * validate through ModbusProtocol checks, store a value only when the check returns 0, and record
 * the result in m_nError.
 */
package modbus.protocol;

public class ModbusMessage {
    /**
     * Enables the console diagnostics printed by subclasses; it starts as true.
     */
    protected boolean m_bDebug = true;
    
    protected short m_wTransactionID;
    protected short m_wProtocolID;
    protected short m_wFrameLength;
    protected byte m_byDeviceID;
    protected byte m_byFunction;

        
    protected short m_wAddress;
    protected short m_wNumber;
 
    protected int m_nServerDataType = ModbusProtocol.DATATYPE_INT32;

    protected int m_nConvertMode = 0;       
    
    protected int m_nError;
    protected String m_strError;
    protected String m_strHexMsg = "";

    public int getTransactionID() {
        // Masking returns the ID unsigned, so a stored -1 reads back as 65535.
        return (0xFFFF & m_wTransactionID);        
    }    
    public int setTransactionID(int transid){
        m_wTransactionID = (short)transid;
        return (0xFFFF & m_wTransactionID);    
    }    
    public int getProtocolID() {
        return m_wProtocolID;    
    }    
    public int setProtocolID(int protid) {
        m_wProtocolID = (short)protid;
        return m_wProtocolID;    
    }    
    public int getDeviceID() {
        return (0xFF & m_byDeviceID);            
    }    
    public int setDeviceID(int ndeviceid) {
        m_nError = ModbusProtocol.checkDeviceID(ndeviceid);
        if(m_nError == 0)
			m_byDeviceID = ( byte)ndeviceid;
       
		return m_nError;    
    }
    
    public int getFunctionCode() {
    	return m_byFunction;   
    }   
    
    public int setFunctionCode(int nFnCode) {   
		m_nError = ModbusProtocol.checkFunctionCode(nFnCode);
		if (m_nError == 0)
			m_byFunction = (byte)nFnCode;
		return m_nError;    
    }   
    
    public int setServerDataType(int nServerDataType) {
    	
		m_nError = ModbusProtocol.checkServerDataType(nServerDataType);
		if (m_nError == 0)
			m_nServerDataType = nServerDataType;
		return m_nError;
    }

    public int getAddress() {
       return (0xFFFF & m_wAddress);
    }
    
    public int getDataNumber() {
       return (0xFFFF & m_wNumber);
    }
    
    
    /**
     * Splits a short big-endian by filling from index 1 downward: 0x1234 gives {0x12, 0x34}.
     */
    public static byte[] getByte(short data) {
		byte[] byteData = new byte[2];
		
		for(int i = 1; i >= 0; i--) {
			byteData[i] = (byte) (data&0xff);
			data >>= 8;
		}
		return byteData;
	}
	

	public  byte[] getByte(byte data) {
	
		byte[] byteData = new byte[1];

		byteData[0] = data;
		
		return byteData;			
	}
	
  /**
   * Formats both bytes separated by one space: 0x00AB gives "00 AB".
   */
  public static String shortToHexDecimal(short data) {
		String hexdecimal = "";
		byte[] b = getByte(data);
		for(int i = 0; i < b.length; i++) {
			hexdecimal += byteToHexDecimal(b[i]);
			if(i < b.length - 1)
				hexdecimal += " ";
		}		
		return hexdecimal;
	}
 	
  	/**
  	 * Formats the byte unsigned as two upper-case hex digits: 0x0A gives "0A" and -1 gives "FF".
  	 */
  	public static String byteToHexDecimal(byte data) {
  		
  		int value = (0xFF & data); 
  		String hexdecimal = Integer.toHexString(value).toUpperCase();
  		
  		if(hexdecimal.length() < 2){
  			String zero = "";
  			for(int i = 0; i < 2 - hexdecimal.length() ; i++) {
  				zero += "0";
  			}
  			hexdecimal = zero + hexdecimal;
  		}
  		return hexdecimal;
  	}   
   
}
