/*
 * Exposes device authorization as a system service. A static description registers it under its
 * service id, open to all access levels, with external encryption, device connection info required
 * and version 5 as both current and minimum. The generated processor wraps this instance and sends
 * each incoming call to authDevice. authDevice hands the parameters, the caller and the current
 * transport to the shared AuthenticationData. Calls arriving over the in-process object cache
 * transport are rejected.
 */
package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.core.platform.DefaultSystemService;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.AuthDaemonExternal;
import com.amazon.whisperlink.service.AuthParameters;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Flags;
import com.amazon.whisperlink.service.ReturnAuthParameters;
import com.amazon.whisperlink.service.Security;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.transport.AuthorizationException;
import com.amazon.whisperlink.transport.EncryptionException;
import com.amazon.whisperlink.transport.TWhisperLinkTransport;
import com.amazon.whisperlink.transport.TWpObjectCacheTransport;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.transport.TTransport;

/**
 * This the implementation of the AuthDaemonExternal service 
 */
public class AuthDaemonExternalService extends DefaultSystemService implements AuthDaemonExternal.Iface{
    /**
     * Passed to authorize as the wait time on every external call.
     */
    public static final long WAIT_TIME = 0L;
    
    public static final Description SERVICE_DESCRIPTION  = new Description(); 
    static {
        SERVICE_DESCRIPTION.sid = "amzn.auth.ex";
        SERVICE_DESCRIPTION.accessLevel = AccessLevel.ALL.getValue();
        SERVICE_DESCRIPTION.security = Security.EXTERNAL_ENCRYPTION.getValue();
        SERVICE_DESCRIPTION.flags = Flags.REQUIRE_DEVICE_CONN_INFO.getValue();
        SERVICE_DESCRIPTION.setVersion((short) 5);
        SERVICE_DESCRIPTION.setMinSupportedVersion((short) 5);
    }

    /**
     * Supplied at construction and used by every authDevice call to do the actual authorization.
     */
    AuthenticationData authData;

    public AuthDaemonExternalService(final AuthenticationData authData){
        this.authData = authData;
    }

    @Override
    public Object getProcessorImpl() {
        // The service itself is the handler object, so createProcessor can wrap this same
        // instance.
        return this;
    }

    @Override
    public TProcessor createProcessor() {
        return new AuthDaemonExternal.Processor<AuthDaemonExternal.Iface>(this);
    }
    
    @Override
    public Description getSystemServiceDescription() {
        return SERVICE_DESCRIPTION;
    }    
    
    @Override
    public ReturnAuthParameters authDevice(AuthParameters params, Device from) throws TException,
            AuthorizationException, EncryptionException {
        // Transport of the call now being served, as reported by the server.
        final TTransport trans = WPServer.getCurrentTransport();
        if (trans instanceof TWpObjectCacheTransport) {
            throw new TException("Should not be calling authorizeDevice internally!");
        }
        // A transport that is not the object cache one must be a TWhisperLinkTransport, or this
        // cast throws ClassCastException.
        return this.authData.authorize(params, from, WAIT_TIME, (TWhisperLinkTransport) trans);
    }

}
