/*
 * Hand-written Thrift plumbing for the single RPC authDevice. A Client call writes a CALL message
 * holding authDevice_args and flushes it, then blocks while it reads the reply on the input
 * protocol and unpacks authDevice_result. On the other end, a Processor reads the same args, calls
 * its Iface implementation and writes the result back as a REPLY with the caller's sequence id.
 * The args and result classes are the field-by-field wire encodings that both sides share, so
 * their field ids and types must stay identical on client and server.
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

/**
 * Thrift service through which a device asks another for a shared secret, with its client, server
 * processor and the argument and result structs sent on the wire.
 */
public class AuthDaemonExternal {
    /**
     * Implemented by the handler that the server gives to Processor, and by Client on the caller's
     * side.
     */
    public interface Iface {

        /**
         * Authorizes the calling device at the levels it proves.
         *
         * @param params the proofs per level and the caller's nonce
         * @param from calling device
         * @return the answers per level and the shared secret, or empty ones
         */
        public ReturnAuthParameters authDevice(AuthParameters params, Device from) throws TException;
    }

    /**
     * Make one call at a time per Client: seqid_ is a plain counter, and each call writes and then
     * reads the shared protocols, so overlapping calls on one Client would mix up their messages.
     */
    public static class Client implements Iface, TServiceClient {
        public Client(TProtocol iprot, TProtocol oprot) {
            iprot_ = iprot;
            oprot_ = oprot;
        }

        protected TProtocol iprot_;
        protected TProtocol oprot_;
        /**
         * Incremented before each call, so the first request carries 1, and the reply must echo
         * the same value.
         */
        protected int seqid_;

        public TProtocol getInputProtocol() {
            return this.iprot_;
        }

        public TProtocol getOutputProtocol() {
            return this.oprot_;
        }

        public ReturnAuthParameters authDevice(AuthParameters params, Device from) throws TException
        {
            oprot_.writeMessageBegin(new TMessage("authDevice", TMessageType.CALL, ++seqid_));
            authDevice_args args = new authDevice_args();
            args.params = params;
            args.from = from;
            args.write(oprot_);
            oprot_.writeMessageEnd();
            oprot_.getTransport().flush();

            // Exception replies are read and rethrown before the sequence check, so a server-side
            // UNKNOWN_METHOD or PROTOCOL_ERROR reaches the caller as that TApplicationException.
            TMessage __tmsg = iprot_.readMessageBegin();
            if (__tmsg.type == TMessageType.EXCEPTION) {
                TApplicationException x = TApplicationException.read(iprot_);
                iprot_.readMessageEnd();
                throw x;
            }
            // A reply whose seqid differs, for example 3 when 4 was sent, fails with
            // BAD_SEQUENCE_ID after the message header is read but before its body is read.
            if (__tmsg.seqid != seqid_) {
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "authDevice failed: out of sequence response");
            }
            authDevice_result result = new authDevice_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            // A reply without field 0 leaves success null; that is reported as MISSING_RESULT
            // instead of being returned as null.
            if (result.success != null) {
                return result.success;
            }
            throw new TApplicationException(TApplicationException.MISSING_RESULT, "authDevice failed: unknown result");
        }

        /**
         * The one-argument form uses the same TProtocol for both reading and writing.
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
     * Dispatches on the message name, and authDevice is the only name it serves.
     */
    public static class Processor<I extends Iface> implements TProcessor {
        public Processor(Iface iface) {
            iface_ = iface;
        }

        private Iface iface_;

        /**
         * Returns true after it answers a call or an unknown method and false after a protocol
         * error; exceptions other than TProtocolException, whether thrown by the handler or the
         * transport, propagate without any reply being written.
         */
        public boolean process(TProtocol iprot, TProtocol oprot) throws TException {
            TMessage msg = iprot.readMessageBegin();
            int seqid = msg.seqid;
            try {
                if (msg.name.equals("authDevice")) {
                    authDevice_args args = new authDevice_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    authDevice_result result = new authDevice_result();
                    // If the handler returns null, an empty result is written, and the Client then
                    // reports MISSING_RESULT.
                    result.success = iface_.authDevice(args.params, args.from);
                    oprot.writeMessageBegin(new TMessage("authDevice", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else {
                    // The argument struct of an unknown method is skipped so that the input stays
                    // aligned for the next message.
                    TProtocolUtil.skip(iprot, TType.STRUCT);
                    iprot.readMessageEnd();
                    TApplicationException x = new TApplicationException(TApplicationException.UNKNOWN_METHOD, "Invalid method name: '"+msg.name+"'");
                    oprot.writeMessageBegin(new TMessage(msg.name, TMessageType.EXCEPTION, msg.seqid));
                    x.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                }
            } catch (TProtocolException e) {
                // On malformed input the message end is still consumed, and a PROTOCOL_ERROR
                // exception reply is sent with the original seqid.
                iprot.readMessageEnd();
                TApplicationException x = new TApplicationException(TApplicationException.PROTOCOL_ERROR, e.getMessage());
                oprot.writeMessageBegin(new TMessage(msg.name, TMessageType.EXCEPTION, seqid));
                x.write(oprot);
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
                return false;
            }
            return true;
        }

    }
    /**
     * Wire arguments of authDevice: params is field 1, from is field 2, both structs.
     */
    public static final class authDevice_args implements Serializable {
        private static final TStruct STRUCT_DESC = new TStruct("authDevice_args");
        private static final TField PARAMS_FIELD_DESC = new TField("params", TType.STRUCT, (short)1);
        private static final TField FROM_FIELD_DESC = new TField("from", TType.STRUCT, (short)2);

        public AuthParameters params;
        public Device from;

        /**
         * Reads until STOP and skips unknown ids or mismatched types; a field absent from the
         * stream stays null and reaches the handler as a null argument.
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
                if (__field.id == 1 && __field.type == TType.STRUCT) {
                    this.params = new AuthParameters();
                    this.params.read(iprot);
                } else if (__field.id == 2 && __field.type == TType.STRUCT) {
                    this.from = new Device();
                    this.from.read(iprot);
                } else {
                    TProtocolUtil.skip(iprot, __field.type);
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();
        }

        /**
         * Null fields are left out rather than written, so a null params or from arrives on the
         * server as null.
         */
        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(STRUCT_DESC);
            if (this.params != null) {
                oprot.writeFieldBegin(PARAMS_FIELD_DESC);
                this.params.write(oprot);
                oprot.writeFieldEnd();
            }
            if (this.from != null) {
                oprot.writeFieldBegin(FROM_FIELD_DESC);
                this.from.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Wire result of authDevice; the return value goes in field id 0.
     */
    public static final class authDevice_result implements Serializable {
        private static final TStruct STRUCT_DESC = new TStruct("authDevice_result");
        private static final TField SUCCESS_FIELD_DESC = new TField("success", TType.STRUCT, (short)0);

        public ReturnAuthParameters success;

        /**
         * Only field 0 with STRUCT type is taken as the return value; everything else is skipped.
         */
        public void read(TProtocol iprot) throws TException {
            TField __field;
            iprot.readStructBegin();
            while (true) {
                __field = iprot.readFieldBegin();
                if (__field.type == TType.STOP) {
                    break;
                }
                if (__field.id == 0 && __field.type == TType.STRUCT) {
                    success = new ReturnAuthParameters();
                    success.read(iprot);
                } else {
                    TProtocolUtil.skip(iprot, __field.type);
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();
        }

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
