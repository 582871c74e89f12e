package com.ralrolor.eprint.ppl.client.operations;

import com.ralrolor.eprint.ppl.client.operations.envelope.EnvelopeBase;

import org.apache.http.Header;

public class OperationResult<T extends EnvelopeBase>{
    private Header[] headers;
    private T envelope;
    private int httpCode = 0;
    private boolean isAuthorized = true;
    private boolean isRenewNeeded=false;
    
    public boolean isAuthorized() {
        return isAuthorized;
    }
    public void setAuthorized(boolean isAuthorized) {
        this.isAuthorized = isAuthorized;
    }
    public Header[] getHeaders() {
        return headers;
    }
    
    public void setHeaders(Header[] headers) {
        this.headers = headers;
    }
    
    public T getEnvelope() {
        return envelope;
    }
    
    public void setEnvelope(T envelope) {
        this.envelope = envelope;
    }
    
    public void setHttpCode(int httpCode) {
        this.httpCode = httpCode;
    }
    
    public int getHttpCode() {
        return httpCode;
    }
    
    /**
     * Flag indicating that this operation failed due to an expired UserTag and a renew should be attempted.
     */
    public boolean isRenewNeeded(){
        return isRenewNeeded; 
    }
    
    /**
     * Set flag to indicate whether or not the OperationProcessor needs to attempt a UserTag renew for this operation.
     */
    public void setRenewNeeded(boolean value){
        this.isRenewNeeded = value;
    }
    
}
