/*
 * Turns a Modbus TCP response frame read from a data stream into header fields, raw payload bytes,
 * decoded integer or float values and a hex trace string, and serves them through indexed getters.
 * readFrom reads the header, unit and function code, then branches on the function code to consume
 * the payload. For function codes 3 and 4 it hands the bytes to convertAllBytes, which reorders
 * them according to the configured convert mode and server data type, then decodes them into
 * m_nData or m_fData and records how many values it produced. The three-argument setConvertMode
 * sets the server type, the convert mode and the Java type that readFrom uses. getBitByIndex reads
 * the address and count of the request given to setRequest.
 */
package modbus.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import modbus.io.Transportable;




public class ModbusAnswer extends ModbusMessage implements Transportable {
    protected ModbusRequest m_request;
    /**
     * Target Java type set through setJavaDataType; convertAllBytes uses it to decide whether
     * floats are truncated into m_nData or integers copied into m_fData.
     */
    protected int m_nJavaDataType;
    /**
     * Number of decoded values, not bytes, set by convertAllBytes for 16- and 32-bit types: 8
     * bytes of INT32 give 2.
     */
    protected short m_wDataLen;
    /**
     * Payload byte count from the frame; getByteNum reads it unsigned, so 0x80 means 128.
     */
    protected byte   m_byByteLen; 
    /**
     * m_byteSource holds the payload exactly as received, and m_byteDest holds it after copying or
     * reordering; the bit and byte getters read m_byteDest.
     */
    protected byte   m_byteSource[];
    protected byte   m_byteDest[];
    /**
     * Besides decoded register values, m_nData also receives raw bytes for function 7 and for
     * unrecognised function codes.
     */
    protected int [] m_nData;
    protected float[] m_fData;
    
    public ModbusAnswer() { 
        m_byteSource = new byte[ModbusProtocol.MAX_BYTE_SIZE];
        m_byteDest   = new byte[ModbusProtocol.MAX_BYTE_SIZE];
        m_nData= new int[128];
        m_fData = new float[64];
    }    
    
  
    /**
     * Resets the header fields, the byte count and both decoded arrays, but leaves the byte
     * buffers, m_wDataLen, the hex trace and the data type settings as they are.
     */
    public void clearAll() {
        this.m_wTransactionID 	= 0;
        this.m_wProtocolID 		= 0;
        this.m_wFrameLength 	= 0;
        this.m_byDeviceID    	= 0;

        this.m_byFunction    	= 0;
        this.m_byByteLen   		= 0;
        for(int i = 0;i < m_nData.length;i++)
            m_nData[i]   		= 0;
        		
        for(int i = 0;i < m_fData.length;i++)
            m_fData[i]   		= 0.0f;
       
    }
    
    /**
     * The request supplies the address range that getBitByIndex checks against.
     */
    public void setRequest(ModbusRequest request) {
        m_request = request;
    } 
    
    @Override
    public int getOutputLength() {               
        return 0;    
    }    
    
    @Override
    public int writeTo(DataOutputStream dout) throws IOException {
        return 0;        
    }
            
    @Override
    public int readFrom(DataInputStream din) throws IOException{
        // DataInputStream reads these big-endian, and they must be read in this order because the
        // stream cannot rewind.
        m_wTransactionID = din.readShort();
        m_wProtocolID    = din.readShort();
        m_wFrameLength  = din.readShort();
        m_byDeviceID     = din.readByte();
        m_byFunction     = din.readByte();

        // Plain assignment restarts the hex trace on each call instead of appending to the
        // previous frame.
        m_strHexMsg = shortToHexDecimal(m_wTransactionID) + " ";
        m_strHexMsg += (shortToHexDecimal(m_wProtocolID) + " ");
        m_strHexMsg += (shortToHexDecimal(m_wFrameLength) + " ");
        m_strHexMsg += (byteToHexDecimal(m_byDeviceID) + " ");
        m_strHexMsg += (byteToHexDecimal(m_byFunction) + " ");
        
        switch(m_byFunction)  {
            case 1:
            case 2:
            	case 3:
            case 4:
                // Read responses carry a byte count followed by that many data bytes.
                m_byByteLen = din.readByte();
                m_strHexMsg += (byteToHexDecimal(m_byByteLen) + " ");
                                
                
                // The loop is bounded by the unsigned count, so a count of 4 reads exactly 4
                // payload bytes.
                for (int i = 0; i < getByteNum(); i++) {

                    m_byteSource[i] = din.readByte(); 
                    m_strHexMsg += (byteToHexDecimal(m_byteSource[i]) + " ");

                }
                break;
            // Single-write echoes carry an address and a 2-byte value; forcing the byte length to
            // 2 makes the copy step below cover both bytes.
            case 5:
            case 6:
                m_wAddress = din.readShort();
                m_byByteLen = 2;
                m_byteSource[0] = din.readByte();
                m_byteSource[1] = din.readByte();
                m_strHexMsg += (shortToHexDecimal(m_wAddress) + " ");
                m_strHexMsg += (byteToHexDecimal(m_byteSource[0]) + " ");
                m_strHexMsg += (byteToHexDecimal(m_byteSource[1]));
                break;
            case 7:
                m_byByteLen = 1;
                // The single byte is also stored in m_nData[0], sign-extended from byte to int.
                m_nData[0] = m_byteSource[0] = din.readByte();
                m_strHexMsg += (byteToHexDecimal(m_byteSource[0]) + " ");
                break;        
            // Multi-write echoes carry an address and a quantity but no data bytes; a byte length
            // of 0 makes the later copy loop do nothing.
            case 15:
            case 16:
            		m_wAddress = din.readShort();
                m_wNumber = din.readShort();
                m_byByteLen = 0;
                m_strHexMsg += (shortToHexDecimal(m_wAddress) + " ");
                m_strHexMsg += (shortToHexDecimal(m_wNumber) + " ");    
                break;       
            default:
                // Consumes the frame length minus the 2 header bytes already read: a frame length
                // of 3 reads 1 byte. Bytes past the buffer size are still read and then dropped,
                // which keeps the stream aligned to the next frame.
                for ( int i = 0; i < m_wFrameLength - 2; i ++)
                {
                    byte byValue = din.readByte();
                    if (i < m_nData.length && i < m_byteSource.length) {
                        m_nData[i]  = byValue;
                        m_strHexMsg += (byteToHexDecimal(byValue) + " ");
                    }
                }
                break;    
        }
        
        int nError 			= 0;

        // Validation runs only after the whole frame has been consumed, so a rejected frame still
        // leaves the stream at a frame boundary.
        nError = ModbusProtocol.checkDeviceID(m_byDeviceID);
        if(nError != 0)
            return nError;
        
        nError = ModbusProtocol.checkFunctionCode(m_byFunction);
        if(nError != 0)
            return nError;

        
        // This is reached only after both checks returned 0, so this path returns 0.
        if(m_byteSource.length <= 0){
            System.out.println("\u5f02\u5e38:\u6ca1\u6709\u53cd\u9988\u6570\u636e");	
			return nError;
			
        }
        
        // Bit and write responses are copied unchanged, while register reads go through byte
        // reordering and decoding.
        switch(m_byFunction) {
            case 1:
            case 2:
            case 5:
            case 6:
            case 7:
            case 15:            
            case 16:
                for(int i = 0; i < getByteNum(); i++)
                        m_byteDest[i]= m_byteSource[i];
                break;
            case 3:
            case 4:
                // Uses the server type, convert mode and Java type set earlier through the
                // setters.
                nError = convertAllBytes(m_byteSource, m_byteDest, getByteNum(), m_nData, m_fData,
                			m_nServerDataType,m_nConvertMode,m_nJavaDataType);
                break;
            default:
            		break;
        }        
        
        return nError;        
    }

    private int convert4Bytes(int changedata, int nConvMode) {
		
		int byte0, byte1, byte2, byte3;
		int newdata = 0;
		
		switch (nConvMode) {
		case ModbusProtocol.CONVMOD_0123_0123:
			newdata = changedata; 
			break;
		case ModbusProtocol.CONVMOD_0123_1032:
			byte0 = (~0x00FFFFFF & changedata) >> (1*8);
			byte1 = (0x00FF0000 & changedata)  << (1*8);
			byte2 = (0x0000FF00 & changedata) >> (1*8);
			byte3 = (0x000000FF & changedata)  << (1*8);
			
			
			newdata = byte0 + byte1 + byte2 + byte3;
			break;
		case ModbusProtocol.CONVMOD_0123_3210:
			byte0 = (~0x00FFFFFF & changedata) >> (3*8);
			byte1 = (0x00FF0000 & changedata) >> (1*8);
			byte2 = (0x0000FF00 & changedata) << (1*8);
			byte3 = (0x000000FF & changedata) << (3*8);
			
			
			newdata = byte0 + byte1 + byte2 + byte3;
			break;
		case ModbusProtocol.CONVMOD_0123_2301:
			 	byte0 = (0x0000FFFF & changedata) << (2*8);
			 	byte1 = (~0x0000FFFF & changedata) >> (2*8);
			 	newdata = byte0 + byte1;
			 	break;
		 
		}
		System.out.println("COVERT TESTING - BEFORE: " + Integer.toHexString(changedata) + "  AFTER: " + Integer.toHexString(newdata));
		
		return newdata;
    }
    
	private short convert2Bytes(short changedata, int nConvMode) {

		if(nConvMode == ModbusProtocol.CONVMOD_01_10)
			return Short.reverseBytes(changedata);
		else
			return changedata; 


	}
	
	private short convert2Bytes(short changedata) {
		return Short.reverseBytes(changedata);
	}
    
	// Reorders the raw register bytes by convert mode, then decodes them into ndata/fdata.
	private int convertAllBytes(byte source[], byte dest[], int nByteNum, int [] ndata, float [] fdata,
							int nDataType, int nConvMode, int nClientDataType) {
		// nIndex counts decoded values and later bounds the client-type conversion loops; for BOOL
		// and UCHAR8 it stays 0, so those loops do nothing.
		int nIndex = 0;
		int i = 0;
		int nErrorCode = 0;
		
		switch (nDataType) { 
		// Byte types are copied without reordering or decoding, and m_wDataLen is left unchanged.
		case ModbusProtocol.DATATYPE_BOOL:
		case ModbusProtocol.DATATYPE_UCHAR8:
            for (i = 0; i < nByteNum; i++) {
                dest[i] = source[i];
            }
            break;
		 
		case ModbusProtocol.DATATYPE_SHORT16:
		case ModbusProtocol.DATATYPE_USHORT16:
			
			// The length must hold whole registers: 5 bytes of SHORT16 are rejected before any
			// byte is written to dest.
			if((nByteNum % 2 ) != 0) {	
				if(m_bDebug)
					System.out.println("\u5b57\u7b26\u957f\u5ea6\u4e0d\u662f2\u7684\u500d\u6570\uff0c\u4e0d\u80fd\u8fdb\u884c\u5b57\u8282\u5e8f\u8f6c\u6362");
				nErrorCode = ModbusProtocol.ERROR_CONV_BYTELEN;
				
				return nErrorCode;
			}
			switch (nConvMode) {
				case ModbusProtocol.CONVMOD_01_01:
				{
					for (i = 0; i < nByteNum; i+=2) {
						dest[i] = source[i];
						dest[i+1] = source[i+1];
					}	
					
				}
				break;
				case ModbusProtocol.CONVMOD_01_10:
				{
					// Swaps each byte pair, so 12 34 becomes 34 12.
					for (i = 0; i < nByteNum; i+=2) {
						dest[i] = source[i+1];
						dest[i+1] = source[i];
					}
				}   
    		 break;
    		 default: 
    		 {
				if (m_bDebug)
					System.out.println("convert mode doesn't match server data type SHORT16|USHORT16.");
    			
    			nErrorCode = ModbusProtocol.ERROR_CONV_SERVER16;
    			return nErrorCode;
    		 }
			}
			
			nIndex = 0;
			for (i = 0; i < nByteNum; i +=2) {
				
				// SHORT16 sign-extends and USHORT16 masks: bytes FF 38 give -200 and 65336.
				ndata[nIndex] = (nDataType == ModbusProtocol.DATATYPE_SHORT16) ? byteToShort(dest, i) : (0xFFFF & byteToShort(dest, i));
				nIndex++;
			}
			setDataLength(nIndex);
			
			break;
		
		case ModbusProtocol.DATATYPE_INT32:
		case ModbusProtocol.DATATYPE_UINT32:
		case ModbusProtocol.DATATYPE_REAL32:
			
			if((nByteNum % 4 ) != 0) {	
				if(m_bDebug)
					System.out.println("\u5b57\u7b26\u957f\u5ea6\u4e0d\u662f4\u7684\u500d\u6570\uff0c\u4e0d\u80fd\u8fdb\u884c\u5b57\u8282\u5e8f\u8f6c\u6362");
				nErrorCode = ModbusProtocol.ERROR_CONV_BYTELEN;
				
				return nErrorCode;
			}

			switch (nConvMode) {
				case ModbusProtocol.CONVMOD_0123_0123:
				{
					for (i = 0; i < nByteNum; i+=4) {
						dest[i + 0] = source[i + 0];
						dest[i + 1] = source[i + 1];
						dest[i + 2] = source[i + 2];
						dest[i + 3] = source[i + 3];			
					}					
				}
				break;
				case ModbusProtocol.CONVMOD_0123_1032:
				{
					// 1032 swaps the bytes inside each 16-bit half, so A B C D becomes B A D C.
					for (i = 0; i < nByteNum; i+=4) {
						dest[i + 0] = source[i + 1];
						dest[i + 1] = source[i + 0];
						dest[i + 2] = source[i + 3];
						dest[i + 3] = source[i + 2];
					}
					
				}
				break;
				case ModbusProtocol.CONVMOD_0123_3210:
				{
					// 3210 reverses all four bytes, so A B C D becomes D C B A.
					for (i = 0; i < nByteNum; i+=4) {
						dest[i + 0] = source[i + 3];
						dest[i + 1] = source[i + 2];
						dest[i + 2] = source[i + 1];
						dest[i + 3] = source[i + 0];
					}
				}
				break;
				case ModbusProtocol.CONVMOD_0123_2301:
					// 2301 swaps the two 16-bit words, so A B C D becomes C D A B.
					for (i = 0; i < nByteNum; i+=4) {
						dest[i + 0] = source[i + 2];
						dest[i + 1] = source[i + 3];
						dest[i + 2] = source[i + 0];
						dest[i + 3] = source[i + 1];
					} 
				break;
				default: 
						if (m_bDebug)
							System.out.println("convert mode doesn't match server data type INT32|UINT32|REAL32");
						nErrorCode = ModbusProtocol.ERROR_CONV_SERVER32;
						return nErrorCode;
			}
				

			// REAL32 reinterprets the four reordered bytes as IEEE-754 bits, so 41 20 00 00
			// becomes 10.0f; INT32 and UINT32 both go through byteToInt into a signed int.
			if (nDataType == ModbusProtocol.DATATYPE_REAL32) {
				
				nIndex = 0;
				for (i = 0; i < nByteNum; i +=4) {
					fdata[nIndex] = byteToFloat(dest, i); 
					nIndex++;
				}
				
				
			} else {
				
				nIndex = 0;
				for (i = 0; i < nByteNum; i +=4) {
					ndata[nIndex] = byteToInt(dest, i); 
					nIndex++;
				}
			}
			setDataLength(nIndex);
			break;
		} 
		
		
		
			// With Java INT32 and REAL32 source data, the cast truncates toward zero, so 10.7
			// becomes 10. With Java FLOAT32 and an integer source, the ints are widened into
			// fdata. Any other Java type sets an error only when the function code is 3, 4, 16 or
			// 6.
			switch (nClientDataType) {
				   case ModbusProtocol.DATATYPE_JAVA_INT32:
					   
					   	if(nDataType == ModbusProtocol.DATATYPE_REAL32)
					   		for(i = 0; i < nIndex; i++)
					   			ndata[i] = (int)fdata[i];
	
						break;
							
						case ModbusProtocol.DATATYPE_JAVA_FLOAT32:
							if(nDataType == ModbusProtocol.DATATYPE_INT32 || nDataType == ModbusProtocol.DATATYPE_UINT32
								|| nDataType == ModbusProtocol.DATATYPE_SHORT16 || nDataType == ModbusProtocol.DATATYPE_USHORT16)
								for(i = 0; i < nIndex; i++)
									fdata[i] = ndata[i];
							break;	
						default:
							if ((m_byFunction == 3) || 
									(m_byFunction ==  4)
									|| (m_byFunction == 16) 
									|| (m_byFunction == 6)
									)	
							{
								nErrorCode = ModbusProtocol.ERROR_JAVADATATYPE;
							}  			
					
							break;

			}
		
						
		return nErrorCode;
	}


    
    // Big-endian: bytes[index] is the most significant byte.
    private float byteToFloat(byte[] bytes, int index) {
        // Each mask clears the sign bits that the shifted byte spread upward: a byte 0x80 at
        // index+2 shifts to 0xFFFF8000, and the mask leaves 0x8000.
        int value =  bytes[index + 3];
        		value &= 0xFF;
        value |= (bytes[index + 2] << 8);
        		value &= 0xFFFF;
        value |= (bytes[index + 1] << 16);
        		value &= 0xFFFFFF;
        value |= (bytes[index + 0] << 24);
        return Float.intBitsToFloat(value);
    }

    /**
     * Uses the same big-endian assembly as byteToFloat but returns the raw int bits: 00 00 01 00
     * gives 256.
     */
    private int byteToInt(byte[] bytes, int index) {
        int value =  bytes[index + 3];
        		value &= 0xFF;
        value |= (bytes[index + 2] << 8);
        		value &= 0xFFFF;
        value |= (bytes[index + 1] << 16);
        		value &= 0xFFFFFF;
        value |= (bytes[index + 0] << 24);
        return value;
    }
    
    private short byteToShort(byte[] bytes, int index) {
        short value =  bytes[index +1];
        		// Masking the low byte keeps its sign extension from reaching the high bits; the
        		// high byte's extra bits drop off when the value narrows to short.
        		value &= 0xFF;
        value |=  (bytes[index + 0] << 8);
        		
        		value &= 0xFFFF;   
        return value;
    }
    
    
	public int setDataLength(int number) {
		// Keeps the low 16 bits of the count; getDataLength returns them as a signed short.
		m_wDataLen = (short)( 0xFFFF & number);
		
		return 	m_wDataLen;  
	}
	public int getDataLength() {
		return 	m_wDataLen;  
	}
	/**
	 * Checks that the type and mode pair match, then applies the three settings in order and stops
	 * at the first failure, so settings applied before that failure stay in place.
	 */
	public int setConvertMode(int nServerDataType, int nConvMode,
            int nJavaDataType)
	{
		int nErrorCode = 0;
		
		nErrorCode = ModbusProtocol.matchConvertMode(nServerDataType, nConvMode);
		if(nErrorCode != 0) {		
			System.out.println(ModbusProtocol.getErrorMessage(nErrorCode));
			return nErrorCode;
		}
		
		if((nErrorCode = setServerDataType(nServerDataType)) != 0 )		
			return nErrorCode;
		
		if((nErrorCode = setConvertMode(nConvMode)) != 0 )		
			return nErrorCode;
		
		if((nErrorCode = setJavaDataType(nJavaDataType)) != 0 )		
			return nErrorCode;
		
		return  nErrorCode;
	}
 
	@Override
	public int setServerDataType(int nServerDataType) {
		m_nError = ModbusProtocol.checkServerDataType(nServerDataType);
		if (m_nError == 0)
			m_nServerDataType = nServerDataType;
		return m_nError;
	}
    
	public int setJavaDataType(int nJavaDataType) {
		m_nError = ModbusProtocol.checkJavaDataType(nJavaDataType);
		if (m_nError == 0)
			m_nJavaDataType = nJavaDataType;
		return m_nError;
	}		
	/**
	 * The mode is stored only when valid, and m_nError keeps the result of the last check.
	 */
	public int setConvertMode(int nConvertMode) {		
		m_nError = ModbusProtocol.checkConvertMode(nConvertMode);
		if (m_nError != 0)
			return m_nError;
		m_nConvertMode = nConvertMode;
		return m_nError;
	}
	
    public int getByteNum() {
    	// Masking makes the count unsigned, in the range 0 to 255.
    	return (0xFF & m_byByteLen);
    }
    
    /**
     * Returns the field itself, so callers see the values from any later readFrom.
     */
    public int[] getByteData() {
    	return m_nData;
    }
        
    public float[] getFloatData()  {
    	return m_fData;
    }
    
    /**
     * Header fields print as signed decimals, followed by m_nData entries up to the byte count,
     * and the line ends with CRLF.
     */
    public String getMessage() {
        String strMsg = "";

            strMsg = m_wTransactionID + " " +
            m_wProtocolID + " " +
            m_wFrameLength + " " +
            m_byDeviceID + " " +
            m_byFunction + " " +
            m_byByteLen;
            
            if(m_nData != null) {
                for(int i = 0; i < m_byByteLen; i++) {
                   strMsg += (" " + m_nData[i]);
                }    

            }

            
        strMsg += "\r\n";
        return strMsg;
    }    
    
    public String getHexMessage() {
        return m_strHexMsg;
    }
    
    /**
     * nPos is an absolute coil or input address in [address, address+count) of the request. With
     * address 100 and count 10, position 109 gives offset 9, which is byte 1, bit 1; bits are read
     * starting from the lowest bit of each byte.
     */
    public int getBitByIndex(int nPos) 
    {
    	int nAddress = 0, nNumber = 0;
		switch(m_byFunction)
		{
			case 1:
			case 2:
			case 7:
				nAddress	= m_request.getAddress();
				nNumber 	= m_request.getDataNumber();	
				break;
			
			default: 
				if(m_bDebug)
				{
					System.out.println("getBit\u4ec5\u7528\u4e8e\u529f\u80fd\u780101\u300102\u300107, \u5f53\u524d\u529f\u80fd\u7801" 
							+ m_byFunction + "\u4e0d\u53ef\u7528.");		
					return -1;
				}
		}
    	
		if(m_request != null && (nPos < nAddress || nPos >= nAddress + nNumber)) {
			if(m_bDebug)
				System.out.println("\u6307\u5b9a\u7684Coil/Status\u4f4d\u7f6e\u4fe1\u606f" 
						+ nPos + "\u8d8a\u754c[" + nAddress + "," + (nAddress + nNumber) + "]");
			return -1;
		}
		
		int nBytePos = (nPos - nAddress)/8;
		int nBitPos  = (nPos - nAddress)%8;
		
				
        
		// Shift binds tighter than &, so this isolates the bit after shifting it to position 0.
		return m_byteDest[nBytePos] >> nBitPos & 1;
    }
    
    public byte getByteByIndex(int nPos) {
		if(getByteNum() < 0) 
		{
			if(m_bDebug)
				System.out.println("\u672a\u63a5\u6536\u5230\u6709\u6548\u6570\u636e.");
			return -1;			
		}
		
    	// The range check against the byte count runs only when a request has been set.
    	if(m_request != null && (nPos < 0 || nPos >= getByteNum())) 
		{
			if(m_bDebug) 
				System.out.println("\u6307\u5b9a\u7684Byte\u4f4d\u7f6e\u4fe1\u606f" + nPos 
						+ "\u8d8a\u754c[0," + (getByteNum() - 1) + "]");
			return -1;
		}
    	    	
		return m_byteDest[nPos];
    }
    
    public int getIntByIndex(int nPos) {
    	
	
    	// The value 1<<28, which is 268435456, marks a wrong function code or an index outside [0,
    	// m_wDataLen).
    	final int INVALID = (1 << 28);
    	switch(m_byFunction) 
		{
			case 3:
			case 4:
				if(m_wDataLen < 0) 
				{
					if(m_bDebug)
						System.out.println("\u672a\u63a5\u6536\u5230\u6709\u6548\u6570\u636e.");
					return INVALID; 	
				}
				
				if(nPos < 0 || nPos >= m_wDataLen) {
					if(m_bDebug)
						System.out.println("\u53c2\u6570\u8bbe\u7f6e\u6709\u6548\u6307\u5b9a\u7684Integer\u4f4d\u7f6e\u4fe1\u606f" + nPos 
							+ "\u8d8a\u754c[0," + (m_byByteLen - 1) + "]");
					return INVALID; 
				}
				
				return m_nData[nPos];
				
			default: 
				if(m_bDebug)
					System.out.println("getInt\u4ec5\u7528\u4e8e\u529f\u80fd\u780103\u300104, \u5f53\u524d\u529f\u80fd\u7801"
							+ m_byFunction + "\u4e0d\u53ef\u7528.");
				return INVALID;
		}
    }

    public float getFloatByIndex(int nPos) {
    	// The same sentinel as getIntByIndex, returned as 2.68435456E8.
    	final int INVALID = (1 << 28);
    	switch(m_byFunction) 
		{
			case 3:			
			case 4:
    				if(m_wDataLen < 0) 
    				{					
    					if(m_bDebug) 
							System.out.println("\u672a\u63a5\u6536\u5230\u6709\u6548\u6570\u636e.");
    					return INVALID;
    				}
	                
	                if(nPos < 0 || nPos >= m_wDataLen)
    				{
    					if(m_bDebug)
    						System.out.println("\u6307\u5b9a\u7684Integer\u4f4d\u7f6e\u4fe1\u606f" + nPos + "\u8d8a\u754c[0," + (m_byByteLen - 1) + "]");
    					return INVALID;
    				}
	    			
	    			return m_fData[nPos];
					
				
			default:
				if(m_bDebug) {
					System.out.println("getFloat\u4ec5\u7528\u4e8e\u529f\u80fd\u780103\u300104, \u5f53\u524d\u529f\u80fd\u7801" + m_byFunction + "\u4e0d\u53ef\u7528.");
				}
				return INVALID;
		}
    }
}
