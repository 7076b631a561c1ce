package com.belrito.network;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;

/**
 * SecureSocket represents a client socket over which TLS traffic is sent.
 */
public class SecureSocket extends Socket
{
    /**
     * Socket options, state queries and the TCP connection all delegate to m_socket. InStream and
     * OutStream carry application data through sslRead and sslWrite, while rawRead and rawWrite
     * work on the plain TCP streams.
     */
    private static final String TAG = "SecureSocket";

    /**
     * This is the application-data stream: every read goes through sslRead, never straight to the
     * TCP stream.
     */
    private class InStream extends InputStream
    {
        @Override
        public int read() throws IOException
        {
            byte[] buff = new byte[1];
            // The single-byte read reuses the bulk path. A byte of 0xFF becomes 255 rather than
            // -1, so it is not mistaken for end of stream. Any other return value is passed
            // through unchanged.
            int ret = read(buff,0,1);
            if(ret == 1)
            {
                ret = buff[0] & 0xFF;
            }
            return ret;
        }

        @Override
        public int read(byte[] buffer) throws IOException
        {
            return read(buffer,0,buffer.length);
        }

        @Override
        public synchronized int read(byte[] buffer, int off, int length) throws IOException {
            if (buffer == null)
            {
                throw new NullPointerException();
            }
            else if (off < 0 || off >= buffer.length || length < 0 || (off + length) > buffer.length)
            {
                throw new IndexOutOfBoundsException();
            }
            else if (length == 0)
            {
                return 0;
            }
            return (int)sslRead(buffer,off,length);
        }

        /**
         * Closing this stream leaves the socket and the TLS session open; only SecureSocket.close
         * releases them.
         */
        @Override
        public void close() throws IOException {
            // Do nothing
        }

        @Override
        public long skip(long byteCount) throws IOException
        {
            // A return of -1 from native code means failure and is reported as IOException, not as
            // end of stream.
            long ret = sslSkip(byteCount);
            if(ret == -1)
            {
                throw new IOException("Skip failed");
            }
            return ret;
        }
    }

    private class OutStream extends OutputStream
    {
        @Override
        public void write(int oneByte) throws IOException
        {
            byte[] buff = new byte[1];
            // Only the low 8 bits of oneByte are sent, as the OutputStream contract requires.
            buff[0] = (byte)oneByte;
            write(buff,0,1);
        }

        @Override
        public void write(byte[] buffer) throws IOException {
            write(buffer,0,buffer.length);
        }

        @Override
        public synchronized void write(byte[] buffer, int off, int length) throws IOException {
            if (buffer == null)
            {
                throw new NullPointerException();
            }
            else if (off < 0 || off >= buffer.length || length < 0 || (off + length) > buffer.length)
            {
                throw new IndexOutOfBoundsException();
            }
            else if (length == 0)
            {
                return;
            }

            // A false return from native code becomes an IOException, and no byte count is
            // reported for a partial write.
            if(!sslWrite(buffer,off,length))
            {
                throw new IOException("Write failed");
            }
        }

        /**
         * Nothing is buffered at this level. rawWrite already flushes the TCP stream after every
         * write.
         */
        @Override
        public void flush() throws IOException {
            // Do nothing
        }

        @Override
        public void close() throws IOException {
            // Do nothing
        }
    }


    /**
     * The underlying TCP socket. Every constructor sets it, so it is non-null after construction.
     */
    private Socket m_socket;
    /**
     * The raw TCP streams are set only once m_socket is connected. They stay null before that and
     * after close.
     */
    private InputStream m_rawInStream;
    private OutputStream m_rawOutStream;

    private long           m_handle;
    private InStream       m_istream;
    private OutStream      m_ostream;

    private boolean m_ignoreSslErrors;
    private String m_hostName;

    /**
     * Separate locks let a raw read and a raw write run at the same time, while calls in the same
     * direction are serialised.
     */
    private final Object m_readLock = new Object();
    private final Object m_writeLock = new Object();

    static {
        System.loadLibrary("UCLoggerCore");
        System.loadLibrary("UCUtilsCore");
        System.loadLibrary("SecureSocket");
    }

    public static void DebugHelper()
    {
    }

    /**
     * Create an unconnected SecureSocket
     */
    public SecureSocket() throws IOException
    {
        // init must run first. It resets the fields and creates the native state, throwing
        // IOException on failure before any socket exists.
        init();
        // The socket is unconnected, so the raw streams stay null until connect(SocketAddress,
        // int).
        m_socket = new Socket();
    }

    /**
     * Creates a SecureSocket over a TCP socket which is connected to a remote address.
     *
     * @param dstName the name of the remote address to connect to
     * @param dstPort the port to connect to
     * @throws java.net.UnknownHostException
     * @throws IOException
     */
    public SecureSocket(String dstName, int dstPort) throws UnknownHostException, IOException
    {
        init();
        try
        {
            m_socket = new Socket(dstName,dstPort);
        }
        catch(IOException e)
        {
            // The connection failed, so no close will come to release the native state.
            nativeDestroy();
            throw e;
        }
        m_rawInStream = m_socket.getInputStream();
        m_rawOutStream = m_socket.getOutputStream();
    }

    /**
     * Creates a SecureSocket over a TCP socket which is connected to a remote address and bound
     * to a specific local address
     *
     * @param dstName the name of the remote address to connect to
     * @param dstPort the port to connect to
     * @param localAddress the local address to bind to
     * @param localPort the local port to bind to
     * @throws IOException
     */
    public SecureSocket(String dstName,int dstPort,InetAddress localAddress,int localPort) throws IOException
    {
        init();
        try
        {
            m_socket = new Socket(dstName,dstPort,localAddress,localPort);
        }
        catch(IOException e)
        {
            // The connection failed, so no close will come to release the native state.
            nativeDestroy();
            throw e;
        }
        m_rawInStream = m_socket.getInputStream();
        m_rawOutStream = m_socket.getOutputStream();
    }

    /**
     * Creates a SecureSocket over a TCP socket which is connected to a remote address.
     *
     * @param dstAddress the name of the remote address to connect to
     * @param dstPort the port to connect to
     * @throws IOException
     */
    public SecureSocket(InetAddress dstAddress,int dstPort) throws IOException
    {
        init();
        try
        {
            m_socket = new Socket(dstAddress,dstPort);
        }
        catch(IOException e)
        {
            // The connection failed, so no close will come to release the native state.
            nativeDestroy();
            throw e;
        }
        m_rawInStream = m_socket.getInputStream();
        m_rawOutStream = m_socket.getOutputStream();
    }

    /**
     * Creates a SecureSocket over a TCP socket which is connected to a remote address and bound
     * to a specific local address
     *
     * @param dstAddress the name of the remote address to connect to
     * @param dstPort the port to connect to
     * @param localAddress the local address to bind to
     * @param localPort the local port to bind to
     * @throws IOException
     */
    public SecureSocket(InetAddress dstAddress, int dstPort, InetAddress localAddress, int localPort) throws IOException
    {
        init();
        try
        {
            m_socket = new Socket(dstAddress,dstPort,localAddress,localPort);
        }
        catch(IOException e)
        {
            // The connection failed, so no close will come to release the native state.
            nativeDestroy();
            throw e;
        }
        m_rawInStream = m_socket.getInputStream();
        m_rawOutStream = m_socket.getOutputStream();
    }

    /**
     * Creates an unconnected SecureSocket that will connect through the given proxy.
     *
     * @param proxy the proxy settings
     * @throws IOException
     */
    public SecureSocket(Proxy proxy) throws IOException
    {
        init();
        // As with the no-argument constructor, the raw streams are set only on connect.
        m_socket = new Socket(proxy);
    }

    /**
     * Creates a SecureSocket to run over the supplied socket. It is assumed that if the hostname
     * is to be verified it can be determined from the remote address of the socket
     *
     * @param socket the TCP socket to run over
     * @throws IOException
     */
    public SecureSocket(Socket socket) throws IOException
    {
        init();
        // The caller's socket is adopted and closed by close(). Its streams are taken here, so it
        // should already be connected.
        m_socket = socket;
        m_rawInStream = m_socket.getInputStream();
        m_rawOutStream = m_socket.getOutputStream();
    }

    /**
     * If ignoreSslErrors is enabled errors during connect are ignored.
     *
     * @param ignoreSslErrors true to ignore SSL errors, otherwise false
     */
    public void setIgnoreSslErrors(boolean ignoreSslErrors)
    {
        m_ignoreSslErrors = ignoreSslErrors;
    }

    /**
     * Obtains a value indicating whether ignore SSL errors is enabled
     *
     * @return true if enabled, false if disabled
     */
    public boolean getIgnoreSslErrors()
    {
        return m_ignoreSslErrors;
    }

    /**
     * Set the hostname that will be verified during connect if SSL errors are not ignored
     *
     * @param hostName the hostname to verify during connect
     */
    public void setHostName(String hostName)
    {
        m_hostName = hostName;
    }

    /**
     * Gets the host name that will be used to verify the hostname during connect if SSL errors
     * are not ignored.
     *
     * @return the hostname
     */
    public String getHostName()
    {
        return m_hostName;
    }

    /**
     * Every constructor calls this before assigning m_socket. A false return from nativeInit
     * aborts construction.
     */
    private void init() throws IOException
    {
        m_socket = null;
        m_istream = null;
        m_ostream = null;
        m_rawInStream = null;
        m_rawOutStream = null;
        if(!nativeInit())
        {
            throw new IOException("Error initialising SSL ");
        }
    }

    private native boolean nativeInit();
    private native void nativeDestroy();
    private native int sslRead(byte[] buffer,int offset,int count);
    private native long sslSkip(long byteCount);
    private native boolean sslWrite(byte[] buffer,int offset,int count);
    private native boolean sslConnect(String connectionId,String hostName);

    /**
     * Start the SSL handshake.
     */
    public void connect() throws IOException
    {
        // This performs only the TLS handshake; the TCP connection must already exist.
        if(m_socket == null)
        {
            throw new IOException("Trying to connect on null socket");
        }

        // Without an explicit host name, use the one the connection was made with
        // for certificate verification
        String hostName = m_hostName;
        if(hostName == null)
        {
            try
            {
                // The cast expects an InetSocketAddress. An unconnected socket returns null, and
                // the resulting exception is reported as "Invalid host name". getHostName can
                // trigger a reverse lookup when the socket was built from an address.
                InetSocketAddress remoteAddr = (InetSocketAddress) m_socket.getRemoteSocketAddress();
                hostName = remoteAddr.getHostName();
            }
            catch(Exception e)
            {
                Log.e(TAG,"Error obtaining host name",e);
                // Not much we can do if we can't get the name
                throw new IOException("Invalid host name");
            }
        }

        if(hostName == null)
        {
            throw new IOException("Invalid socket address");
        }

        // The socket's toString text is the connection id passed to native code.
        if(!sslConnect(toString(),hostName))
        {
            throw new IOException("Failed to complete SSL handshake");
        }
    }

    @Override
    public synchronized void close() throws IOException
    {
        // The TCP socket is closed before the native state is destroyed. Afterwards isClosed is
        // true, so the stream getters throw.
        m_socket.close();
        nativeDestroy();
        m_istream = null;
        m_ostream = null;
        m_rawInStream = null;
        m_rawOutStream = null;
    }

    @Override
    public InetAddress getInetAddress()
    {
        return m_socket.getInetAddress();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Streams are available only on an open, connected socket. Each wrapper is created lazily
        // once and shared by all callers.
        if(isClosed())
        {
            throw new SocketException("Socket is closed");
        }
        else if(!isConnected())
        {
            throw new SocketException("Socket is not connected");
        }
        else if(isInputShutdown())
        {
            throw new SocketException("Socket output is shutdown");
        }
        synchronized (this)
        {
            if(m_istream == null) {
                m_istream = new InStream();
            }
        }
        return m_istream;
    }

    @Override
    public boolean getKeepAlive() throws SocketException
    {
        return m_socket.getKeepAlive();
    }

    @Override
    public InetAddress getLocalAddress()
    {
        return m_socket.getLocalAddress();
    }

    @Override
    public int getLocalPort()
    {
        return m_socket.getLocalPort();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        if(isClosed())
        {
            throw new SocketException("Socket is closed");
        }
        else if(!isConnected())
        {
            throw new SocketException("Socket is not connected");
        }
        else if(isOutputShutdown())
        {
            throw new SocketException("Socket output is shutdown");
        }
        synchronized (this)
        {
            if(m_ostream == null) {
                m_ostream = new OutStream();
            }
        }
        return m_ostream;
    }

    @Override
    public int getPort()
    {
        return m_socket.getPort();
    }

    @Override
    public int getSoLinger() throws SocketException
    {
        return m_socket.getSoLinger();
    }

    @Override
    public int getReceiveBufferSize() throws SocketException
    {
        return m_socket.getReceiveBufferSize();
    }

    @Override
    public int getSendBufferSize() throws SocketException {
        return m_socket.getSendBufferSize();
    }

    @Override
    public int getSoTimeout() throws SocketException {
        return m_socket.getSoTimeout();
    }

    @Override
    public boolean getTcpNoDelay() throws SocketException
    {
        return m_socket.getTcpNoDelay();
    }

    @Override
    public void setKeepAlive(boolean keepAlive) throws SocketException {
        m_socket.setKeepAlive(keepAlive);
    }

    @Override
    public void setSendBufferSize(int size) throws SocketException
    {
        m_socket.setSendBufferSize(size);
    }

    @Override
    public void setReceiveBufferSize(int size) throws SocketException
    {
        m_socket.setReceiveBufferSize(size);
    }

    @Override
    public void setSoLinger(boolean on,int linger) throws SocketException
    {
        m_socket.setSoLinger(on,linger);
    }

    @Override
    public void setSoTimeout(int timeout) throws SocketException {
        m_socket.setSoTimeout(timeout);
    }

    @Override
    public void setTcpNoDelay(boolean on) throws SocketException {
        m_socket.setTcpNoDelay(on);
    }

    @Override
    public String toString() {
        return m_socket.toString();
    }

    @Override
    public void shutdownInput() throws IOException {
        m_socket.shutdownInput();
    }

    @Override
    public void shutdownOutput() throws IOException {
        m_socket.shutdownOutput();
    }

    @Override
    public SocketAddress getLocalSocketAddress() {
        return m_socket.getLocalSocketAddress();
    }

    @Override
    public SocketAddress getRemoteSocketAddress() {
        return m_socket.getRemoteSocketAddress();
    }

    @Override
    public boolean isBound()
    {
        return m_socket.isBound();
    }

    @Override
    public boolean isConnected()
    {
        return m_socket.isConnected();
    }

    @Override
    public boolean isClosed()
    {
        return  m_socket.isClosed();
    }

    @Override
    public void bind(SocketAddress localAddr) throws IOException
    {
        m_socket.bind(localAddr);
    }

    @Override
    public void connect(SocketAddress remoteAddr) throws IOException
    {
        // A timeout of 0 means no time limit, as in Socket.connect.
        connect(remoteAddr,0);
    }

    @Override
    public void connect(SocketAddress remoteAddr, int timeout) throws IOException
    {
        // The order is TCP connect, then capturing the raw streams, then the TLS handshake. This
        // way the raw streams are in place before the handshake starts.
        m_socket.connect(remoteAddr,timeout);
        m_rawInStream = m_socket.getInputStream();
        m_rawOutStream = m_socket.getOutputStream();
        connect();
    }

    @Override
    public boolean isInputShutdown()
    {
        return m_socket.isInputShutdown();
    }

    @Override
    public boolean isOutputShutdown()
    {
        return m_socket.isOutputShutdown();
    }

    @Override
    public void setReuseAddress(boolean reuse) throws SocketException {
        m_socket.setReuseAddress(reuse);
    }

    @Override
    public boolean getReuseAddress() throws SocketException {
        return m_socket.getReuseAddress();
    }

    @Override
    public void setOOBInline(boolean oobinline) throws SocketException {
        m_socket.setOOBInline(oobinline);
    }

    @Override
    public boolean getOOBInline() throws SocketException {
        return m_socket.getOOBInline();
    }

    @Override
    public void setTrafficClass(int value) throws SocketException
    {
        m_socket.setTrafficClass(value);
    }

    @Override
    public int getTrafficClass() throws SocketException
    {
        return m_socket.getTrafficClass();
    }

    @Override
    public void sendUrgentData(int value) throws IOException
    {
        // Urgent data is sent as one ordinary byte through the TLS stream, not as TCP out-of-band
        // data.
        OutputStream outStrm = getOutputStream();
        outStrm.write(value);
    }

    @Override
    public SocketChannel getChannel()
    {
        // Not implemented
        return null;
    }

    // Raw read used internally to read from the underlying stream.
    private int rawRead(byte[] readBuffer)
    {
        // Returns 0 when there is no raw stream, when the buffer is null, or when the read throws.
        // Otherwise it returns the raw read result, which is -1 at end of stream.
        int bytesRead = 0;
        synchronized (m_readLock) {
            if (m_rawInStream != null && readBuffer != null) {
                try {
                    bytesRead = m_rawInStream.read(readBuffer);
                } catch (Exception e) {
                }
            }
        }
        return bytesRead;
    }

    // Raw write used internally to write to the underlying stream.
    private int rawWrite(byte[] writeBuffer)
    {
        // Returns the full length after a write and flush. It returns 0 if the stream is unset or
        // the write throws, which includes a null writeBuffer.
        int bytesWritten = 0;
        synchronized (m_writeLock)
        {
            if (m_rawOutStream != null)
            {
                try
                {
                    m_rawOutStream.write(writeBuffer, 0, writeBuffer.length);
                    m_rawOutStream.flush();
                    bytesWritten = writeBuffer.length;
                } catch (Exception e) {
                }
            }
        }
        return bytesWritten;
    }
}
