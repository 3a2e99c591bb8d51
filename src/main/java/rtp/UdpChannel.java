package rtp;

import datasource.DataSpec;
import datasource.UdpException;

import java.net.DatagramSocket;
import java.net.SocketException;

/** A data channel over a UDP socket; RTCP goes over its partner. */
public class UdpChannel implements DataChannel {
    public final Socket dataSource = new Socket();
    public UdpChannel partner;

    public int getLocalPort() {
        return dataSource.socket.getLocalPort();
    }

    @Override
    public void close() {
        dataSource.close();
    }

    /** The channel's UDP socket, bound when opened. */
    public static class Socket {
        private DatagramSocket socket;

        public void open(DataSpec spec) throws UdpException {
            try {
                socket = new DatagramSocket(spec.port);
            } catch (SocketException e) {
                throw new UdpException(e);
            }
        }

        public void close() {
            if (socket != null) {
                socket.close();
            }
        }
    }
}
