/*
 * Sends Modbus requests and reads their answers over one socket, then checks each answer against
 * the request that preceded it. The constructor or setSocket wraps the socket's streams in
 * buffered data streams. sendRequest stores the request and writes it, and receiveAnswer reads
 * into the given answer, links it to the stored request, and runs the checks that the request's
 * checkAnswer flags select. Calls are meant to come in pairs, sendRequest before receiveAnswer,
 * because the checks compare against the last request sent and kept in a field.
 */
package modbus.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import modbus.protocol.ModbusAnswer;
import modbus.protocol.ModbusProtocol;
import modbus.protocol.ModbusRequest;

/**
 * 用于发送和接受Modbus协议的请求/应答的类
 */
public class ModbusTransport {
    /**
     * Buffered data streams over the current socket, replaced each time setSocket is called.
     */
    private DataInputStream m_Input;
    private DataOutputStream m_Output;

    /**
     * Last request sent, kept so receiveAnswer can compare the answer with it; null until the
     * first sendRequest.
     */
    private ModbusRequest m_request;
    private ModbusAnswer m_answer;

    /**
     * 指定缺省套接字的类方法
     * @param socket Socket
     * @throws IllegalStateException 套接字无效时抛出
     */
    public ModbusTransport(Socket socket) {
        // An IOException while opening the streams becomes an unchecked IllegalStateException, so
        // callers of the constructor need not catch it.
        try {
            setSocket(socket);
        }
        catch (IOException ex) {
            if (modbus.Modbus.debug)
                System.out.println("ModbusTCPTransport::Socket invalid.");
            throw new IllegalStateException("Socket invalid.");
        }
    }

    /**
     * 设置套接字并打开其输入、输出数据流
     * @param socket Socket
     * @throws IOException
     */
    public void setSocket(Socket socket) throws IOException {
        prepareStreams(socket);
    }

    /**
     * 关闭相关的输入、输出数据流
     * @throws IOException
     */
    public void close() throws IOException {
        // Closing a socket's stream also closes the socket, so this transport needs setSocket with
        // a new socket before it can be used again.
        m_Input.close();
        m_Output.close();
    }

    /**
     * 打开套接字相应输入、输出数据流的方法
     * @param socket Socket
     * @throws IOException
     */
    private void prepareStreams(Socket socket) throws IOException {
        m_Input = new DataInputStream(new BufferedInputStream(socket.
            getInputStream()));
        m_Output = new DataOutputStream(new BufferedOutputStream(socket.
            getOutputStream()));
    }

    /**
     * 发送请求, 并清除上一次的应答数据
     * @param request ModbusRequest
     * @throws IOException
     */
    public void sendRequest(ModbusRequest request) throws IOException {
        m_request = request;
        m_request.writeTo(m_Output);
        // Clears the answer object kept from the previous receiveAnswer, so stale data from the
        // last exchange is not read back.
        if (m_answer != null) {
            m_answer.clearAll();
        }
    }

    /**
     * 接收应答, 并按请求给出的检查标志校验应答
     * @param answer ModbusAnswer
     * @throws IOException
     * @return int 0或错误码
     */
    public int receiveAnswer(ModbusAnswer answer) throws IOException {
        // Starts with the code returned by readFrom; later checks may overwrite it, and 0 means
        // every selected check passed.
        int nError = 0;
        m_answer = answer;
        // The answer is linked to the last request before its bytes are read.
        m_answer.setRequest(m_request);
        nError = m_answer.readFrom(m_Input);
        
        // With no request sent there is nothing to compare against, so 0 is returned and any read
        // error code is dropped.
        if (m_request == null) {
            return 0;
        }

        // wCheck is a bit set in which each flag enables one of the checks below.
        int wCheck = m_request.checkAnswer();
        int nRecvNum = m_answer.getByteNum();
        // With CHKASK_SEG_WR set, a received byte count above MAX_BYTE_SIZE is an error; without
        // it, only a warning is printed and checking goes on.
        if ( (wCheck & ModbusProtocol.CHKASK_SEG_WR) != 0) {
            //检查接收到的数据字节数目是否大于允许的最大字节数
            if (nRecvNum > ModbusProtocol.MAX_BYTE_SIZE)
                return ModbusProtocol.ERROR_CHKASK_SEG_WR;
        }
        else {
            System.out.println("Warning: 接收数据区域设置有限, 不能接收answer返回所有数据");
        }

        // If the request does not ask for reply checks, the answer data is cleared and 0 is
        // returned, even when readFrom reported an error.
        if ( (wCheck & ModbusProtocol.CHKANS_REPLY) == 0) {
            m_answer.clearAll();
            return 0;
        }
        else {
            int nReqFunCode = m_request.getFunctionCode();
            int nReqNum = m_request.getDataNumber();

            int nAnsFunCode = m_answer.getFunctionCode();
            int nAnsByteNum = m_answer.getByteNum();

            //根据功能号检查，返回的字节数目是否与请求的数据个数一致
            if ( (wCheck & ModbusProtocol.CHKANS_RECVNUM) != 0) {
                // The expected byte count depends on the function code: 3 and 4 need 2 bytes per
                // register (10 registers give 20 bytes), 5, 6 and 7 need fixed counts, 15 and 16
                // need 0, and other codes are skipped. A mismatch records the error, but the
                // checks go on.
                switch (nAnsFunCode) {
                    case 1:
                    case 2:
                        // Coil and input reads pack 8 bits per byte, the last byte filled up; 16
                        // requested bits expect 2 bytes, and 10 expect 2 as well.
                        if (nAnsByteNum != (nReqNum + 7) / 8) {
                            nError = ModbusProtocol.ERROR_CHKANS_DATANUM;
                        }
                        break;

                    case 3:
                    case 4:
                        if (nAnsByteNum != nReqNum * 2) {
                            nError = ModbusProtocol.ERROR_CHKANS_DATANUM;
                        }
                        break;

                    case 5:
                        if (nAnsByteNum != 2) {
                            nError = ModbusProtocol.ERROR_CHKANS_DATANUM;
                        }
                        break;
                    case 6:
                        if (nAnsByteNum != 2) {
                            nError = ModbusProtocol.ERROR_CHKANS_DATANUM;
                        }
                        break;
                    case 7:
                        if (nAnsByteNum != 1) {
                            nError = ModbusProtocol.ERROR_CHKANS_DATANUM;
                        }
                        break;
                    case 15:
                        if (nAnsByteNum != 0) {
                            nError = ModbusProtocol.ERROR_CHKANS_DATANUM;
                        }
                        break;
                    case 16:
                        if (nAnsByteNum != 0) {
                            nError = ModbusProtocol.ERROR_CHKANS_DATANUM;
                        }
                        break;
                    default:
                }
            }

            //检查返回的功能号是否与请求的功能号一致
            if ( (wCheck & ModbusProtocol.CHKANS_FNCODE) != 0) {
                // A function code mismatch returns at once and takes priority over a byte-count
                // error found above.
                if (nAnsFunCode != nReqFunCode)
                    return ModbusProtocol.ERROR_CHKANS_FNCODE;
            }

            if ( (wCheck & ModbusProtocol.CHKANS_ADDR) != 0) {
                int nReqAddress, nAnsAddress;
                nReqAddress = m_request.getAddress();
                nAnsAddress = m_answer.getAddress();

                // Only write functions 5, 6, 15 and 16 have their addresses compared; read
                // functions and 7 pass, and any other code is reported as a function code error.
                switch (nAnsFunCode) {
                    case 2:
                    case 4:
                    case 1:
                    case 3:
                    case 7:
                        break;

                    case 5:
                    case 6:
                    case 15:
                    case 16:
                        if (nReqAddress != nAnsAddress) {
                            return ModbusProtocol.ERROR_CHKANS_ADDR;
                        }
                        break;

                    default:
                        return ModbusProtocol.ERROR_CHKANS_FNCODE;
                }
            }

            if ( (wCheck & ModbusProtocol.CHKANS_DATANUM) != 0) {
                // For functions 15 and 16, the data count in the answer must equal the count in
                // the request.
                switch (nAnsFunCode) {
                case 15:
                case 16:
                {
                    int nAnsNum = m_answer.getDataNumber();
                    if (nReqNum != nAnsNum) {
                        nError = ModbusProtocol.ERROR_CHKANS_DATANUM;
                    }
                }
                break;
                default:
                }
            }

            if ( (wCheck & ModbusProtocol.CHKANS_DATAVAL) != 0) {
                switch (nAnsFunCode) {
                case 5:
                    byte firstByte = m_answer.getByteByIndex(0);
                    byte secondByte = m_answer.getByteByIndex(1);
                    
                    // The first two answer bytes form a big-endian value, and masking with 0xFF
                    // stops sign extension, so bytes 0xFF and 0x00 give 65280, which must equal
                    // the request's data number.
                    int retVal = ((0xFF & firstByte) << 8) + (0xFF & secondByte);
                    int nFlag = m_request.getDataNumber();
                    if (nFlag != retVal) {
                        nError = ModbusProtocol.ERROR_CHKANS_DATAVAL;
                    }
                    break;
                default:
                }
            }
        }
        // Non-fatal mismatches reach this point, and the last check that set nError decides the
        // code returned.
        return nError;
    }
}
