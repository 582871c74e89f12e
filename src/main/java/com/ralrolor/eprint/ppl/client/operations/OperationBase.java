/*
 * Base for every server request. A subclass provides the HTTP method, relative URL and body, and
 * OperationBase holds the target server or directory, the outgoing header list and the parsed
 * result. The network manager performs the request and calls setResponse, which wraps the status,
 * headers and body into an OperationResult. OperationProcessor then reads that result through
 * getOperationResult. Headers are added by the processor before sending, so the list grows with
 * each call to process on the same instance.
 */
package com.ralrolor.eprint.ppl.client.operations;

import com.ralrolor.eprint.ppl.client.core.serialization.SerializationHelper;
import com.ralrolor.eprint.ppl.client.data.application.ServerInfo;
import com.ralrolor.eprint.ppl.client.data.directory.Directory;
import com.ralrolor.eprint.ppl.client.data.service.Service;
import com.ralrolor.eprint.ppl.client.operations.envelope.CheckVersionEnvelope;
import com.ralrolor.eprint.ppl.client.operations.envelope.EnvelopeBase;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.HttpUtil;
import com.ralrolor.eprint.ppl.client.util.Log;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;

public abstract class OperationBase<T extends EnvelopeBase> {
    protected ServerInfo serverInfo;
    protected Directory directory;
    protected OperationResult<T> result;
    /**
     * A mutable list that OperationProcessor appends to. Callers add to it directly through
     * getHeaders rather than through a setter.
     */
    protected List<NameValuePair> headers = new ArrayList<NameValuePair>();
    protected Service service;
    private boolean enableUserTag;
    
    public OperationBase(){
        setEnableUseUserTag(true);
    }
    
    public abstract OperationMethod getMethod();
    public abstract String getUrl();
    public abstract HttpEntity getRequestEntity();

    @SuppressWarnings("unchecked")
    public void setResponse(int code, Header[] headers, byte[] body) {
        result = new OperationResult<T>();
        result.setHttpCode(code);
        result.setHeaders(headers);

        // Reads the envelope type from the subclass's generic declaration. This works only when
        // the concrete class directly extends OperationBase with a concrete type argument, as
        // CheckVersionOperation does.
        Class<EnvelopeBase> genericClass = (Class<EnvelopeBase>) ((ParameterizedType) getClass()
                .getGenericSuperclass()).getActualTypeArguments()[0];
        EnvelopeBase envelope = null;
        // The version reply is kept as raw text, decoded with the platform default charset. For
        // any other operation, a 401 leaves the envelope null and every other code deserializes
        // the body into the generic type.
        if (this instanceof CheckVersionOperation) {
            envelope = new CheckVersionEnvelope();
            ((CheckVersionEnvelope) envelope).setBody(new String(body));
        } else if(code!=401){
            envelope = SerializationHelper.Deserialize(genericClass, body);    
        }        
        result.setEnvelope((T) envelope);
        
        // A 403 without a type marker is only logged here. Deciding whether a renew is needed
        // happens later, in OperationProcessor.executeOperation.
        if(code==403){
            if(!HttpUtil.containsType(result)){
                Log.d(Constants.LOG_TAG, genericClass.getName() + "::setResponse unauthorized and cannot try renew");
            }
        }
    }
    
    public OperationResult<T> getOperationResult() {
        return result;
    }
    
    public List<NameValuePair> getHeaders(){
        return headers;
    }    
    
    public Directory getDirectory() {
        return directory;
    }

    public String getServiceHost() {
        String serviceHost = null;
        try {

            // Any failure along this chain, such as service being unset, is caught and logged, and
            // null is returned. The processor then falls back to the server's base URL.
            serviceHost = service.getDevice().getNetwork().getHost();
        } catch (Exception ex) {

            Log.d(Constants.LOG_TAG, "OperationBase::getServiceHost - Ex: " + ex.getMessage());
        }
        return serviceHost;
    }
    
    public ServerInfo getServerInfo(){
        return serverInfo;
    }
    
    public void setServerInfo(ServerInfo the_serverInfo){
        if(the_serverInfo == null)
            Log.e(Constants.LOG_TAG, "OperationBase::setServerInfo null");
        serverInfo = the_serverInfo;
    }
    
    public boolean isEnableUserTag() {
        return enableUserTag;
    }

    public void setEnableUseUserTag(boolean enableUserTag) {
        this.enableUserTag = enableUserTag;
    }
    
    public synchronized void removeHeader(String name){
        Iterator<NameValuePair> it = headers.iterator();
        while(it.hasNext()){
            NameValuePair value = it.next();
            // The match is exact and case-sensitive, and every header with that name is removed,
            // not just the first.
            if(value.getName().equals(name)){
                it.remove();
            }
        }
    }
}
