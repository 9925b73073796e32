/*
 * Defines one remote call, authorize, which sends a Device and a Description and returns an
 * AuthResult over Thrift protocols. Client writes a CALL message with an incremented sequence id
 * and the argument struct, then blocks until it has read the reply and matched its sequence id. On
 * the other side, Processor reads the message header, decodes the same argument struct, invokes
 * the Iface implementation and writes a REPLY carrying the result struct. authorize_args and
 * authorize_result are the wire envelopes both sides share, so their field ids (1 and 2 for
 * arguments, 0 for the result) must agree on client and server.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

public class AuthService {
    public interface Iface {

        /**
         * Authorizes traffic from the given device to the given endpoint.
         *
         * @param from calling device
         * @param to endpoint description
         * @return the authorization result
         */
        public AuthResult authorize(Device from, Description to) throws TException;
    }

    /**
     * seqid_ and both protocols are instance state shared by every call, and each call writes its
     * whole request and reads its whole reply before returning.
     */
    public static class Client implements Iface, TServiceClient {
        public Client(TProtocol iprot, TProtocol oprot) {
            iprot_ = iprot;
            oprot_ = oprot;
        }

        protected TProtocol iprot_;
        protected TProtocol oprot_;
        /**
         * Holds the id of the last request sent; it is pre-incremented per call, so the first call
         * sends 1 and the reply must carry 1 back.
         */
        protected int seqid_;

        public TProtocol getInputProtocol() {
            return this.iprot_;
        }

        public TProtocol getOutputProtocol() {
            return this.oprot_;
        }

        public AuthResult authorize(Device from, Description to) throws TException
        {
            // The pre-increment makes the id written here the same value that is later compared
            // against the reply's seqid.
            oprot_.writeMessageBegin(new TMessage("authorize", TMessageType.CALL, ++seqid_));
            authorize_args args = new authorize_args();
            args.from = from;
            args.to = to;
            args.write(oprot_);
            oprot_.writeMessageEnd();
            // Flushing pushes the buffered request onto the transport; without it, the read below
            // could wait for a reply to a request that was never sent.
            oprot_.getTransport().flush();

            TMessage __tmsg = iprot_.readMessageBegin();
            // A server-side failure arrives as an EXCEPTION message whose body is a
            // TApplicationException; it is decoded, the message is closed and it is rethrown to
            // the caller.
            if (__tmsg.type == TMessageType.EXCEPTION) {
                TApplicationException x = TApplicationException.read(iprot_);
                iprot_.readMessageEnd();
                throw x;
            }
            // A reply with any other id belongs to a different request (for example, id 3 sent but
            // 2 received), so it is rejected rather than decoded as this call's result.
            if (__tmsg.seqid != seqid_) {
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "authorize failed: out of sequence response");
            }
            authorize_result result = new authorize_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            // A null success means the reply struct held no field 0 of struct type, so there is no
            // value to return.
            if (result.success != null) {
                return result.success;
            }
            throw new TApplicationException(TApplicationException.MISSING_RESULT, "authorize failed: unknown result");
        }

        /**
         * The single-protocol form uses the same protocol for both reading and writing.
         */
        public static class Factory implements TServiceClientFactory<Client> {
            @Override
            public Client getClient(TProtocol prot) {
                return new Client(prot, prot);
            }
            @Override
            public Client getClient(TProtocol iprot, TProtocol oprot) {
                return new Client(iprot, oprot);
            }
        }

    }
    /**
     * Each process call handles one incoming message: it decodes it, calls the wrapped Iface and
     * writes the reply.
     */
    public static class Processor<I extends Iface> implements TProcessor {
        public Processor(Iface iface) {
            iface_ = iface;
        }

        private Iface iface_;

        public boolean process(TProtocol iprot, TProtocol oprot) throws TException {
            return process(iprot, oprot, null);
        }

        /**
         * A caller that has already read the header can pass msg, and iprot must then be
         * positioned at the argument struct. Returns false only when a TProtocolException was
         * caught and answered with a PROTOCOL_ERROR.
         */
        public boolean process(TProtocol iprot, TProtocol oprot, TMessage msg) throws TException {
            boolean success = true;
            if (msg == null) {
                msg = iprot.readMessageBegin();
            }
            // Keeps the request's sequence id so that the reply carries the id the client checks.
            int seqid = msg.seqid;
            try {
                if (msg.name.equals("authorize")) {
                    authorize_args args = new authorize_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    authorize_result result = new authorize_result();
                    // Exceptions from the implementation other than TProtocolException propagate
                    // out of process without any reply being written.
                    result.success = iface_.authorize(args.from, args.to);
                    oprot.writeMessageBegin(new TMessage("authorize", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else {
                    // For an unknown method, the argument struct is skipped so the input stays
                    // aligned for the next message, and an UNKNOWN_METHOD exception is then sent
                    // under the same sequence id.
                    TProtocolUtil.skip(iprot, TType.STRUCT);
                    iprot.readMessageEnd();
                    TApplicationException x = new TApplicationException(TApplicationException.UNKNOWN_METHOD, "Invalid method name: '"+msg.name+"'");
                    oprot.writeMessageBegin(new TMessage(msg.name, TMessageType.EXCEPTION, msg.seqid));
                    x.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                }
            } catch (TProtocolException e) {
                // Decoding failures are answered with an EXCEPTION message carrying the parser's
                // message text, which the client's EXCEPTION branch rethrows.
                iprot.readMessageEnd();
                TApplicationException x = new TApplicationException(TApplicationException.PROTOCOL_ERROR, e.getMessage());
                oprot.writeMessageBegin(new TMessage(msg.name, TMessageType.EXCEPTION, seqid));
                x.write(oprot);
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
                success = false;
            }
            return success;
        }

    }
    /**
     * Field 1 carries the calling Device and field 2 the target Description, both as nested
     * structs.
     */
    public static final class authorize_args implements Serializable {
        private static final TStruct STRUCT_DESC = new TStruct("authorize_args");
        private static final TField FROM_FIELD_DESC = new TField("from", TType.STRUCT, (short)1);
        private static final TField TO_FIELD_DESC = new TField("to", TType.STRUCT, (short)2);

        public Device from;
        public Description to;

        // No args constructor
        public authorize_args() {
        }

        public authorize_args(
                Device from,
                Description to) {
            this();
            this.from = from;
            this.to = to;
        }

        /**
         * Loops over fields until STOP. A known id with an unexpected type, or any unknown id, is
         * skipped rather than failing, so a field left null means it was absent or had the wrong
         * type.
         */
        public void read(TProtocol iprot) throws TException {
            TField __field;
            iprot.readStructBegin();
            while (true)
            {
                __field = iprot.readFieldBegin();
                if (__field.type == TType.STOP) {
                    break;
                }
                switch (__field.id)
                {
                    case 1: // FROM
                        if (__field.type == TType.STRUCT) {
                            this.from = new Device();
                            this.from.read(iprot);
                        } else {
                            TProtocolUtil.skip(iprot, __field.type);
                        }
                        break;
                    case 2: // TO
                        if (__field.type == TType.STRUCT) {
                            this.to = new Description();
                            this.to.read(iprot);
                        } else {
                            TProtocolUtil.skip(iprot, __field.type);
                        }
                        break;
                    default:
                        TProtocolUtil.skip(iprot, __field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();


        }

        /**
         * Null fields are left out entirely, so the reader treats them as absent and leaves them
         * null.
         */
        public void write(TProtocol oprot) throws TException {

            oprot.writeStructBegin(STRUCT_DESC);
            if (this.from != null) {
                oprot.writeFieldBegin(FROM_FIELD_DESC);
                this.from.write(oprot);
                oprot.writeFieldEnd();
            }
            if (this.to != null) {
                oprot.writeFieldBegin(TO_FIELD_DESC);
                this.to.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }


    /**
     * The return value travels as field id 0, the id that both Client and Processor use for the
     * authorize result.
     */
    public static final class authorize_result implements Serializable {
        private static final TStruct STRUCT_DESC = new TStruct("authorize_result");
        private static final TField SUCCESS_FIELD_DESC = new TField("success", TType.STRUCT, (short)0);

        public AuthResult success;

        // No args constructor
        public authorize_result() {
        }

        public authorize_result(
                AuthResult success) {
            this();
            this.success = success;
        }

        public void read(TProtocol iprot) throws TException {
            TField __field;
            iprot.readStructBegin();
            while (true) {
                __field = iprot.readFieldBegin();
                if (__field.type == TType.STOP) {
                    break;
                }
                switch (__field.id)
                {
                    case 0: // SUCCESS
                        if (__field.type == TType.STRUCT) {
                            success = new AuthResult();
                            success.read(iprot);
                        } else {
                            TProtocolUtil.skip(iprot, __field.type);
                        }
                        break;
                    default:
                        TProtocolUtil.skip(iprot, __field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();


        }

        /**
         * When success is null, only the STOP marker is written; the client turns that empty
         * struct into MISSING_RESULT.
         */
        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(STRUCT_DESC);

            if (this.success != null) {
                oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
                this.success.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }

    }
}
