package modbus.exception;

import java.io.IOException;

/**
 * 返回指定的在使用modbus流时抛掷的IO异常
 */
public class ModbusIOException
    extends IOException {
    /**
     * False unless set by a constructor or setEOF, so plain IO failures never report end of
     * stream.
     */
    private boolean m_EOF = false;

    /**
     * 缺省构造函数
     */
    public ModbusIOException() {
        super();
    }

    /**
     * 指定异常字符信息构造函数
     * @param msg String
     */
    public ModbusIOException(String msg) {
        super(msg);
    }

    /**
     * 指定异常是否是在流发送到结尾时候抛掷的构造函数
     * @param eof boolean
     */
    public ModbusIOException(boolean eof) {
        super();
        // Lets callers tell a stream that ended apart from other IO failures without parsing the
        // message.
        m_EOF = eof;
    }

    /**
     * 指定异常字符信息以及异常是否是在流发送到结尾时候抛掷的构造函数
     * @param msg String
     * @param eof boolean
     */
    public ModbusIOException(String msg, boolean eof) {
        super(msg);
        m_EOF = eof;
    }

    /**
     * 返回该异常是否是在流在式发送到结尾时抛出
     * @return boolean
     */
    public boolean isEOF() {
        return m_EOF;
    }

    /**
     * 该异常是否是在流在式发送到结尾时抛出
     * @param eof boolean
     */
    public void setEOF(boolean eof) {
        // Mutable after construction, so a handler can mark the error as end of stream before
        // rethrowing.
        m_EOF = eof;
    }
}
