package modbus.exception;

/**
 * 返回指定的modbus操作的异常
 */
public class ModbusException
    extends Exception {
    /**
     * 缺省构造函数
     */
    public ModbusException() {
    }

    /**
     * 指定异常字符信息构造函数
     * @param msg String
     */
    public ModbusException(String msg) {
        // Checked exception, so callers must declare or handle any Modbus operation failure.
        super(msg);
    }
}
