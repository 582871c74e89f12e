/*
 * Runs operations against the server through a process-wide singleton. process picks the server
 * and host, adds the Accept-Language and X-ePrint-UserTag headers, and sends the request via
 * executeOperation. executeOperation follows permanent redirects, marks 401 and 403 results, and
 * for the enterprise server stores the pull-printer items from the reply. When a result is flagged
 * for renew, getNewUsertag runs a renew request and then a rollover request. After a successful
 * rollover, process saves the new tag and calls itself again to retry the original operation.
 */
package com.ralrolor.eprint.ppl.client.operations;

import com.ralrolor.eprint.ppl.client.core.networking.AbstractNetworkManager;
import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.data.ApplicationData.PersistenceType;
import com.ralrolor.eprint.ppl.client.data.application.ServerInfo;
import com.ralrolor.eprint.ppl.client.data.directory.Directory;
import com.ralrolor.eprint.ppl.client.operations.authentication.Envelope;
import com.ralrolor.eprint.ppl.client.operations.authentication.OperationUserTagRenew;
import com.ralrolor.eprint.ppl.client.operations.authentication.OperationUserTagRollover;
import com.ralrolor.eprint.ppl.client.operations.envelope.EnvelopeBase;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.HttpUtil;
import com.ralrolor.eprint.ppl.client.util.Log;

import java.net.HttpURLConnection;
import java.util.Vector;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class OperationProcessor {
    private static OperationProcessor instance = null;
    /**
     * Shared by all calls through the singleton. While it is true, another operation that needs a
     * renew gets null back instead of starting a second renew.
     */
    private boolean mRenewOngoing= false;

    public static OperationProcessor getInstance() {
        if (instance == null) {
            instance = new OperationProcessor();
        }

        return instance;
    }

    @SuppressWarnings("rawtypes")
    public <T extends EnvelopeBase> OperationResult process(OperationBase<T> operation) {
        String serviceHost = null;
        ServerInfo serverInfo = null;
        
        
        // With a directory, the server is chosen by the directory's type, and the host comes from
        // the operation's service device, falling back to the server's base URL. Without one, the
        // operation's own server and base URL are used.
        if (operation.getDirectory() != null) {
            serverInfo = getServerInfo(operation.getDirectory());
            serviceHost = operation.getServiceHost();
            if (serviceHost == null) {
                serviceHost = serverInfo.getBaseURL(); 
            }
        } else {
            serverInfo = operation.getServerInfo();
            serviceHost = serverInfo.getBaseURL();
        }
        
        ApplicationData data = ApplicationData.getInstance();
        NameValuePair header = new BasicNameValuePair("Accept-Language",
                data.getLocale());
        // Added on each call, including the retry that follows a renew.
        operation.getHeaders().add(header);

        //check if serverInfo is affected by this operation and use UserTag if yes
        if(serverInfo.getUserTag() != null && serverInfo.getUserTag().length() > 0 && operation.isEnableUserTag()){
            header = new BasicNameValuePair("X-ePrint-UserTag", serverInfo.getUserTag());
            operation.getHeaders().add(header);

            Log.d(Constants.LOG_TAG, "OperationProcessor::process using UserTag");
            
            OperationResult<T> response = executeOperation(serverInfo, serviceHost, operation);
            // A null response means no network manager was available, and it is passed straight
            // back to the caller.
            if(response == null)
                return response; //networkManager is null
            
            /**
             * See if we are authorized; if not, see if the server sent data about how to get the new UserTag 
             * If it did send info, first re-register, then retry the original operation.
             */
            if(response==null || response.isRenewNeeded()) {
                //re-register and retry original operation
            	Log.d(Constants.LOG_TAG,"OperationProcessor::process operation need renew "+ operation.getUrl());
            	
            	// On success, the new tag is stored, all data is persisted and the flag is cleared
            	// before the retry. On failure, the flag is cleared and a result with authorized
            	// set to false is returned.
            	if(!mRenewOngoing){
            		mRenewOngoing = true;
            		Log.d(Constants.LOG_TAG,"OperationProcessor::process renewing...");
            		
            		String newUsertag = getNewUsertag(serverInfo, operation, serviceHost);                
            		if(newUsertag != null){
                		serverInfo.setUserTag(newUsertag);
            			ApplicationData.getInstance().updateServerInfo(serverInfo);
            			ApplicationData.getInstance().persist(PersistenceType.ALL);
            			// The old tag header is removed so that the recursive call adds the new
            			// tag rather than sending both.
            			operation.removeHeader("X-ePrint-UserTag");
            			mRenewOngoing = false;
            			return process(operation);
            		} else {
            			//failed to get usertag
            			Log.e(Constants.LOG_TAG,"OperationProcessor::process renew failed");
            			mRenewOngoing = false;
            			return setNotAuthorized();
            		}
            	}
            	
            	// Reached only when another renew is already running.
            	return null;
            }
            
            return response;
            
        } else {
            Log.d(Constants.LOG_TAG, "OperationProcessor::process NOT using UserTag");
            
            //Operations that do not use UserTag send X-ePrint-UserTag = ''
            header = new BasicNameValuePair("X-ePrint-UserTag", "");
            operation.getHeaders().add(header);
            
            return executeOperation(serverInfo, serviceHost, operation);
        }

    }
    
    public static ServerInfo getServerInfo(Directory directory) {
    	// Any directory type other than "ENTERPRISE" maps to the "PPL" server entry.
    	if(directory.getType().equals("ENTERPRISE")){
    		return ApplicationData.getInstance().getServerInfoByType("ENTERPRISE");
    	}
    	else
    		return ApplicationData.getInstance().getServerInfoByType("PPL"); 
    }

    private <T extends EnvelopeBase> OperationResult<T> executeOperation(ServerInfo serverInfo, String serviceHost, OperationBase operation) {
        ApplicationData appData = ApplicationData.getInstance();
        AbstractNetworkManager networkManager = ApplicationData.getInstance().getNetworkManager();
        // Returns null without sending anything when no network manager is set. process treats
        // that null as a signal to stop.
        if(networkManager == null){
            return null;
        }
        networkManager.perform(operation, serviceHost);

        OperationResult opResult = operation.getOperationResult();
        // Try again
        int count = 0;
        if(opResult!=null){
            int httpCode = opResult.getHttpCode();

            // Follows 301 replies through a "REDIRECTION" header. Each pass increments count, and
            // the check below ends the loop once count exceeds 2, so there are at most three
            // passes. A reply that stays 301 with the same URL therefore loops three times and
            // returns the 301 result.
            while (httpCode == HttpURLConnection.HTTP_MOVED_PERM) {
                Header[] headers = opResult.getHeaders();
                count++;
                for (int i = 0; i < headers.length; i++) {
                    Log.d(Constants.LOG_TAG, "Header " + i + ": " + headers[i].toString());
                    if (headers[i].getName().equalsIgnoreCase("REDIRECTION")) {
                    String newtURL = headers[i].getValue();
                    // A redirect to the URL already in use stops the header scan. The status stays
                    // 301, so the loop runs again until the count limit is reached.
                    if (newtURL.equalsIgnoreCase(operation.getServerInfo().getBaseURL())) {
                        // Already pointing to that URL
                        Log.e(Constants.LOG_TAG, "OperationProcessor - Error on HTTP_REDIRECTON");
                        break;
                    } else {
                        // The new base URL is saved to settings before resending, so later
                        // operations go to the redirected host. The enterprise button setting is
                        // also turned on.
                        operation.getServerInfo().setBaseURL(newtURL);
                        appData.getApplicationSettings().setButtonEnableEnterprise(true);
                        appData.updateServerInfo(operation.getServerInfo());
                        appData.persist(PersistenceType.SETTINGS);
                        serviceHost = newtURL;
                        appData.getNetworkManager().perform(operation,
                                serviceHost);
                        opResult = operation.getOperationResult();
                        if (opResult == null) {
                            Log.e(Constants.LOG_TAG, "OperationProcessor - opResult is null");
                            return opResult;
                        }
                        httpCode = opResult.getHttpCode();
                        if (httpCode != HttpURLConnection.HTTP_MOVED_PERM) {
                            break;
                        }
                    }
                }
            }

                // For example, after the third pass count is 3, which exceeds 2, so the loop stops
                // even if the status is still 301.
                if (count > 2) {
                    Log.e(Constants.LOG_TAG, "OperationProcessor - Error on HTTP_REDIRECTON");
                    break;
                }
            }
            
            // A 401 returns right away with authorized set to false, which skips the pull-printer
            // update below.
            if(httpCode==HttpURLConnection.HTTP_UNAUTHORIZED) {
            	opResult.setAuthorized(false); 
            	return opResult;
            } 
            /**
             * If the server requires us to re-register (usertag rollover), set a flag to indicate renew is needed,
             * otherwise set the authorized flag to false.
             */ 
            else if(httpCode==HttpURLConnection.HTTP_FORBIDDEN) {
                Log.d(Constants.LOG_TAG, "OperationProcessor :: executeOperation not authorized");
            	/**
            	 * The server sent an unauthorized response.  We need to 
                 * verify that the type of unauthorized response is 15=renew.  15 is the only
                 * code that the client supports at this time
            	 */
                if(HttpUtil.getType(opResult)!=null && "15".equals(HttpUtil.getType(opResult))){
                    Log.d(Constants.LOG_TAG, "OperationProcessor :: executeOperation needs renew (code 15)");
                    opResult.setRenewNeeded(true);
                    return opResult;
            	}
                else {
                    // otherwise the client might not support the error code, or the response may have been corrupted in transit
                    opResult.setAuthorized(false); 
               }
            }
            
        	// for the corporate server, store the pull printers sent in the response header
        	if (serverInfo.getType().equals("ENTERPRISE") && opResult != null && opResult.getEnvelope() != null
                    && opResult.getEnvelope().getHeader() != null && opResult.getEnvelope().getHeader().getGeneral() != null 
                    && opResult.getEnvelope().getHeader().getGeneral().getSecure() != null) {
        	   
        	    // The item list is replaced wholesale. A reply with items clears the list and
        	    // stores them, while a reply with none clears the stored list, and both cases
        	    // persist the ITENS data.
        	    Vector items = opResult.getEnvelope().getHeader().getGeneral().getSecure().getItems();
            	if(items != null && items.size() > 0) {
            		Log.d(Constants.LOG_TAG, "OperationProcessor::process - New pull printer found. (" + items.size() + ")");

            		appData.getItemList().clear();
            		appData.getItemList().setItens(items);
            		appData.persist(PersistenceType.ITENS);
            		
            	} else {
            		//No items found in corporate server. Let's clear registry
            		Log.d(Constants.LOG_TAG, "OperationProcessor::process no new pull printers");
            		// The stored list is still cleared and persisted when the reply has no items.
            		appData.getItemList().clear();
                                        appData.persist(PersistenceType.ITENS);
            	}
        	}
        } 
        
        return opResult;

    }
    
    
    /**
     * Requests a new UserTag for the server and rolls over to it
     * 
     * @return the new UserTag, or null if renew or rollover failed
     */
    @SuppressWarnings("rawtypes")
    private String getNewUsertag(ServerInfo serverInfo, OperationBase input, String serviceHost) {
    	
    	/**
    	 * Attempt to renew.  The process consists of two steps:
    	 * 
	     * 1) Send request for UserTag data
	     * 2) Preform UserTag rollover
    	 */
	     
	     /**
	      * Step 1) Preform UserTagRenew.
	      */
	     OperationUserTagRenew operationRenew = new OperationUserTagRenew(serverInfo);
	     // The renew request carries the original operation's headers, including Accept-Language
	     // and the current UserTag header.
	     operationRenew.getHeaders().addAll(input.getHeaders());
	     
	     //send the renew operation
	     ApplicationData appData = ApplicationData.getInstance();
	     appData.getNetworkManager().perform(operationRenew, serviceHost);
	
	     OperationResult result = operationRenew.getOperationResult();
	     // Renew counts as successful only on a 201 reply that carries data. The tag is read from
	     // the envelope's general info data, with surrounding whitespace trimmed.
	     if (result!=null && result.getHttpCode()==HttpURLConnection.HTTP_CREATED && HttpUtil.containsData(result)){
	         // Parse result for UserTag data
	         String newUsertag = result.getEnvelope().getHeader().getGeneral().getInfo().getData().trim();

	         /**
	          * Step 2) Preform UserTagRollover.
	          */
	         OperationUserTagRollover operationRollover = new OperationUserTagRollover(serverInfo, newUsertag);
	         // The rollover request reuses the renew request's headers, which were copied from the
	         // original operation.
	         operationRollover.getHeaders().addAll(operationRenew.getHeaders());
	         appData.getNetworkManager().perform(operationRollover, serviceHost);
	         OperationResult<Envelope> opResult = operationRollover.getOperationResult();
	         // The new tag is returned only if the rollover gets 200. Any other outcome at either
	         // step returns null.
	         if(opResult!=null && HttpURLConnection.HTTP_OK==opResult.getHttpCode()){
	        	 Log.d(Constants.LOG_TAG, " OperationProcessor :: new tag available");
	        	 
	        	 return newUsertag;
	         }
	     }
    
	     return null;
	}
	
	private OperationResult setNotAuthorized() {
		// A fresh result with HTTP code 0, no envelope and authorized set to false, used when a
		// renew fails.
		OperationResult r = new OperationResult();
		r.setAuthorized(false);
		return r;
	}
}
