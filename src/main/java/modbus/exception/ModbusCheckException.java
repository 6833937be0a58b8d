/*
 * Checked exception raised when Modbus data fails a format check.
 */
package modbus.exception;

/**
 * 返回指定的modbus数据格式错误
 */
public class ModbusCheckException
    extends ModbusException {
    public ModbusCheckException() {
    }

    public ModbusCheckException(String msg) {
        super(msg);
    }
}
