/*
 * Builds binary frames and writes them to one output stream. Every frame starts with a 6-byte
 * header from setHeader: a short type code at offset 0, then an int at offset 2 holding the number
 * of bytes after the header. The msgEncode overloads lay out request and data frames from UTF-8
 * strings, writing each field with a length prefix through setBuf. connect, response1, ping and
 * close build or reuse frames and hand them to the stream. Every write to output happens while the
 * shared ReentrantLock is held, so frames from different threads do not interleave. init must run
 * before sending, because it sets the stream and the two fixed frames.
 */
package com.talrorex.msg.socket.client;

import com.talrorex.msg.SendMsgException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.locks.ReentrantLock;

public class SocketSendMsg {
    protected OutputStream output;
    public static final String charsetName = "UTF-8";
    /**
     * Ping and close frames are only the 2-byte type code, with no length field.
     */
    protected final byte[] mPing = new byte[2];
    protected final byte[] mClose = new byte[2];
    /**
     * Guards output so that each frame is written and flushed as one unit.
     */
    protected ReentrantLock lock = new ReentrantLock();
    public SocketSendMsg(OutputStream output) {
        init(output, MsgType.mClose);
    }
    /**
     * Leaves output null and both control frames zeroed until a subclass calls init; while output
     * is null, write silently skips sending.
     */
    protected SocketSendMsg() {}
    /**
     * The close type is a parameter so a caller can choose which MsgType code the close frame
     * carries. Codes come from enum ordinals, so reordering the MsgType constants changes what
     * goes on the wire.
     */
    protected void init(OutputStream output,MsgType close){
        this.output = output;
        ByteUtils.putShort(mPing, (short) MsgType.mPing.ordinal(), 0);
        ByteUtils.putShort(mClose, (short) close.ordinal(), 0);
    }

    /**
     * Holds the lock around response1 so the frame goes out whole; response1 takes no lock of its
     * own.
     */
    public void response(long msgId, byte[] msg) throws SendMsgException {
        lock.lock();
        try {
            response1(msgId, msg);
        } catch (SendMsgException e) {
            throw e;
        } finally {
            lock.unlock();
        }

    }
    protected void response1(long msgId, byte[] msg) throws SendMsgException {
        try {
            // Layout is the 6-byte header, an 8-byte msgId at offset 6, then the payload from
            // offset 14. For example, a 3-byte msg gives a 17-byte frame whose length field is 11.
            byte[] buf = new byte[14 + msg.length];
            setHeader(buf, MsgType.mResponse);
            ByteUtils.putLong(buf, msgId, 6);
            System.arraycopy(msg, 0, buf, 14, msg.length);
            output.write(buf);
            output.flush();
        } catch (Throwable e) {
            throw new SendMsgException(e);
        }
    }


    /**
     * Sends an already encoded frame while holding the lock; if the stream is null, the frame is
     * dropped without error.
     */
    protected void write(byte[] bytes) throws SendMsgException {
        try {
            lock.lock();
            if(output!=null) {
                output.write(bytes);
                output.flush();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            throw new SendMsgException(e);
        }finally{
            lock.unlock();
        }
    }

    /**
     *
     * @param dstApp 对方的appId
     * @param user 发送用户
     * @param type 结果类型
     * @param msg 发送消息
     * @throws SendMsgException
     */
    public void dstUserApp(String dstApp, String user, String type,
                           String msg) throws SendMsgException {
        write(msgEncode(dstApp, user, type, msg));
    }
    public void dstUserApp(String dstApp, String user, String type,
                           byte[] msg) throws SendMsgException {
        write(msgEncode(dstApp, user, type, msg));
    }
    /**
     *
     * @param user 发送用户
     * @param type 结果类型
     * @param msg 发送消息
     * @throws SendMsgException
     */
    public void curAppUser(String user, String type, String msg)
            throws SendMsgException {
        write(msgEncode(user, type, msg));
    }

    public void curAppUser(String user, String type, byte[] msg)
            throws SendMsgException {
        write(msgEncode(user, type, msg));
    }

    void ping() throws SendMsgException {
        write(mPing);
    }

    void connect(String appId, String userName) throws IOException {
        connect(appId, userName, MsgType.mConnect);
    }

    protected void connect(String appId, String userName, MsgType connType) throws IOException {
        // The payload is appId and userName joined by a comma, UTF-8 encoded and placed after the
        // 6-byte header.
        String msg = appId + "," + userName;
        try {
            byte[] byteStr = msg.getBytes(charsetName);
            byte[] buf = new byte[byteStr.length + 6];
            setHeader(buf, connType);
            System.arraycopy(byteStr, 0, buf, 6, byteStr.length);
            try {
                write(buf);
            } catch (SendMsgException e) {
                // Only the message text of the send failure carries over into the IOException.
                throw new IOException(e.getMessage());
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Write errors are swallowed here, so close does not throw even on a broken stream.
     */
    public void close() {
        lock.lock();
        if (output != null)
            try {
                output.write(mClose);
                output.flush();
            } catch (Throwable e) {
            }
        lock.unlock();
    }

    /**
     * Writes srcArray as a 4-byte length followed by its bytes, starting at index. It returns the
     * index just past them so calls can be chained.
     */
    public int setBuf(int index, byte[] srcArray, byte[] array) {

        ByteUtils.putInt(array, srcArray.length, index);
        System.arraycopy(srcArray, 0, array, index + 4, srcArray.length);
        return index + 4 + srcArray.length;
    }

    /**
     * The stored length is everything after the 6-byte header, so buf must already have its final
     * size.
     */
    public void setHeader(byte[] buf, MsgType type) {
        ByteUtils.putShort(buf, (short) type.ordinal(), 0);
        ByteUtils.putInt(buf, buf.length - 6, 2);
    }

    /**
     * Request frame without a destination app: header, 8-byte timeout at offset 6, flag byte 0 at
     * 14, then user, type and message, each length-prefixed from offset 15. The 27 fixed bytes are
     * 15 plus three 4-byte prefixes.
     */
    public byte[] msgEncode(long timeout, String user, String type,
                            byte[] msgArray) {

        try {
            byte[] userArray = user.getBytes(charsetName);
            byte[] typeArray = type.getBytes(charsetName);
            byte[] buf = new byte[27 + typeArray.length + msgArray.length
                    + userArray.length];
            setHeader(buf, MsgType.mRequest);
            ByteUtils.putLong(buf, timeout, 6);
            buf[14] = 0;
            int index = 15;
            index = setBuf(index, userArray, buf);
            index = setBuf(index, typeArray, buf);
            index = setBuf(index, msgArray, buf);
            return buf;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same request layout as above, but with flag 1 and dstApp as the first field. Four prefixes
     * give 15 + 16 = 31 fixed bytes.
     */
    public byte[] msgEncode(long timeout, String dstApp, String user,
                            String type, byte[] msgArray) {
        try {
            byte[] dstAppArray = dstApp.getBytes(charsetName);
            byte[] userArray = user.getBytes(charsetName);
            byte[] typeArray = type.getBytes(charsetName);
            byte[] buf = new byte[31 + typeArray.length + msgArray.length
                    + dstAppArray.length + userArray.length];
            setHeader(buf, MsgType.mRequest);
            ByteUtils.putLong(buf, timeout, 6);
            int index = 15;
            buf[14] = 1;
            index = setBuf(index, dstAppArray, buf);
            index = setBuf(index, userArray, buf);
            index = setBuf(index, typeArray, buf);
            index = setBuf(index, msgArray, buf);
            return buf;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Data frame with a destination app: header, flag 1 at offset 6, then dstApp, user, type and
     * message, length-prefixed from offset 7. That gives 7 + 16 = 23 fixed bytes.
     */
    public byte[] msgEncode(String dstApp, String user, String type,
                            byte[] msgArray) {
        try {
            byte[] dstAppArray = dstApp.getBytes(charsetName);
            byte[] userArray = user.getBytes(charsetName);
            byte[] typeArray = type.getBytes(charsetName);

            byte[] buf = new byte[23 + typeArray.length + msgArray.length
                    + dstAppArray.length + userArray.length];
            setHeader(buf, MsgType.mData);
            buf[6] = 1;
            int index = 7;
            index = setBuf(index, dstAppArray, buf);
            index = setBuf(index, userArray, buf);
            index = setBuf(index, typeArray, buf);
            index = setBuf(index, msgArray, buf);
            return buf;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Example: user "u", type "t" and msg "hi" give 19 + 4 = 23 bytes. The fields start at offsets
     * 7, 12 and 17, the last ends exactly at 23, and the header length is 17.
     */
    public byte[] msgEncode(String user, String type, byte[] msg) {
        try {
            byte[] userArray = user.getBytes(charsetName);
            byte[] typeArray = type.getBytes(charsetName);

            byte[] buf = new byte[19 + typeArray.length + msg.length
                    + userArray.length];
            setHeader(buf, MsgType.mData);
            buf[6] = 0;
            int index = 7;
            index = setBuf(index, userArray, buf);
            index = setBuf(index, typeArray, buf);
            index = setBuf(index, msg, buf);
            return buf;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * The String variants encode msg as UTF-8 and delegate to the byte overloads. On an encoding
     * failure they return null, as the byte overloads also do.
     */
    public byte[] msgEncode(String user, String type, String msg) {
        try {
            byte[] msgArray = msg.getBytes(charsetName);
            return msgEncode(user, type, msgArray);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    public byte[] msgEncode(String dstApp, String user, String type, String msg) {
        try {
            byte[] msgArray = msg.getBytes(charsetName);
            return msgEncode(dstApp, user, type, msgArray);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }



}
