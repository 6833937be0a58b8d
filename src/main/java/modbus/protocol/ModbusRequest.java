/*
 * Builds Modbus TCP request frames. Each send method checks the unit id and address through
 * ModbusProtocol, then stores the unit id, function code, address, count or value and frame length
 * in the ModbusMessage fields, and returns an error code that is also kept in m_nError. Reads for
 * functions 0x01 to 0x04 pass through trimCoils or trimRegister, which convert a device-side
 * address and count by m_nServerDataType, so that type must be set, as the full constructor does,
 * before those calls. writeTo then writes the stored fields as header plus PDU, and getHexMessage
 * renders the same bytes as text.
 */
package modbus.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import modbus.io.Transportable;

public class ModbusRequest extends ModbusMessage
                           implements Transportable {
	/**
	 * Held in a byte, so it is read as unsigned (0xFF & m_byMulDataNum) for counts above 127.
	 */
	protected byte m_byMulDataNum=0; // 多字节数据区除载荷数据区外的字节数,不用于05,06功能
	/**
	 * Allocated at MAX_BYTE_SIZE by the 0x0F and 0x10 builders the first time it is null, then
	 * reused by later calls; only its first m_byMulDataNum bytes are written or shown.
	 */
	protected byte m_byMulData[]; // 多字节数据缓冲区,不用于05,06功能
	/**
	 * Starts at CHKASK_ALL and is handed back unchanged by checkAnswer().
	 */
	protected int  m_nCheckFlags=ModbusProtocol.CHKASK_ALL; // 收到服务器应答后的附加检查标志

// 功能实现函数
	public ModbusRequest() {
		super();
		// 6 counts the unit id, function, address (2) and count (2) bytes that follow the length
		// field.
		m_wFrameLength=6;
	}

	/**
	 * Each argument is masked to its field width, so slave 0x1F7 is stored as 0xF7. This is the
	 * only constructor that sets m_nServerDataType, which trimCoils and trimRegister switch on.
	 */
	public ModbusRequest(int slave,int fun,int nStart,int nCount,
	                     int nServerDataType,short wCheckFlags) {
		m_byDeviceID=(byte)(slave&0x00FF);
		m_byFunction=(byte)(fun&0x00FF);
		m_wAddress=(short)(nStart&0xFFFF);
		m_wNumber=(short)(nCount&0xFFFF);
		m_nServerDataType=(short)nServerDataType;
		m_nCheckFlags=0xFFFF & wCheckFlags;
		m_wFrameLength=6;
	}

	public int getServerDataType() {
		return m_nServerDataType;
	}

	/**
	 * Returns 6 whatever the function code, so it does not follow m_wFrameLength when that is 2
	 * (0x07) or 7 plus the data bytes (0x0F, 0x10).
	 */
	public int getOutputLength() { // 只返回除去下列字段的长度，其他请自行添加
		                           // m_wTransactionID和m_wProtocolID和m_wFrameLength
		return 6;
	}

	public int writeTo(DataOutputStream dout) throws IOException {
		// DataOutputStream writes each short big-endian, giving the six-byte header ahead of the
		// unit id.
		dout.writeShort(m_wTransactionID);
		dout.writeShort(m_wProtocolID);
		dout.writeShort(m_wFrameLength);
		dout.writeByte(m_byDeviceID);
		dout.writeByte(m_byFunction);
		// Function 0x07 has no address or count field, so its frame is just unit id and function.
		if(m_byFunction!=0x07) {
			dout.writeShort(m_wAddress);
			dout.writeShort(m_wNumber);
		}

		// The byte count and data go out only when a builder has filled m_byMulData. A 0x0F or
		// 0x10 request set only through the constructor leaves it null, and its frame ends after
		// the count field.
		if( (m_byFunction==0x0F || m_byFunction==0x10) && m_byMulData!=null ){ // 写多线圈, 写多寄存器
			// For 0x0F and 0x10 a byte count goes before the coil or register data.
			dout.writeByte(m_byMulDataNum);
			for(int i=0;i<(0xFF & m_byMulDataNum);i++)
				dout.writeByte(m_byMulData[i]);
		}
		// The flush comes before the pause, so the whole frame has left the stream before the
		// thread waits.
		dout.flush();
		
		try {
		    // Waits 100 ms after every frame, so each send blocks the caller. On interruption the
		    // thread's interrupt flag is restored.
		    Thread.sleep(100);
		} catch (InterruptedException e) {
		    System.out.println(e.toString());
		    e.printStackTrace();
		    Thread.currentThread().interrupt();
		}				   

		// Always returns 0; a write failure surfaces only as the IOException.
		return 0;
	}

	/**
	 * Reads nothing and returns 0; no response parsing happens here.
	 */
	public int readFrom(DataInputStream din) throws IOException {
		return 0;
	}

	public int sendReadCoil(int nDeviceId,int nCoilAddr,int nCoilNum) {
// 功能函数0x01，会自动针对真实设备按合适长度输入请求
// 真实设备输入地址和个数以及返回值的最小实体分别对应
// m_nServerDataType的输入参数
// 此方法和sendReadInputStates逻辑非常相似

		if((m_nError=ModbusProtocol.checkDeviceID(nDeviceId))!=0 )
			return m_nError;
		// trimCoils writes m_wAddress and m_wNumber only when its checks pass, so a failed call
		// leaves the earlier frame fields as they were.
		m_nError=trimCoils(nCoilAddr,nCoilNum);
		if( m_nError!=0 )
			return m_nError;
		// Unit id and function are set only after every check has passed.
		m_byDeviceID=(byte)(nDeviceId&0x00FF);
		m_byFunction=(byte)0x01;
		m_wFrameLength=6;
		return m_nError;
	}

	public int sendReadInputStates(int nDeviceId,int nDigitalAddr,int nDigitalNum) {
// 功能函数0x02，会自动针对真实设备按合适长度输入请求
// 真实设备输入地址和个数以及返回值的最小实体分别对应
// m_nServerDataType的输入参数
// 此方法和sendReadCoil类似
		if((m_nError=ModbusProtocol.checkDeviceID(nDeviceId))!=0 )
			return m_nError;
		m_nError=trimCoils(nDigitalAddr,nDigitalNum);
		if( m_nError!=0 )
			return m_nError;
		m_byDeviceID=(byte)(nDeviceId&0x00FF);
		m_byFunction=(byte)0x02;
		m_wFrameLength=6;
		return m_nError;
	}

	public int sendReadHoldingRegister(int nDeviceId,int nRegAddr,int nRegNum) {
// 功能函数0x03，会自动针对真实设备按合适长度输入请求
// 真实设备输入地址和个数以及返回值的最小实体分别对应
// m_nServerDataType的输入参数
// 此方法和sendReadInputRegister类似

		if((m_nError=ModbusProtocol.checkDeviceID(nDeviceId))!=0 )
			return m_nError;
 		m_nError=trimRegister(nRegAddr,nRegNum);
		if(m_nError!=0)
			return m_nError;
		m_byDeviceID=(byte)(nDeviceId&0x00FF);
		m_byFunction=(byte)0x03;
		m_wFrameLength=6;
		return m_nError;
	}

	public int sendReadInputRegister(int nDeviceId,int nRegAddr,int nRegNum) {
// 功能函数0x04，会自动针对真实设备按合适长度输入请求
// 真实设备输入地址和个数以及返回值的最小实体分别对应
// m_nServerDataType的输入参数
// 此方法和sendReadHoldingRegister类似

		if((m_nError=ModbusProtocol.checkDeviceID(nDeviceId))!=0 )
			return m_nError;
		m_nError=trimRegister(nRegAddr,nRegNum);
		if(m_nError!=0)
			return m_nError;
		m_byDeviceID=(byte)(nDeviceId&0x00FF);
		m_byFunction=(byte)0x04;
		m_wFrameLength=6;
		return m_nError;
	}

	public int sendWriteCoil(int nDeviceId,int nCoilAddr,boolean bOn) {
// 功能函数0x05

		int nStatus=0x0000;
		// The on or off state goes in the count field: 0xFF00 for on, 0x0000 for off.
		if(bOn)
			nStatus=0xFF00;
		m_nError=0;
		if((m_nError=ModbusProtocol.checkDeviceID(nDeviceId))!=0 )
			return m_nError;
		if((m_nError=ModbusProtocol.checkProtocolAddress(nCoilAddr))!=0)
			return m_nError;
		m_byDeviceID=(byte)(nDeviceId&0x00FF);
		m_byFunction=(byte)0x05;
		m_wAddress=(short)(nCoilAddr&0xFFFF);
		m_wNumber=(short)(nStatus&0xFFFF);
		m_wFrameLength=6;
		return m_nError;
	}

	public int sendWriteSingleRegister(int nDeviceId,int nRegAddr,int nRegValue) {
// 功能函数0x06

		m_nError=0;
		if( (m_nError=ModbusProtocol.checkDeviceID(nDeviceId))!=0 )
			return m_nError;
		if( (m_nError=ModbusProtocol.checkProtocolAddress(nRegAddr))!=0 )
			return m_nError;
		// The value must fit an unsigned 16-bit word, so -1 or 70000 returns ERROR_REGVALUE.
		if( nRegValue<0x0000 || nRegValue>0x00FFFF) {
			m_nError = ModbusProtocol.ERROR_REGVALUE;
			return m_nError;
		}
		m_byDeviceID=(byte)(nDeviceId&0x00FF);
		m_byFunction=(byte)0x06;
		m_wAddress=(short)(nRegAddr&0xFFFF);
		m_wNumber=(short)(nRegValue&0xFFFF);
		m_wFrameLength=6;
		return m_nError;
	}

	public int sendReadErrorStates(int nDeviceId) {
// 功能函数0x07
		m_nError=0;
		if( (m_nError=ModbusProtocol.checkDeviceID(nDeviceId))!=0 )
			return m_nError;
		m_byDeviceID=(byte)(nDeviceId&0x00FF);
		m_byFunction=(byte)0x07;
		m_wAddress=0x0000;
		m_wNumber=0x0000;
		// Length 2 matches writeTo, which sends only the unit id and function for 0x07.
		m_wFrameLength=2;
		return m_nError;
	}

	public int sendWriteMultipleCoils(int nDeviceId,int nCoilAddr,int nCoilNum,int nCoilValue) {
// 功能函数0x0F
// nCoilValue : 线圈个数必须小于16个，而且在nCoilValue的低nCoilNum位中记录

		m_nError=0;
		if( (m_nError=ModbusProtocol.checkDeviceID(nDeviceId))!=0 )
			return m_nError;
		if( (m_nError=ModbusProtocol.checkProtocolAddress(nCoilAddr))!=0 )
			return m_nError;

		// Since nCoilValue must fit 16 bits, at most 16 coil states can be given; a value outside
		// 0..0xFFFF returns -1011.
		if(nCoilValue<0x0000 || nCoilValue>0x00FFFF) { // 待对应协议主站层深入细化
			m_nError = -1011;
			return m_nError;
		}

		m_byDeviceID=(byte)(nDeviceId&0x00FF);
		m_byFunction=(byte)0x0F;
		m_wAddress=(short)(nCoilAddr&0xFFFF);
		m_wNumber=(short)(nCoilNum&0xFFFF);
		if(m_byMulData==null)
			m_byMulData=new byte[ModbusProtocol.MAX_BYTE_SIZE]; // 实用足够大小
		// ceil(nCoilNum/8) coil-state bytes, low byte first: the coil at nCoilAddr is bit 0 of the
		// first byte.
		m_byMulDataNum=(byte)((nCoilNum+7)/8); // 此为实际字节数
		// Example: nCoilNum 10 and nCoilValue 0x0305 give (10+7)/8 = 2 bytes, 0x05 then 0x03, and
		// a frame length of 9.
		for(int i=0,nValue=nCoilValue;i<(0xFF & m_byMulDataNum);i++,nValue>>=8)
			m_byMulData[i]=(byte)(nValue & 0x00FF); // 低字节在前
		// 7 = unit id + function + address(2) + count(2) + byte count, plus the coil-state bytes.
		m_wFrameLength=(short)(7+(0xFF & m_byMulDataNum));
		return m_nError;
	}

	public int sendWriteMultipleRegister(int nDeviceId,int nRegAddr,int nRegNum,short []nRegValues) {
// 功能函数0x10
		m_nError=0;
		if( (m_nError=ModbusProtocol.checkDeviceID(nDeviceId))!=0 )
			return m_nError;
		if( (m_nError=ModbusProtocol.checkProtocolAddress(nRegAddr))!=0 )
			return m_nError;
		// Each element is a short sent as an unsigned 16-bit word, so every value, 0x8000..0xFFFF
		// included, is in range and needs no check.

		m_byDeviceID=(byte)(nDeviceId&0x00FF);
		m_byFunction=(byte)0x10;
		m_wAddress=(short)(nRegAddr&0xFFFF);
		m_wNumber=(short)(nRegNum&0xFFFF);
		if(m_byMulData==null)
			m_byMulData=new byte[ModbusProtocol.MAX_BYTE_SIZE]; // 实用足够大小
		// Each value is split high byte first, so 0x1234 becomes 0x12, 0x34. The data length
		// follows nRegValues.length, not nRegNum: 3 values give 6 bytes and frame length 13.
		for(int i=0;i<nRegValues.length;i++) {
			m_byMulData[2*i]=(byte)((nRegValues[i] & 0xFF00)>>8); // 高字节在前
			m_byMulData[2*i+1]=(byte)(nRegValues[i] & 0x00FF);
		}
		m_byMulDataNum=(byte)(2*nRegValues.length); // 此为实际字节数
		m_wFrameLength=(short)(7+(0xFF & m_byMulDataNum));
		return m_nError;
	}

	protected int trimCoils(int nStartAddr,int nServerDataCount) {
// 内部函数
// 将从服务器侧的真实设备的地址和个数变换成发送给服务器的modbus真实地址和个数

		short wCoilAddr=0; // 本函数最后要用到返回值
		short wCoilNum=0;

		short wStartAddr=(short)nStartAddr;
		short wCoilCount=(short)nServerDataCount;

		// Widens the range to whole device words. CHAR8 start 13, count 5 gives address 8 and
		// count (5+5+7)>>3<<3 = 16. SHORT16 start 20, count 3 gives 16 and 16. INT32 start 40,
		// count 10 gives 32 and 32. BOOL keeps both as given.
		switch(m_nServerDataType) {
			case ModbusProtocol.DATATYPE_BOOL:
				wCoilAddr = wStartAddr;
				short wAddrBias = (short)(wStartAddr - wCoilAddr); // 地址偏移量
				wCoilNum = (short)(wCoilCount + wAddrBias);
				break;

			case ModbusProtocol.DATATYPE_CHAR8:
			case ModbusProtocol.DATATYPE_UCHAR8:
// 对于每字节多位的设备，将地址按8位对齐，个数也向上按8位对齐
// +7模拟上取整
				wCoilAddr = (short)((wStartAddr>>3)<<3);
				wAddrBias=(short)(wStartAddr-wCoilAddr);
				wCoilNum=(short)((wCoilCount+wAddrBias+0x0007)>>3<<3);
				break;

			case ModbusProtocol.DATATYPE_SHORT16:
			case ModbusProtocol.DATATYPE_USHORT16: // 同理于布尔量
				wCoilAddr = (short)((wStartAddr>>4)<<4); // 地址和个数按16位对齐
				wAddrBias = (short)(wStartAddr-wCoilAddr);
				wCoilNum = (short)((wCoilCount+wAddrBias+0x000F)>>4<<4);
				break;

			case ModbusProtocol.DATATYPE_INT32:
			case ModbusProtocol.DATATYPE_UINT32:
			case ModbusProtocol.DATATYPE_REAL32:
				wCoilAddr = (short)((wStartAddr>>5)<<5); // 地址和个数按32位对齐
				wAddrBias = (short)(wStartAddr-wCoilAddr);
				wCoilNum = (short)((wCoilCount+wAddrBias+0x001F)>>5<<5);
				break;

			default:
				m_nError=ModbusProtocol.ERROR_SERVERDATATYPE;
				break;
		}

		// Both checks run on the widened values, and the fields are updated only when both pass.
		if( (m_nError = ModbusProtocol.checkProtocolAddress(wCoilAddr))!=0 )
			return m_nError;
		if( (m_nError = ModbusProtocol.checkCoilNum(wCoilNum))!=0 )
			return m_nError;

		m_wAddress = wCoilAddr;
		m_wNumber = wCoilNum;
		return m_nError;
	}

	protected int trimRegister(int nStartAddr,int nNumber) { // 有待优化
// 内部函数
// 将从服务器侧的真实设备的地址和个数变换成发送给服务器的modbus真实地址和个数

		m_nError = ModbusProtocol.checkProtocolAddress(nStartAddr);
		if(m_nError!=0)
			return m_nError;
		short wRegAddr=(short)nStartAddr;
		short wRegNum=0;
		// 16-bit types take one register per item and 32-bit types take two, so 10 REAL32 values
		// request 20 registers. Unlike trimCoils, the address is not realigned.
		switch(m_nServerDataType) {
			case ModbusProtocol.DATATYPE_SHORT16:
			case ModbusProtocol.DATATYPE_USHORT16:

				wRegNum = (short)(nNumber);
				break;

			case ModbusProtocol.DATATYPE_INT32:
			case ModbusProtocol.DATATYPE_UINT32:
			case ModbusProtocol.DATATYPE_REAL32:

// 对于多字节数据的设备，每个数据占两个Modbus寄存器(16位)
				wRegNum = (short)(nNumber<<1);
				break;

			default:
				return ModbusProtocol.ERROR_SERVERDATATYPE;
		}

		// MAX_REGNUM (125) is the upper limit used here, so the later test against 128 can never be
		// true.
		if( wRegNum < ModbusProtocol.MIN_REGNUM || wRegNum > ModbusProtocol.MAX_REGNUM )
			return ModbusProtocol.ERROR_REGNUM;
		if(wRegNum>128) {
			if( m_bDebug )
				System.out.println("wRegNum设置越界，超出调用者提供的接收缓冲区容量");
			return ModbusProtocol.ERROR_REGNUM;
		}

		// Stored only after the count range check passes.
		m_wAddress = wRegAddr;
		m_wNumber = wRegNum;
		return m_nError;
	}

	/**
	 * Checks the address first and stores its low 16 bits only when it is valid, so on failure
	 * m_wAddress is unchanged. Returns the same code it leaves in m_nError.
	 */
	protected int setStartAddress(int nStartAddrPos) {
		m_nError = ModbusProtocol.checkProtocolAddress(nStartAddrPos);
		if( m_nError==0 )
			m_wAddress = (short)(nStartAddrPos & 0xFFFF);
		return m_nError;
	}

  public void setCheckAnswer(int flags) {
        // Kept to 16 bits, so flags of 0x8000 and above are read back by checkAnswer unchanged.
        m_nCheckFlags=0xFFFF & flags;
  }

  /**
   * Returns whatever setCheckAnswer or the constructor last stored.
   */
  public int checkAnswer() {
// 默认返回标志,无需检查
        return m_nCheckFlags;
  }

  /**
   * Does not look at the answer and always returns 0.
   */
  public int checkAnswer(ModbusAnswer answer) {
        return 0;
  }

	/**
	 * Uses the same fields, order and branches as writeTo (0x07 drops address and count, 0x0F and
	 * 0x10 add byte count and data), so the text matches the sent bytes, with a trailing space
	 * after each byte.
	 */
	public String getHexMessage() {
		String strMsg="";
		byte b[]=getByte(m_wTransactionID);
		for(int i=0;i<b.length;i++)
			strMsg=strMsg+byteToHexDecimal(b[i])+" ";
		b=getByte(m_wProtocolID);
		for(int i=0;i<b.length;i++)
			strMsg=strMsg+byteToHexDecimal(b[i])+" ";
		b=getByte(m_wFrameLength);
		for(int i=0;i<b.length;i++)
			strMsg=strMsg+byteToHexDecimal(b[i])+" ";
		strMsg=strMsg+byteToHexDecimal(m_byDeviceID)+" ";
		strMsg=strMsg+byteToHexDecimal(m_byFunction)+" ";
		if(m_byFunction!=0x07) {
			b=getByte(m_wAddress);
			for(int i=0;i<b.length;i++)
				strMsg=strMsg+byteToHexDecimal(b[i])+" ";
			b=getByte(m_wNumber);
			for(int i=0;i<b.length;i++)
				strMsg=strMsg+byteToHexDecimal(b[i])+" ";
		}
		if( (m_byFunction==0x0F || m_byFunction==0x10) && m_byMulData!=null ){ // 写多线圈, 写多寄存器
			strMsg=strMsg+byteToHexDecimal(m_byMulDataNum)+" ";
			for(int i=0;i<(0xFF & m_byMulDataNum);i++)
				strMsg=strMsg+byteToHexDecimal(m_byMulData[i])+" ";
		}
		return strMsg;
	}
}
