package com.evbevex.clover;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.util.StringTokenizer;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;

public class NetDbConnection implements Runnable {

    private Socket socket;
    private File dbDir; // the folder that holds every database this server serves
    private int primaryCount;
    private int secondaryCount;
    private int tertiaryCount;
    private int status;

    private String dbFileName;  // name of database

    private String outputFileName;  // name of output file
    // Note: outputFileName consists of the dbFileName concatenated
    //       with the requestId, "_" and the hex time of the request, the
    //       recording name the database loads

    private long requestId;
    private volatile boolean running = true; // connection running status
    private int requestType = 0;
    private int currentRecord;
    private int pendingTag;
    private static int acceptCounter; // no. of connections accepted
    private char currentChar;
    private InetAddress clientAddress;
    private String clientIp;
    private String clientKey;

    private BufferedReader dbReader;
    private DataInputStream input;
    private DataOutputStream output;
    private DataOutputStream dbOutput;

    public final int END_MARKER = -2;

    public final int REQUEST_KEYED = 0;
    public final int REQUEST_STREAM = 1;
    private final int REQUEST_OTHER = 2;

    private static final String CORRUPT_DB_MESSAGE =
            "The Clover database is corrupt. Try deleting it to force Clover to rebuild it.";

    private Logger log = Logger.getInstance();

    /**
     * Creates a NetDbConnection for the specified socket.
     *
     * @param connectedSocket
     * @param dbDir the folder the client's database must lie in; a relative name is taken in it
     */
    public NetDbConnection(Socket connectedSocket, File dbDir) {
        socket = connectedSocket;
        this.dbDir = dbDir;
    }

    /**
     * Runs the NetDbConnection.
     * Reads the request from the client, replies with the element counts and
     * writes the received records to the output file.
     */
    // readInt():  Throws an EOFException if end of stream is detected
    public void run() {


        try {
            clientAddress = socket.getInetAddress();
            log.info("Connection request from " +
                    clientAddress + "\n" +
                    "Processing...");

            // buffered output stream for the replies to the client
            output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));

            // create input stream required for readLong and readInt methods
            input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));

            dbFileName = "";
            StringBuffer currentName = new StringBuffer();

            while (running) {
                try {
                    // first request is a request type.
                    requestType = input.readInt();

                    if (requestType == REQUEST_KEYED) {
                        // second request is a Long(requestId)
                        requestId = input.readLong();
                        // third request is the name of the Clover DB
                        for (; ;) {
                            currentChar = input.readChar();
                            if (currentChar == '\0') { // no more chars in so quit loop
                                break;
                            }
                            currentName.append(currentChar);
                        }
                    }
                    File named = new File(currentName.toString());
                    // complete full db filename; a relative name is taken in dbDir
                    if (!named.isAbsolute()) {
                        named = new File(dbDir, named.getPath());
                    }
                    dbFileName = named.getPath();
                    if (!named.getCanonicalPath().startsWith(dbDir.getCanonicalPath() + File.separator)) {
                        log.error("Refused database outside " + dbDir + ": " + dbFileName);
                        break;
                    }
                    outputFileName = dbFileName + requestId + "_" + Long.toHexString(System.currentTimeMillis());

                    log.info("Accepting " + acceptCounter);
                    acceptCounter++; // display accepted connection and no. of reqs

                    try {
                        // file with the element counts
                        File dbFile = new File(dbFileName);
                        FileInputStream dbStream = new FileInputStream(dbFile);
                        try {
                            readElementCounts(new BufferedReader(new InputStreamReader(
                                    new GZIPInputStream(dbStream), "UTF-8")));  // read in the hashtable sizes
                        } finally {
                            dbStream.close();
                        }
                    } catch (IOException e) {
                        // Unable to read database file, so use default values.
                        log.info("Database file not found: default values implemented");
                        // Implement default values
                        primaryCount = 100000;
                        secondaryCount = 300000;
                        tertiaryCount = 100000;
                    }

                    // write values using writeInt:
                    output.writeInt(primaryCount);      // write primaryCount
                    output.writeInt(secondaryCount);    // write secondaryCount
                    output.writeInt(tertiaryCount);   //  write tertiaryCount
                    output.writeInt(END_MARKER);   // write END_MARKER
                    output.flush();

                    // set up the zlib stream (dbOutput) for writing the recording in the
                    // layout the database reads: version, the three counts, then the hits
                    dbOutput = new DataOutputStream(new DeflaterOutputStream(new BufferedOutputStream(
                            new FileOutputStream(outputFileName))));

                    // write requestId as first Long to outputstream dbOutput
                    long writeRequestId = input.readLong();
                    dbOutput.writeLong(writeRequestId);
                    dbOutput.writeInt(primaryCount);
                    dbOutput.writeInt(secondaryCount);
                    dbOutput.writeInt(tertiaryCount);

                    while ((currentRecord = input.readInt()) != END_MARKER) {
                        // write data using writeInt
                        dbOutput.writeInt(currentRecord);
                    } // end of while

                    requestType = REQUEST_STREAM;
                } catch (EOFException e1) {
                    log.info("Input error \nInvalid connection, request not processed");
                    break;
                }

                if (requestType == REQUEST_STREAM) {
                    // copies records until the stream ends
                    while (running) {
                        // if the current record is not an end of stream
                        // indicator then write the data
                        if ((currentRecord = input.readInt()) != END_MARKER) {
                            dbOutput.writeInt(currentRecord);
                        }
                    } // end of while
                }
            } // end of while
        } catch (IOException e) {
            log.info("Invalid NetDb connection request refused");
        }

        // end by closing the recording (which finishes the zlib stream) and the socket
        if (dbOutput != null) {
            try {
                dbOutput.close();
            } catch (IOException e) {
                log.error("Could not write the recording file " + outputFileName, e);
            }
        }
        try {
            socket.close();
        } catch (IOException e) {
            System.out.println("meh");
        }
    }

    /**
     * Converts the source IP address to a reference key. It simply
     * concatenates each section of the IP address, in the
     * following form: 203.0.113.7 -> 20301137
     *
     * @param inet source of the incoming request.
     */
    private String ipToKey(InetAddress inet) {
        clientIp = inet.getHostAddress();
        clientKey = "";

        StringTokenizer tokens = new StringTokenizer(clientIp, ".");
        while (tokens.hasMoreTokens()) {
            String ip = tokens.nextToken();
            clientKey = clientKey + ip;
        }

        return clientKey;
    }

    /**
     * Provides a public method to terminate the run loop.
     */
    public void stop() {
        running = false;
    }

    /**
     * Reads the element counts from the Clover DB: the three lines after the format id and
     * version lines of its gzip text.
     *
     * @throws IOException When the Database file cannot be read
     */
    private void readElementCounts(BufferedReader reader) throws IOException {
        try {
            reader.readLine(); // format id
            reader.readLine(); // format version
            primaryCount = Integer.parseInt(reader.readLine());
            secondaryCount = Integer.parseInt(reader.readLine());
            tertiaryCount = Integer.parseInt(reader.readLine());
        } catch (NumberFormatException e) {
            log.debug("Problem reading database. Attempting to read element counts but got ", e);
            throw new IOException(CORRUPT_DB_MESSAGE);
        } finally {
            reader.close();
        }
    }
}
