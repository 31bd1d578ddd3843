// Stand-in for tests: a small RTMP application server on loopback. It answers calls (add, callClient,
// createStream), calls the client, keeps remote shared objects (AMF0 and AMF3) and checks the client's
// SWF verification answer. AMF is decoded and encoded with BlazeDS, every answer is computed from what
// is received. Not part of the library.
package rtmpstub;

import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.ASObject;
import flex.messaging.io.amf.Amf0Input;
import flex.messaging.io.amf.Amf0Output;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

/**
 * Stand-in RTMP application server for tests. {@code new RtmpAppServer().start()} listens on a free
 * loopback port ({@link #getPort()}); {@link #close()} stops it and drops every connection.
 */
@SuppressWarnings("unchecked")
public final class RtmpAppServer implements AutoCloseable {

    private static final int HANDSHAKE_SIZE = 1536;
    private static final int CSID_CONTROL = 2;
    private static final int CSID_COMMAND = 3;
    private static final int SERVER_CHUNK_SIZE = 4096;
    private static final int SERVER_WINDOW = 2500000;

    private final byte[] swfHash;
    private final int swfSize;
    private final SecureRandom random = new SecureRandom();
    private final List<Conn> conns = new CopyOnWriteArrayList<>();
    private final Map<String, SharedObj> sharedObjects = new HashMap<>();
    private ServerSocket serverSocket;
    private Boolean swfVerified;

    /** A server that sends no SWF verification request. */
    public RtmpAppServer() {
        this(null, 0);
    }

    /** A server that sends a SWF verification request (ping 26) after each connect and checks the answer. */
    public RtmpAppServer(final byte[] swfHash, final int swfSize) {
        this.swfHash = swfHash == null ? null : swfHash.clone();
        this.swfSize = swfSize;
    }

    /** Listens on a free loopback port. */
    public RtmpAppServer start() throws IOException {
        return start(0);
    }

    /** Listens on the given loopback port (0: a free one). */
    public RtmpAppServer start(final int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        final Thread t = new Thread(this::acceptLoop, "rtmpstub-accept");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void close() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        }
        catch (final IOException ignored) {
        }
        for (final Conn c : conns) {
            c.shutdown();
        }
    }

    /** Whether the last SWF verification answer (ping 27) matched; null before any answer. */
    public synchronized Boolean swfVerified() {
        return swfVerified;
    }

    /** Waits up to timeoutMillis for a SWF verification answer; null if none came. */
    public synchronized Boolean awaitSwfVerified(final long timeoutMillis) throws InterruptedException {
        final long end = System.currentTimeMillis() + timeoutMillis;
        for (long left = timeoutMillis; swfVerified == null && left > 0; left = end - System.currentTimeMillis()) {
            wait(left);
        }
        return swfVerified;
    }

    /** A copy of a shared object's properties, or null when no client uses it. */
    public Map<String, Object> sharedObjectData(final String name) {
        synchronized (sharedObjects) {
            final SharedObj so = sharedObjects.get(name);
            return so == null ? null : new LinkedHashMap<>(so.data);
        }
    }

    /** A shared object's version (rises by one on every change), or -1 when no client uses it. */
    public int sharedObjectVersion(final String name) {
        synchronized (sharedObjects) {
            final SharedObj so = sharedObjects.get(name);
            return so == null ? -1 : so.version;
        }
    }

    private synchronized void setSwfVerified(final boolean ok) {
        swfVerified = ok;
        notifyAll();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket s = serverSocket.accept();
                final Conn c = new Conn(s);
                conns.add(c);
                final Thread t = new Thread(c, "rtmpstub-conn");
                t.setDaemon(true);
                t.start();
            }
            catch (final IOException e) {
                return;
            }
        }
    }

    static SerializationContext context() {
        final SerializationContext ctx = new SerializationContext();
        ctx.instantiateTypes = false;
        ctx.createASObjectForMissingType = true;
        ctx.allowXml = true;
        return ctx;
    }

    static ASObject info(final String level, final String code, final String description) {
        final ASObject o = new ASObject();
        o.put("level", level);
        o.put("code", code);
        o.put("description", description);
        return o;
    }

    private static byte[] hmacSha256(final byte[] key, final byte[] data) {
        try {
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        }
        catch (final Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static int int32(final byte[] b, final int off) {
        return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
    }

    private static byte[] int32(final int v) {
        return new byte[] {(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
    }

    // ---------------------------------------------------------------- shared objects

    /** One remote shared object: properties, version and the subscribed connections. */
    private static final class SharedObj {
        final Map<String, Object> data = new LinkedHashMap<>();
        final List<Conn> subscribers = new ArrayList<>();
        int version;
        int flags;
    }

    /** One event of a shared object message. */
    private static final class SoEvent {
        final int type;
        final String key;
        final Object value; // change: the value; send: the argument list
        SoEvent(final int type, final String key, final Object value) {
            this.type = type;
            this.key = key;
            this.value = value;
        }
    }

    // ---------------------------------------------------------------- one connection

    private final class Conn implements Runnable {
        private final Socket socket;
        private final OutputStream out;
        private final Map<Integer, InState> inStates = new HashMap<>();
        private final Map<Integer, int[]> outHeaders = new HashMap<>(); // csid -> {timestamp, delta, length, type, streamId}
        private final Map<Integer, BiConsumer<Boolean, Object>> pendingCalls = new HashMap<>();
        private final Map<String, Boolean> soEncodings = new HashMap<>(); // SO name -> AMF3
        private final long start = System.currentTimeMillis();
        private long bytesIn;
        private long lastAck;
        private int inChunkSize = 128;
        private int outChunkSize = 128;
        private int inWindow;
        private int outWindow;
        private int nextStreamId = 1;
        private int nextTransactionId = 1000;
        private byte[] s1;

        Conn(final Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        void shutdown() {
            try {
                socket.close();
            }
            catch (final IOException ignored) {
            }
        }

        @Override
        public void run() {
            try {
                final DataInputStream in = new DataInputStream(new BufferedInputStream(new FilterInputStream(socket.getInputStream()) {
                    @Override
                    public int read() throws IOException {
                        final int b = super.read();
                        if (b >= 0) {
                            bytesIn++;
                        }
                        return b;
                    }

                    @Override
                    public int read(final byte[] b, final int off, final int len) throws IOException {
                        final int n = super.read(b, off, len);
                        if (n > 0) {
                            bytesIn += n;
                        }
                        return n;
                    }
                }));
                handshake(in);
                while (true) {
                    readChunk(in);
                    if (inWindow > 0 && bytesIn - lastAck >= inWindow) {
                        lastAck = bytesIn;
                        sendMessage(CSID_CONTROL, 3, 0, int32((int) bytesIn));
                    }
                }
            }
            catch (final IOException e) {
                // connection closed
            }
            finally {
                conns.remove(this);
                releaseAll();
                shutdown();
            }
        }

        private void handshake(final DataInputStream in) throws IOException {
            in.readUnsignedByte(); // C0: version
            final byte[] c1 = new byte[HANDSHAKE_SIZE];
            in.readFully(c1);
            s1 = new byte[HANDSHAKE_SIZE];
            random.nextBytes(s1);
            System.arraycopy(int32((int) (System.currentTimeMillis() / 1000)), 0, s1, 0, 4);
            Arrays.fill(s1, 4, 8, (byte) 0);
            final ByteArrayOutputStream s = new ByteArrayOutputStream(1 + 2 * HANDSHAKE_SIZE);
            s.write(3); // S0
            s.write(s1);
            s.write(c1); // S2 echoes C1
            synchronized (this) {
                out.write(s.toByteArray());
                out.flush();
            }
            in.readFully(new byte[HANDSHAKE_SIZE]); // C2
        }

        // ------------------------------------------------------------ chunk stream, reading

        private final class InState {
            int timestamp;
            int delta;
            int length;
            int type;
            int streamId;
            boolean extended;
            byte[] buf;
            int got;
        }

        private void readChunk(final DataInputStream in) throws IOException {
            final int b0 = in.readUnsignedByte();
            final int fmt = b0 >> 6;
            int csid = b0 & 0x3f;
            if (csid == 0) {
                csid = 64 + in.readUnsignedByte();
            }
            else if (csid == 1) {
                final int lo = in.readUnsignedByte();
                csid = 64 + lo + (in.readUnsignedByte() << 8);
            }
            final InState s = inStates.computeIfAbsent(csid, k -> new InState());
            long ts = 0;
            if (fmt <= 2) {
                ts = read24(in);
            }
            if (fmt <= 1) {
                s.length = read24(in);
                s.type = in.readUnsignedByte();
            }
            if (fmt == 0) {
                s.streamId = Integer.reverseBytes(in.readInt()); // little endian
            }
            if (fmt <= 2) {
                s.extended = ts == 0xffffff;
            }
            if (s.extended) {
                ts = in.readInt() & 0xffffffffL; // also on type 3 chunks after an extended header
            }
            if (fmt != 3 || s.buf == null) { // a new message
                if (fmt == 0) {
                    s.timestamp = (int) ts;
                    s.delta = 0;
                }
                else if (fmt != 3) {
                    s.delta = (int) ts;
                    s.timestamp += s.delta;
                }
                else {
                    s.timestamp += s.delta;
                }
                s.buf = new byte[s.length];
                s.got = 0;
            }
            final int n = Math.min(inChunkSize, s.length - s.got);
            in.readFully(s.buf, s.got, n);
            s.got += n;
            if (s.got == s.length) {
                final byte[] body = s.buf;
                s.buf = null;
                onMessage(s.type, s.streamId, body);
            }
        }

        private int read24(final DataInputStream in) throws IOException {
            return (in.readUnsignedByte() << 16) | (in.readUnsignedByte() << 8) | in.readUnsignedByte();
        }

        // ------------------------------------------------------------ chunk stream, writing

        /** Writes one message in chunks, with the smallest header the last one on its chunk stream allows. */
        synchronized void sendMessage(final int csid, final int type, final int streamId, final byte[] body) throws IOException {
            final int timestamp = (int) (System.currentTimeMillis() - start);
            final int[] last = outHeaders.get(csid);
            final int fmt;
            if (last == null || last[4] != streamId || timestamp < last[0]) {
                fmt = 0;
            }
            else if (last[2] != body.length || last[3] != type) {
                fmt = 1;
            }
            else if (last[1] != timestamp - last[0]) {
                fmt = 2;
            }
            else {
                fmt = 3;
            }
            final int tsField = fmt == 0 ? timestamp : timestamp - (last == null ? 0 : last[0]);
            final boolean extended = tsField >= 0xffffff;
            outHeaders.put(csid, new int[] {timestamp, fmt == 0 ? -1 : tsField, body.length, type, streamId});

            final ByteArrayOutputStream b = new ByteArrayOutputStream(body.length + 32);
            writeBasicHeader(b, fmt, csid);
            if (fmt <= 2) {
                write24(b, extended ? 0xffffff : tsField);
            }
            if (fmt <= 1) {
                write24(b, body.length);
                b.write(type);
            }
            if (fmt == 0) {
                b.write(int32(Integer.reverseBytes(streamId)), 0, 4);
            }
            if (extended) {
                b.write(int32(tsField), 0, 4);
            }
            for (int off = 0; off < body.length || off == 0; off += outChunkSize) {
                if (off > 0) {
                    writeBasicHeader(b, 3, csid);
                    if (extended) {
                        b.write(int32(tsField), 0, 4);
                    }
                }
                b.write(body, off, Math.min(outChunkSize, body.length - off));
                if (body.length == 0) {
                    break;
                }
            }
            out.write(b.toByteArray());
            out.flush();
        }

        private void writeBasicHeader(final ByteArrayOutputStream b, final int fmt, final int csid) {
            if (csid < 64) {
                b.write((fmt << 6) | csid);
            }
            else if (csid < 320) {
                b.write(fmt << 6);
                b.write(csid - 64);
            }
            else {
                b.write((fmt << 6) | 1);
                b.write((csid - 64) & 0xff);
                b.write((csid - 64) >> 8);
            }
        }

        private void write24(final ByteArrayOutputStream b, final int v) {
            b.write(v >>> 16);
            b.write(v >>> 8);
            b.write(v);
        }

        private void sendUserControl(final int event, final byte[] data) throws IOException {
            final byte[] body = new byte[2 + data.length];
            body[0] = (byte) (event >> 8);
            body[1] = (byte) event;
            System.arraycopy(data, 0, body, 2, data.length);
            sendMessage(CSID_CONTROL, 4, 0, body);
        }

        // ------------------------------------------------------------ messages

        private void onMessage(final int type, final int streamId, final byte[] body) throws IOException {
            switch (type) {
                case 1: // set chunk size
                    inChunkSize = int32(body, 0) & 0x7fffffff;
                    break;
                case 2: // abort
                    final InState s = inStates.get(int32(body, 0));
                    if (s != null) {
                        s.buf = null;
                    }
                    break;
                case 4:
                    onUserControl(body);
                    break;
                case 5: // window acknowledgement size
                    inWindow = int32(body, 0);
                    break;
                case 6: // set peer bandwidth: answer with our window when it changes
                    final int size = int32(body, 0);
                    if (size != outWindow) {
                        outWindow = size;
                        sendMessage(CSID_CONTROL, 5, 0, int32(size));
                    }
                    break;
                case 16:
                    onSharedObject(body, true);
                    break;
                case 19:
                    onSharedObject(body, false);
                    break;
                case 17:
                    onCommand(body, true, streamId);
                    break;
                case 20:
                    onCommand(body, false, streamId);
                    break;
                default: // acknowledgements, media, data: nothing to do
                    break;
            }
        }

        private void onUserControl(final byte[] body) throws IOException {
            final int event = ((body[0] & 0xff) << 8) | (body[1] & 0xff);
            if (event == 6) { // ping request: answer with the same timestamp
                sendUserControl(7, Arrays.copyOfRange(body, 2, 6));
            }
            else if (event == 27 && swfHash != null) {
                final byte[] answer = Arrays.copyOfRange(body, 2, body.length);
                final ByteArrayOutputStream expected = new ByteArrayOutputStream(42);
                expected.write(1);
                expected.write(1);
                expected.write(int32(swfSize), 0, 4);
                expected.write(int32(swfSize), 0, 4);
                final byte[] key = Arrays.copyOfRange(s1, HANDSHAKE_SIZE - 32, HANDSHAKE_SIZE);
                expected.write(hmacSha256(key, swfHash), 0, 32);
                setSwfVerified(Arrays.equals(answer, expected.toByteArray()));
            }
        }

        private List<Object> readValues(final byte[] body, final int offset) throws IOException {
            final Amf0Input in = new Amf0Input(context());
            in.setInputStream(new ByteArrayInputStream(body, offset, body.length - offset));
            final List<Object> values = new ArrayList<>();
            try {
                while (in.available() > 0) {
                    values.add(in.readObject());
                }
            }
            catch (final ClassNotFoundException e) {
                throw new IOException(e);
            }
            return values;
        }

        /** Sends a command (type 20, or 17 with its 0x00 prefix and AMF3 values when amf3). */
        void sendCommand(final boolean amf3, final int streamId, final Object... values) throws IOException {
            final ByteArrayOutputStream b = new ByteArrayOutputStream();
            if (amf3) {
                b.write(0);
            }
            final Amf0Output o = new Amf0Output(context());
            o.setOutputStream(b);
            o.setAvmPlus(amf3);
            for (final Object v : values) {
                o.writeObject(v);
            }
            o.flush();
            sendMessage(CSID_COMMAND, amf3 ? 17 : 20, streamId, b.toByteArray());
        }

        private void onCommand(final byte[] body, final boolean amf3, final int streamId) throws IOException {
            final List<Object> v = readValues(body, amf3 ? 1 : 0);
            if (v.isEmpty() || !(v.get(0) instanceof String)) {
                return;
            }
            final String name = (String) v.get(0);
            final double txn = v.size() > 1 && v.get(1) instanceof Number ? ((Number) v.get(1)).doubleValue() : 0;
            final Object commandObject = v.size() > 2 ? v.get(2) : null;
            final List<Object> args = v.size() > 3 ? v.subList(3, v.size()) : new ArrayList<>();
            switch (name) {
                // Every connect succeeds here, because the app name, tcUrl and every other command
                // object field except objectEncoding are ignored. A media server, by contrast, can
                // refuse a connect with NetConnection.Connect.Rejected.
                case "connect": {
                    final Object enc = commandObject instanceof Map ? ((Map<?, ?>) commandObject).get("objectEncoding") : null;
                    final double objectEncoding = enc instanceof Number ? ((Number) enc).doubleValue() : 0;
                    sendMessage(CSID_CONTROL, 5, 0, int32(SERVER_WINDOW));
                    sendMessage(CSID_CONTROL, 6, 0, new byte[] {(byte) (SERVER_WINDOW >>> 24), (byte) (SERVER_WINDOW >>> 16),
                            (byte) (SERVER_WINDOW >>> 8), (byte) SERVER_WINDOW, 2});
                    final ASObject props = new ASObject();
                    props.put("fmsVer", "FMS/3,5,7,7009");
                    props.put("capabilities", 31.0);
                    final ASObject info = info("status", "NetConnection.Connect.Success", "Connection succeeded.");
                    info.put("objectEncoding", objectEncoding);
                    sendCommand(amf3, streamId, "_result", txn, props, info);
                    sendMessage(CSID_CONTROL, 1, 0, int32(SERVER_CHUNK_SIZE));
                    outChunkSize = SERVER_CHUNK_SIZE;
                    if (swfHash != null) {
                        sendUserControl(26, new byte[] {0});
                    }
                    break;
                }
                case "createStream":
                    sendCommand(amf3, streamId, "_result", txn, null, (double) nextStreamId++);
                    break;
                case "add": {
                    double sum = 0;
                    for (final Object a : args) {
                        if (a instanceof Number) {
                            sum += ((Number) a).doubleValue();
                        }
                    }
                    sendCommand(amf3, streamId, "_result", txn, null, sum);
                    break;
                }
                case "callClient": {
                    // calls args[0] on the client with the other arguments; its answer becomes ours
                    final double id = nextTransactionId++;
                    final List<Object> call = new ArrayList<>();
                    call.add(args.isEmpty() ? null : args.get(0));
                    call.add(id);
                    call.add(null);
                    call.addAll(args.subList(Math.min(1, args.size()), args.size()));
                    synchronized (pendingCalls) {
                        pendingCalls.put((int) id, (error, answer) -> {
                            try {
                                if (txn != 0) {
                                    sendCommand(amf3, streamId, error ? "_error" : "_result", txn, null, answer);
                                }
                            }
                            catch (final IOException ignored) {
                            }
                        });
                    }
                    sendCommand(amf3, streamId, call.toArray());
                    break;
                }
                case "_result":
                case "_error": {
                    final BiConsumer<Boolean, Object> callback;
                    synchronized (pendingCalls) {
                        callback = pendingCalls.remove((int) txn);
                    }
                    if (callback != null) {
                        callback.accept(name.equals("_error"), args.isEmpty() ? null : args.get(0));
                    }
                    break;
                }
                default:
                    // notifications (transaction 0: deleteStream, closeStream, publish, ...) get no answer
                    if (txn != 0) {
                        sendCommand(amf3, streamId, "_error", txn, null,
                                info("error", "NetConnection.Call.Failed", "Method not found (" + name + ")."));
                    }
                    break;
            }
        }

        // ------------------------------------------------------------ shared objects

        private void onSharedObject(final byte[] body, final boolean amf3) throws IOException {
            final ByteArrayInputStream bytes = new ByteArrayInputStream(body, amf3 ? 1 : 0, body.length - (amf3 ? 1 : 0));
            final Amf0Input in = new Amf0Input(context()); // one AMF context for the whole message
            in.setInputStream(bytes);
            final String name = in.readUTF();
            in.readInt(); // the client's version
            final int flags = in.readInt();
            in.readInt(); // reserved
            final Map<Conn, List<SoEvent>> replies = new LinkedHashMap<>();
            synchronized (sharedObjects) {
                SharedObj so = sharedObjects.get(name);
                while (bytes.available() > 0) {
                    final int type = in.readUnsignedByte();
                    final int length = in.readInt();
                    final int end = bytes.available() - length;
                    String key = null;
                    final List<Object> values = new ArrayList<>();
                    try {
                        if (type == 3 || type == 10) {
                            key = in.readUTF();
                        }
                        while (bytes.available() > end) {
                            values.add(in.readObject());
                        }
                    }
                    catch (final ClassNotFoundException e) {
                        throw new IOException(e);
                    }
                    if (type == 1) { // use
                        if (so == null) {
                            so = new SharedObj();
                            so.flags = flags;
                            sharedObjects.put(name, so);
                        }
                        if (!so.subscribers.contains(this)) {
                            so.subscribers.add(this);
                        }
                        soEncodings.put(name, amf3);
                        final List<SoEvent> events = replies.computeIfAbsent(this, k -> new ArrayList<>());
                        events.add(new SoEvent(11, null, null));
                        events.add(new SoEvent(8, null, null));
                        for (final Map.Entry<String, Object> e : so.data.entrySet()) {
                            events.add(new SoEvent(4, e.getKey(), e.getValue()));
                        }
                    }
                    else if (so == null || !so.subscribers.contains(this)) {
                        continue; // not connected to this shared object
                    }
                    else if (type == 2) { // release
                        release(name, so);
                    }
                    else if (type == 3 || type == 10) { // request change, request remove
                        if (type == 3) {
                            so.data.put(key, values.isEmpty() ? null : values.get(0));
                        }
                        else {
                            so.data.remove(key);
                        }
                        so.version++;
                        for (final Conn c : so.subscribers) {
                            // a change is accepted to its requester; a remove is a remove to every client
                            final SoEvent e = type == 10 ? new SoEvent(9, key, null)
                                    : c == this ? new SoEvent(5, key, null) : new SoEvent(4, key, so.data.get(key));
                            replies.computeIfAbsent(c, k -> new ArrayList<>()).add(e);
                        }
                    }
                    else if (type == 6 && !values.isEmpty()) { // send message: to every client connected, the sender too
                        final SoEvent e = new SoEvent(6, String.valueOf(values.get(0)), values.subList(1, values.size()));
                        for (final Conn c : so.subscribers) {
                            replies.computeIfAbsent(c, k -> new ArrayList<>()).add(e);
                        }
                    }
                }
                for (final Map.Entry<Conn, List<SoEvent>> r : replies.entrySet()) {
                    r.getKey().sendSharedObject(name, so.version, so.flags, r.getValue()); // replies imply a use
                }
            }
        }

        private void release(final String name, final SharedObj so) {
            so.subscribers.remove(this);
            soEncodings.remove(name);
            if (so.subscribers.isEmpty() && so.flags == 0) {
                sharedObjects.remove(name); // a temporary shared object ends with its last client
            }
        }

        private void releaseAll() {
            synchronized (sharedObjects) {
                for (final String name : new ArrayList<>(soEncodings.keySet())) {
                    final SharedObj so = sharedObjects.get(name);
                    if (so != null) {
                        release(name, so);
                    }
                }
            }
        }

        /** Sends a shared object message in the encoding this connection used for that object (19 or 16). */
        void sendSharedObject(final String name, final int version, final int flags, final List<SoEvent> events) {
            final boolean amf3 = Boolean.TRUE.equals(soEncodings.get(name));
            try {
                final ByteArrayOutputStream b = new ByteArrayOutputStream();
                if (amf3) {
                    b.write(0);
                }
                final Amf0Output o = new Amf0Output(context()); // one AMF context for the whole message
                o.setOutputStream(b);
                o.setAvmPlus(amf3);
                o.writeUTF(name);
                o.writeInt(version);
                o.writeInt(flags);
                o.writeInt(0);
                final List<Integer> lengthAt = new ArrayList<>();
                for (final SoEvent e : events) {
                    o.writeByte(e.type);
                    o.writeInt(0); // length, set below
                    o.flush();
                    final int dataStart = b.size();
                    if (e.type == 4) {
                        o.writeUTF(e.key);
                        o.writeObject(e.value);
                    }
                    else if (e.type == 5 || e.type == 9) {
                        o.writeUTF(e.key);
                    }
                    else if (e.type == 6) {
                        o.writeObject(e.key);
                        for (final Object a : (List<?>) e.value) {
                            o.writeObject(a);
                        }
                    }
                    o.flush();
                    lengthAt.add(dataStart);
                    lengthAt.add(b.size() - dataStart);
                }
                final byte[] body = b.toByteArray();
                for (int i = 0; i < lengthAt.size(); i += 2) {
                    System.arraycopy(int32(lengthAt.get(i + 1)), 0, body, lengthAt.get(i) - 4, 4);
                }
                sendMessage(CSID_COMMAND, amf3 ? 16 : 19, 0, body);
            }
            catch (final IOException e) {
                shutdown();
            }
        }
    }
}
