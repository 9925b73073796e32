/*
 * Tests the Thrift structs and services over TBinaryProtocol under plain JUnit. Four structs are
 * written into one memory buffer and read back in the same order, followed by a hand-written
 * AuthToken that carries a field the reader does not know. serve() runs a processor on a loopback
 * socket, and the service tests call authDevice and authorize through the generated clients. A raw
 * call with an unknown method name must come back as a TApplicationException with UNKNOWN_METHOD.
 */
package com.amazon.whisperlink.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.transport.TMemoryBuffer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.junit.After;
import org.junit.Test;

/**
 * The structs and services travel intact through TBinaryProtocol.
 */
public class ThriftWireTest {
    /**
     * Kept in a field so that tearDown can close it; the serving thread then gets an exception and
     * ends.
     */
    private TServerSocket server;

    @After
    public void tearDown() {
        if (server != null) {
            server.close();
        }
    }

    /**
     * Keys are level numbers as strings and values are proof text. A new map is built for each
     * call, so equality checks compare contents.
     */
    private static Map<String, String> levels() {
        Map<String, String> levels = new HashMap<String, String>();
        levels.put("100", "guest proof");
        levels.put("1337", "account proof");
        return levels;
    }

    /**
     * Serves one connection with the processor on 127.0.0.1 and gives a protocol connected to it.
     */
    private TProtocol serve(final TProcessor processor) throws Exception {
        // Port 0 lets the system choose a free port, which getLocalPort reads back below.
        server = new TServerSocket(new java.net.InetSocketAddress("127.0.0.1", 0));
        server.listen();
        Thread thread = new Thread(() -> {
            try {
                TTransport accepted = server.accept();
                TProtocol protocol = new TBinaryProtocol(accepted);
                // The loop serves call after call on one connection until process returns false or
                // the socket closes.
                while (processor.process(protocol, protocol)) {
                }
            } catch (Exception closed) {
            }
        });
        thread.setDaemon(true);
        thread.start();
        TSocket socket = new TSocket("127.0.0.1", server.getServerSocket().getLocalPort());
        // listen() has already run, so this open() can connect even if the thread has not yet
        // reached accept().
        socket.open();
        return new TBinaryProtocol(socket);
    }

    @Test
    public void structsTravelIntactAndSkipUnknownFields() throws Exception {
        TMemoryBuffer buffer = new TMemoryBuffer(256);
        TProtocol protocol = new TBinaryProtocol(buffer);
        AuthParameters params = new AuthParameters(levels(), 42L);
        params.setUseManualApproval(true);
        AuthToken token = new AuthToken("hash", 7L);
        token.setVerifiedData("sid:x,aa:1");
        ReturnAuthParameters ret = new ReturnAuthParameters(levels(), -9L, "secret", "fingerprint");
        AuthResult result = new AuthResult(AuthResultCode.INVALID_NONCE, 1000);
        // The buffer is read in the same order it is written, so these writes and the reads below
        // must stay in the same sequence.
        params.write(protocol);
        token.write(protocol);
        ret.write(protocol);
        result.write(protocol);
        // A struct from a newer peer, with a field this reader does not know.
        protocol.writeStructBegin(new TStruct("AuthToken"));
        // AuthToken has no field 99, so the reader must skip this string. Field 2 is nonce, and it
        // must still be read.
        protocol.writeFieldBegin(new TField("future", TType.STRING, (short) 99));
        protocol.writeString("ignored");
        protocol.writeFieldEnd();
        protocol.writeFieldBegin(new TField("nonce", TType.I64, (short) 2));
        protocol.writeI64(5L);
        protocol.writeFieldEnd();
        protocol.writeFieldStop();
        protocol.writeStructEnd();

        AuthParameters readParams = new AuthParameters();
        readParams.read(protocol);
        AuthToken readToken = new AuthToken();
        readToken.read(protocol);
        ReturnAuthParameters readRet = new ReturnAuthParameters();
        readRet.read(protocol);
        AuthResult readResult = new AuthResult();
        readResult.read(protocol);
        AuthToken newer = new AuthToken();
        newer.read(protocol);
        assertEquals(params, readParams);
        assertEquals(token, readToken);
        assertEquals(ret, readRet);
        assertEquals(result, readResult);
        assertEquals(5L, newer.nonce);
        // No hashedSecret was written in the hand-made struct, so it stays null after the read.
        assertEquals(null, newer.hashedSecret);
    }

    @Test
    public void authDeviceCallReachesTheService() throws Exception {
        final Device caller = new Device();
        caller.uuid = "caller";
        caller.friendlyName = "phone";
        // The device type and a route map are set, so the equality check below also covers
        // optional fields and nested structs.
        caller.setDeviceType(3);
        Route route = new Route();
        route.setIpv4("127.0.0.1");
        route.setSecurePort(4000);
        caller.putToRoutes("inet", route);
        final Map<String, Object> seen = new HashMap<String, Object>();
        TProtocol protocol = serve(new AuthDaemonExternal.Processor<AuthDaemonExternal.Iface>(
                (params, from) -> {
                    seen.put("params", params);
                    seen.put("from", from);
                    // The reply echoes the received levels, so the client's answer matches only if
                    // the map survived both directions.
                    return new ReturnAuthParameters(params.levels, 11L, "secret", "print");
                }));
        AuthDaemonExternal.Client client = new AuthDaemonExternal.Client.Factory().getClient(protocol);
        AuthParameters params = new AuthParameters(levels(), 3L);
        ReturnAuthParameters answer = client.authDevice(params, caller);
        assertEquals(new ReturnAuthParameters(levels(), 11L, "secret", "print"), answer);
        assertEquals(params, seen.get("params"));
        // The Device the server received must equal the one sent, routes map included.
        assertEquals(caller, seen.get("from"));
    }

    @Test
    public void authServiceAnswersAndRefusesUnknownMethods() throws Exception {
        final Description[] seen = new Description[1];
        TProtocol protocol = serve(new AuthService.Processor<AuthService.Iface>((from, to) -> {
            seen[0] = to;
            return new AuthResult(AuthResultCode.SUCCESS, 1000);
        }));
        Description to = new Description();
        to.sid = "some.service";
        to.accessLevel = AccessLevel.HOUSEHOLD.getValue();
        to.setVersion((short) 3);
        AuthResult result = new AuthService.Client.Factory().getClient(protocol).authorize(new Device(), to);
        assertEquals(new AuthResult(AuthResultCode.SUCCESS, 1000), result);
        // The Description is compared through its toString text.
        assertEquals(to.toString(), seen[0].toString());

        // The raw call reuses the connection the client already used; serve() keeps processing, so
        // seqid 9 is answered on the same socket.
        protocol.writeMessageBegin(new TMessage("unknown", TMessageType.CALL, 9));
        protocol.writeStructBegin(new TStruct("unknown_args"));
        protocol.writeFieldStop();
        protocol.writeStructEnd();
        protocol.writeMessageEnd();
        // Flushing sends the buffered message bytes before the reply is read.
        protocol.getTransport().flush();
        TMessage reply = protocol.readMessageBegin();
        assertEquals(TMessageType.EXCEPTION, reply.type);
        // After an EXCEPTION message header, the body is a TApplicationException struct, which
        // this reads.
        TApplicationException error = TApplicationException.read(protocol);
        assertEquals(TApplicationException.UNKNOWN_METHOD, error.getType());
    }
}
