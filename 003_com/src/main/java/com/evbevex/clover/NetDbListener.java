package com.evbevex.clover;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Accepts connections on a port and serves each one with its own NetDbConnection thread, which
 * writes the recording it receives beside the database the client names.
 * <p>
 * Start: <code>java com.evbevex.clover.NetDbListener [port]</code>. The port is the argument, or
 * the system property <code>clover.netdb.port</code>, or {@link #DEFAULT_PORT}. It listens on the
 * loopback address unless the system property <code>clover.netdb.host</code> names another. It
 * serves only databases inside the folder <code>clover.netdb.dir</code> names, by default the
 * working folder.
 */
public class NetDbListener implements Runnable {
    public static final int DEFAULT_PORT = 1198;

    private final ServerSocket serverSocket;
    private final File dbDir;
    private final Logger log = Logger.getInstance();

    /**
     * @param port the port to listen on; 0 picks a free one (see {@link #getPort})
     * @param address the address to listen on; null means the loopback address
     * @param dbDir the folder that holds the databases clients may name
     */
    public NetDbListener(int port, InetAddress address, File dbDir) throws IOException {
        serverSocket = new ServerSocket(port, 50, address != null ? address : InetAddress.getByName(null));
        this.dbDir = dbDir;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * Accepts until {@link #close} is called.
     */
    public void run() {
        log.info("NetDb listening on " + serverSocket.getLocalSocketAddress());
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                new Thread(new NetDbConnection(socket, dbDir), "NetDbConnection " + socket.getRemoteSocketAddress()).start();
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    log.error("NetDb accept failed", e);
                }
            }
        }
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("clover.netdb.port", DEFAULT_PORT).intValue();
        String host = System.getProperty("clover.netdb.host");
        new NetDbListener(port, host != null ? InetAddress.getByName(host) : null,
                new File(System.getProperty("clover.netdb.dir", "."))).run();
    }
}
