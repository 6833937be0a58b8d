/*
 * Holds the constant tables for a Modbus client: function codes, value ranges, byte-order
 * conversion modes, data type ids, error codes and check flags. It also has static helpers that
 * validate request fields against those tables and turn an error code into text. Each check method
 * returns 0 (ERROR_NONE) when its argument is in range and a negative ERROR_ code otherwise, so
 * callers can pass that result straight to getErrorMessage. The only shared state is the static
 * system message, which setSystemErrorMessage must store before getErrorMessage(ERROR_SYSTEM) can
 * report it.
 */
package modbus.protocol;

public class ModbusProtocol
{
    public void ModbusSetting()
    {
		
    };
    
    /**
     * Standard Modbus function code numbers; checkFunctionCode accepts exactly these nine, so
     * codes 8 through 14 fail although they lie inside MIN_FNCODE..MAX_FNCODE.
     */
    public final static int FUN_READ_COILS			=	1	;
    public final static int FUN_READ_INPUT_STATES	=	2	;
    public final static int FUN_READ_HOLDING_REGISTERS=3	;
    public final static int FUN_READ_INPUT_REGISTERS=	4	;
    public final static int FUN_WRITE_COIL			=	5	;
    public final static int FUN_WRITE_SINGLE_REGISTER=	6	;
    public final static int FUN_READ_ERROR_STATES	=	7	;
    public final static int FUN_WRITE_MULTIPLE_COILS =	15	;
    public final static int FUN_WRITE_MULTIPLE_REGISTER	= 16	;
    
    /**
     * Inclusive device id bounds used by checkDeviceID; the ERROR_DEVID message repeats the range
     * [1,32] as a literal, so a change here must be mirrored there.
     */
    public final static int MAX_BYTE_SIZE			=	256	;
    public final static int MIN_DEVID				=	1	;
    public final static int MAX_DEVID				=	32	;
    public final static int MIN_FNCODE				=	1	;
    public final static int MAX_FNCODE				=	16	;
    
    /**
     * Addresses run 0..9999 inclusive and a request may name 1..125 registers; the ERROR_ADDRESS
     * and ERROR_REGNUM messages quote these same bounds as literals, so they must change together.
     */
    public final static int MIN_ADDRESS				=	0	;
    public final static int MAX_ADDRESS				=	9999	;
    public final static int MIN_REGNUM				=	1	;
    public final static int MAX_REGNUM				=	125	;
    
    /**
     * Coil count bound 1..1984, checked by checkCoilNum and also written into the ERROR_COILNUM
     * message text.
     */
    public final static int MIN_COILNUM				=	1	;
    public final static int MAX_COILNUM				=1984	;
    
    /**
     * Byte-order conversion modes are numbered 1..6 so checkConvertMode can test a single range;
     * the first two apply to 16-bit server types and modes 3..6 to 32-bit types, as
     * matchConvertMode enforces, and reordering them would break both range tests.
     */
    public final static int CONVMOD_01_01			=	1		;
    public final static int CONVMOD_01_10			=	2		;	
    public final static int CONVMOD_0123_0123		=	3		;
    public final static int CONVMOD_0123_1032		=	4		;
    public final static int CONVMOD_0123_3210		=	5		;
    public final static int CONVMOD_0123_2301		=	6		;
    
    /**
     * Data type ids form two contiguous blocks, server types 100..109 and Java types 200..201,
     * which checkServerDataType and checkJavaDataType test as ranges; BYTE, WORD, DWORD and REG
     * reuse an existing id rather than adding one, so they need no range change.
     */
    public final static int DATATYPE_NONE			=	0;
    public final static int DATATYPE_SERVER_BEGIN	=	100;
    public final static int DATATYPE_BOOL			=	(DATATYPE_SERVER_BEGIN+0);
    public final static int DATATYPE_CHAR8			=	(DATATYPE_SERVER_BEGIN+1);
    public final static int DATATYPE_UCHAR8			=	(DATATYPE_SERVER_BEGIN+2);
    public final static int DATATYPE_SHORT16		=	(DATATYPE_SERVER_BEGIN+3);
    public final static int DATATYPE_USHORT16		=	(DATATYPE_SERVER_BEGIN+4);
    public final static int DATATYPE_INT32			=	(DATATYPE_SERVER_BEGIN+5);
    public final static int DATATYPE_UINT32			=	(DATATYPE_SERVER_BEGIN+6);
    public final static int DATATYPE_REAL32			=	(DATATYPE_SERVER_BEGIN+7);
    public final static int DATATYPE_LONG64			=	(DATATYPE_SERVER_BEGIN+8);	
    public final static int DATATYPE_REAL64			=	(DATATYPE_SERVER_BEGIN+9);
    public final static int DATATYPE_SERVER_END		=	DATATYPE_REAL64		;
    public final static int DATATYPE_BYTE			=	DATATYPE_UCHAR8		;		
    public final static int DATATYPE_WORD			=	DATATYPE_USHORT16	;
    public final static int DATATYPE_DWORD			=	DATATYPE_UINT32		;		
    public final static int DATATYPE_REG			=	DATATYPE_WORD		;
    public final static int DATATYPE_JAVA_BEGIN		=	200;
    public final static int DATATYPE_JAVA_INT32		=	DATATYPE_JAVA_BEGIN;	
    public final static int DATATYPE_JAVA_FLOAT32	=	(DATATYPE_JAVA_INT32+1);	
    public final static int DATATYPE_JAVA_END		=	DATATYPE_JAVA_FLOAT32;	
    
    /**
     * Zero means success and every error is negative; the Modbus errors count down from -1000
     * (ERROR_TRANID) to -1025 (ERROR_CHKANS_DATAVAL), so ERROR_MODBUS_END is the lowest value in
     * that block and would have to move if a code were appended after it.
     */
    public final static int ERROR_NONE				=	0	;
    public final static int ERROR_UNKNOWN			=	-1	;
    public final static int ERROR_SYSTEM			=	-2	;
    public final static int ERROR_MODBUS_BEGIN		=	-1000	;
    public final static int ERROR_TRANID			=	ERROR_MODBUS_BEGIN	;
    public final static int ERROR_PROTID			=	(ERROR_MODBUS_BEGIN-1)	;
    public final static int ERROR_FRAMELEN			=	(ERROR_MODBUS_BEGIN-2)	;
    public final static int ERROR_SERVERNUM			=	(ERROR_MODBUS_BEGIN-3)	;	
    public final static int ERROR_DEVID				=	(ERROR_MODBUS_BEGIN-4)	;
    public final static int ERROR_FUNCODE			=	(ERROR_MODBUS_BEGIN-5)	;	
    public final static int ERROR_ADDRESS			=	(ERROR_MODBUS_BEGIN-6)	;	
    public final static int ERROR_REGNUM			=	(ERROR_MODBUS_BEGIN-7)	;	
    public final static int ERROR_REGVALUE			=	(ERROR_MODBUS_BEGIN-8)	;
    public final static int ERROR_MULTIREGNUM		=	(ERROR_MODBUS_BEGIN-9)	;
    public final static int ERROR_MULTIREGVALUE		=	(ERROR_MODBUS_BEGIN-10)	;	
    public final static int ERROR_COILNUM			=	(ERROR_MODBUS_BEGIN-11)	;
    public final static int ERROR_COILSVALUE		=	(ERROR_MODBUS_BEGIN-12)	;
    public final static int ERROR_SERVERDATATYPE	=	(ERROR_MODBUS_BEGIN-13)	;
    public final static int ERROR_JAVADATATYPE		=	(ERROR_MODBUS_BEGIN-14)	;
    public final static int ERROR_CONV_MODE			=	(ERROR_MODBUS_BEGIN-15)	;
    public final static int ERROR_CONV_SERVER16		=	(ERROR_MODBUS_BEGIN-16)	;
    public final static int ERROR_CONV_SERVER32		=	(ERROR_MODBUS_BEGIN-17)	;
    public final static int ERROR_CONV_BYTELEN		=	(ERROR_MODBUS_BEGIN-18)	;
    public final static int ERROR_CHKASK_SEG_WR		=	(ERROR_MODBUS_BEGIN-19)	;
    public final static int ERROR_CHKANS_REPLY		=	(ERROR_MODBUS_BEGIN-20)	;
    public final static int ERROR_CHKANS_RECVNUM	=	(ERROR_MODBUS_BEGIN-21)	;
    public final static int ERROR_CHKANS_FNCODE		=	(ERROR_MODBUS_BEGIN-22)	;
    public final static int ERROR_CHKANS_ADDR		=	(ERROR_MODBUS_BEGIN-23)	;
    public final static int ERROR_CHKANS_DATANUM	=	(ERROR_MODBUS_BEGIN-24)	;	
    public final static int ERROR_CHKANS_DATAVAL	=	(ERROR_MODBUS_BEGIN-25)	;
    public final static int ERROR_MODBUS_END		=	(ERROR_CHKANS_DATAVAL)	;
    
    /**
     * Check flags are single bits so they can be OR-ed into one mask; CHKASK_ALL sets all 16 low
     * bits and so includes every flag below, and each flag has an ERROR_CHKASK_ or ERROR_CHKANS_
     * code of matching name.
     */
    public final static int CHKASK_ALL				=	0xffff	;
    public final static int CHKASK_SEG_WR			=	0x0001	;

    public final static int CHKANS_REPLY			=	0x0002	;
    public final static int CHKANS_RECVNUM			=	0x0004	;
    public final static int CHKANS_FNCODE			=	0x0008	;
    public final static int CHKANS_ADDR				=	0x0010	;
    public final static int CHKANS_DATANUM			=	0x0020	;
    public final static int CHKANS_DATAVAL			=	0x0040	;
    
    /**
     * Process-wide text returned for ERROR_SYSTEM; it stays empty until setSystemErrorMessage
     * stores something, and each later call replaces the previous text.
     */
    private static String strSystemErrorMessage = "";
    
        
    /**
     * Builds the message by prefixing a nonzero nParam and a comma, then appending the text chosen
     * by nError. For example getErrorMessage(ERROR_DEVID, 5) gives "5, out of the 'DEVICE ID'
     * range [1,32]", while nParam 0 leaves no prefix. Codes with no case, such as
     * ERROR_SERVERDATATYPE, ERROR_NONE or an unknown value, return just the prefix, which is the
     * empty string when nParam is 0.
     */
    public static String getErrorMessage(int nError,int nParam)
    {
        String message="";
        // language is fixed at 0 here, so every ternary below yields its first text; the second
        // text of each pair is reached only if this value changes.
        int   language = 0;
        if  (nParam==0)
            message="";
        else
            message=nParam+", ";
        
        switch (nError)
        {
        case ERROR_SYSTEM:
            message+=strSystemErrorMessage;
            break;
        case ERROR_FRAMELEN:
            message+=(language==0?"invalid frame length":"无效帧长");
            break;
        case ERROR_PROTID:
            message+=(language==0?"invalid protocol id":"无效协议id");
            break;
        case ERROR_TRANID:
            message+=(language==0?"invalid transaction id":"无效交易id");
            break;
        case ERROR_DEVID:
            message+=(language==0?"out of the 'DEVICE ID' range [1,32]":"超出'设备ID'的有效范围[1,32]");
            break;
        case ERROR_FUNCODE:
            message+=(language==0?"invalid 'FUNCION CODE'":"无效功能码");
            break;
        case ERROR_ADDRESS:
            message+=(language==0?"out of the 'ADDRESS' range [0,9999]":"超出'地址'的有效范围[0,9999]");
            break;
        case ERROR_REGNUM:
            message+=(language==0?"out of the 'REGISTER' range [1,125]":"超出'寄存器'的有效范围[1,125]");
            break;
        case ERROR_REGVALUE:
            message+=(language==0?"out of the 'REGISTER VALUE' range [0, 65535]":"超出'寄存器值'的有效范围[0, 65535]");
            break;	
        case ERROR_MULTIREGNUM:
            message+=(language==0?"the number of multiple registers does not match the array of the value":"超出'寄存器值'的有效范围[0, 65535]");
            break;
        case ERROR_COILNUM:
            message+=(language==0?"out of the 'COIL' range [1,1984]":"超出'继电器'的有效范围[1,1984]");
            break;
        case ERROR_CONV_MODE:
            message+=(language==0?
                "convert mode and data type in server, not match"
                :"转换模式与服务器数据类型不匹配.");
            break;
        case ERROR_CONV_SERVER16:
            message+=(language==0?
                "convert mode and data type in server(SHORT16|USHORT16), not match"
                :"转换模式与服务器数据类型(SHORT16|USHORT16)不匹配.");
            break;	
        case ERROR_CONV_SERVER32:
            message+=(language==0?
                "convert mode and data type in server(INT32|UINT32|REAL32), not match"
                :"转换模式与服务器数据类型(INT32|UINT32|REAL32)不匹配.");
            break;
        case ERROR_CONV_BYTELEN:
            message+=(language==0?
                "the length of Answer and server data type, not match"
                :"字节序转换错误, 返回字符长度与指定类型不匹配....");
            break;
        case ERROR_CHKASK_SEG_WR:
            message+=(language==0?"检查应答写入数据区块错误...":"检查应答写入数据区块错误...");
            break;
        case ERROR_CHKANS_REPLY:
            message+=(language==0?"检查是否有应答错误...":"检查是否有应答错误...");
            break;
        case ERROR_CHKANS_RECVNUM:
            message+=(language==0?"检查应答字节数量错误...":"检查应答字节数量错误...");
            break;
        case ERROR_CHKANS_FNCODE:
            message+=(language==0?"function code of the Answer and request, not match.":"应答与请求的功能码不一致.");
            break;
        case ERROR_CHKANS_ADDR:
            message+=(language==0?"检查应答数据地址错误..":"检查应答数据地址错误...");
            break;
        case ERROR_CHKANS_DATANUM:
            message+=(language==0?"检查应答数据数量错误...":"检查应答数据数量错误...");
            break;
        case ERROR_CHKANS_DATAVAL:
            message+=(language==0?"检查应答返回值错误...":"检查应答返回值错误...");
            break;
        default:
            break;
        }
        return message;
    }
    /**
     * Shorthand with no parameter prefix, so the result is the bare message text.
     */
    public static String getErrorMessage(int nError)
    {
        return getErrorMessage(nError,0);
    }

    /**
     * Stores the text later appended for ERROR_SYSTEM; the field is static, so the new text is
     * what every caller of getErrorMessage sees.
     */
    public static void setSystemErrorMessage(String message)
    {
        strSystemErrorMessage = message;
    };

    /**
     * Returns ERROR_DEVID (-1004) for ids outside 1..32, otherwise 0; for example 0 and 33 both
     * fail while 1 and 32 pass.
     */
    public static int checkDeviceID(int ndeviceid)
    {
        if   (ndeviceid<MIN_DEVID || ndeviceid>MAX_DEVID)
            return ERROR_DEVID;
        return 0;
    };

    /**
     * Returns 0 when nFnCode is one of the listed codes, otherwise ERROR_FUNCODE (-1005).
     */
    public static int checkFunctionCode(int nFnCode)
    {
        // Only these nine function codes pass.
        if (nFnCode!= FUN_READ_COILS
        && nFnCode!= FUN_READ_INPUT_STATES
        && nFnCode!= FUN_READ_HOLDING_REGISTERS
        && nFnCode!= FUN_READ_INPUT_REGISTERS
        && nFnCode!= FUN_WRITE_COIL
        && nFnCode!=FUN_WRITE_SINGLE_REGISTER
        && nFnCode!=FUN_READ_ERROR_STATES
        && nFnCode!=FUN_WRITE_MULTIPLE_COILS
        && nFnCode!=FUN_WRITE_MULTIPLE_REGISTER)
            return ERROR_FUNCODE;
        return 0;
    };

    
    /**
     * Rejects addresses below 0 or above 9999 with ERROR_ADDRESS; 0 and 9999 themselves pass.
     */
    public static int checkProtocolAddress(int nProtAddress)
    {
        if  (nProtAddress<MIN_ADDRESS || nProtAddress>MAX_ADDRESS)
            return ERROR_ADDRESS;
        return 0;
    };
    
    /**
     * Accepts register counts 1..125; a count of 0 or 126 returns ERROR_REGNUM.
     */
    public static int checkRegisterNumber(int nRegNum)
    {
        if (nRegNum < MIN_REGNUM || nRegNum > MAX_REGNUM)
            return ERROR_REGNUM;
        return 0;
    };
    
    /**
     * Accepts coil counts 1..1984; zero, negative or larger counts return ERROR_COILNUM.
     */
    public static int checkCoilNum(int nCoilNum)
    {
        if (nCoilNum<MIN_COILNUM || nCoilNum>MAX_COILNUM)
            return ERROR_COILNUM;
        return 0;
    };
    
    /**
     * Any id from 100 to 109 passes, including aliases such as DATATYPE_WORD (104); a Java id like
     * 200 returns ERROR_SERVERDATATYPE.
     */
    public static int checkServerDataType(int nServerDataType)
    {
        if  (nServerDataType<DATATYPE_SERVER_BEGIN||nServerDataType>DATATYPE_SERVER_END)
            return ERROR_SERVERDATATYPE;
        return 0;
    };

    /**
     * Only 200 and 201 pass; a server id such as 104 returns ERROR_JAVADATATYPE.
     */
    public static int checkJavaDataType(int nJavaDataType)
    {
        if  (nJavaDataType<DATATYPE_JAVA_BEGIN||nJavaDataType>DATATYPE_JAVA_END)
            return ERROR_JAVADATATYPE;
        return 0;
    };

    /**
     * Checks only that the mode lies in 1..6; whether it suits a given data type is left to
     * matchConvertMode.
     */
    public static int checkConvertMode(int nConvMode)
    {
        if  (nConvMode < CONVMOD_01_01 || nConvMode > CONVMOD_0123_2301)
            return ERROR_CONV_MODE;
        return 0;
    };

    /**
     * Pairs a server data type with a conversion mode: 16-bit types accept modes 1 and 2, 32-bit
     * types accept modes 3 to 6. For example REAL32 (107) with CONVMOD_01_10 (2) fails the 3..6
     * test and returns ERROR_CONV_SERVER32 (-1017).
     */
    public static int matchConvertMode(int nServerDataType, int nConvertMode)
    {
        switch (nServerDataType)
        {
        case DATATYPE_SHORT16:
        case DATATYPE_USHORT16:
            if  (nConvertMode!=CONVMOD_01_01&&nConvertMode!=CONVMOD_01_10)
                return ERROR_CONV_SERVER16;
            break;
        case DATATYPE_INT32:
        case DATATYPE_UINT32:
        case DATATYPE_REAL32:
            if  (nConvertMode<CONVMOD_0123_0123||nConvertMode>CONVMOD_0123_2301)
                return ERROR_CONV_SERVER32;
            break;
        // Types with no listed case, such as BOOL, CHAR8, UCHAR8, LONG64 and REAL64, always give
        // ERROR_CONV_MODE whatever the mode.
        default:
            return ERROR_CONV_MODE;
        }
        return 0;
    };
    
};
