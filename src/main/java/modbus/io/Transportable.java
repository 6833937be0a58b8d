package modbus.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 实现了这个接口类的通过DataOutputStream发送二进制数据以及从一个DataInputStream中读取
 * 二进制数据。
 */
public interface Transportable {
    /**
     * 写入方法
     * @param dout DataOutputStream
     * @throws IOException
     * @return int
     */
    public int writeTo(DataOutputStream dout) throws IOException;

    /**
     * 读出方法
     * @param din DataInputStream
     * @throws IOException
     * @return int
     */
    public int readFrom(DataInputStream din) throws IOException;

    /**
     * 获取输出长度
     * @return int
     */
    public int getOutputLength();
}
