/*
 * Builds the PUT that creates a print job under a directory and an optional service.
 * getRequestEntity gathers form parameters from the fields set through the setters, the
 * application settings held by ApplicationData, and the printable items. It then encodes them all
 * as one form-urlencoded string body. The file list follows the same enterprise alternative-file
 * rule that JobContentUploadOperation uses when choosing which stream to send.
 */
package com.ralrolor.eprint.ppl.client.operations.job;

import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.data.application.PrintableDataContext;
import com.ralrolor.eprint.ppl.client.data.directory.Directory;
import com.ralrolor.eprint.ppl.client.data.job.DeliveryMode;
import com.ralrolor.eprint.ppl.client.data.job.DisclaimerAcceptance;
import com.ralrolor.eprint.ppl.client.data.job.PrintSettings;
import com.ralrolor.eprint.ppl.client.data.service.Service;
import com.ralrolor.eprint.ppl.client.operations.OperationBase;
import com.ralrolor.eprint.ppl.client.operations.OperationMethod;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.HttpUtil;
import com.ralrolor.eprint.ppl.client.util.Log;

import java.nio.charset.UnsupportedCharsetException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;

public class JobCreationOperation extends OperationBase< JobEnvelope > {

	private String label;
	private String desc;
	private String latitude;
	private String longitude;
	private String accuracy;
	private String hash;
	private String excludebody;
	private String password;
	private String timestamp;

	private DeliveryMode delivery;
	/**
	 * Defaults to ACCEPTED, so the accepted parameter is sent unless this is set to null.
	 */
	private DisclaimerAcceptance accepted = DisclaimerAcceptance.ACCEPTED;

	private PrintableDataContext printableDataContext;
	private PrintSettings settings;

	/**
	 * Nothing is checked here. getUrl and getRequestEntity dereference directory and
	 * printableDataContext, so both must be non-null before those calls, while service may be
	 * null.
	 */
	public JobCreationOperation( Directory directory, Service service, PrintableDataContext printableDataContext ) {

		this.directory = directory;
		this.service = service;
		this.printableDataContext = printableDataContext;

	}

	@Override
	public String getUrl() {

		// Example: directory id d1 with service s2 gives /job/d1/s2/; without a service the URL is
		// /job/d1/.
		String serviceId = ( service != null ? service.getId() + "/" : "" );
		return "/job/" + directory.getId() + "/" + serviceId;
	}

	@Override
	public OperationMethod getMethod() {
		return OperationMethod.PUT;
	}

	@Override
	public HttpEntity getRequestEntity() {

		List< NameValuePair > parameters = new ArrayList< NameValuePair >();
		// Milliseconds since the epoch, taken again on each call and kept in the timestamp field.
		timestamp = String.valueOf( Calendar.getInstance().getTime().getTime() );
		parameters.add( new BasicNameValuePair( "timestamp", timestamp ) );
		//Request an e-mail notification if it is enabled in the application settings
		if (ApplicationData.getInstance() != null && ApplicationData.getInstance().getApplicationSettings() != null && ApplicationData.getInstance().getApplicationSettings().getEnableEmailConfirmation())  {
			parameters.add( new BasicNameValuePair( "notifyemail", "t" ) );
		}
		
		//Send the print source for non-enterprise directories; log an error if it is missing.
		if(!directory.getType().equals("ENTERPRISE")){
			// In this branch, missing application settings or a missing or empty print source are
			// logged, and the source parameter is left out.
			if ( ApplicationData.getInstance() != null && ApplicationData.getInstance().getApplicationSettings() != null && ApplicationData.getInstance().getApplicationSettings().getPrintSource() != null && ApplicationData.getInstance().getApplicationSettings().getPrintSource().length() > 0 ) {
				parameters.add( new BasicNameValuePair( "source", ApplicationData.getInstance().getApplicationSettings().getPrintSource() ) );
			} else {
				Log.e( Constants.LOG_TAG, "JobCreationOperation::getRequestEntity source is null" );
			}
		}

		// Each optional field below is sent only when set, and parameters keep the order in which
		// they are added.
		if ( label != null ) {
			parameters.add( new BasicNameValuePair( "label", label ) );
		}

		if ( desc != null ) {
			parameters.add( new BasicNameValuePair( "desc", desc ) );
		}

		if ( accepted != null ) {
			parameters.add( new BasicNameValuePair( "accepted", String.valueOf( accepted.getCode() ) ) );
		}

		if ( latitude != null ) {
			parameters.add( new BasicNameValuePair( "latitude", latitude ) );
		}

		if ( longitude != null ) {
			parameters.add( new BasicNameValuePair( "longitude", longitude ) );
		}

		if ( accuracy != null ) {
			parameters.add( new BasicNameValuePair( "accuracy", accuracy ) );
		}

		if ( hash != null ) {
			parameters.add( new BasicNameValuePair( "hash", hash ) );
		}
		
		//Comma-separated list of quoted file names, each followed by its size and a "/r" flag when rendered on the server.
		StringBuffer s = new StringBuffer();
		
		// Example: a.pdf of 100 bytes rendered on the server and b.jpg of 50 bytes give
		// "a.pdf"/100/r,"b.jpg"/50. An empty item list sends no filenames parameter.
		if(printableDataContext.getPrintableDataList().size() > 0){
			for(int i = 0;i < printableDataContext.getPrintableDataList().size();i++){
				if (i>0){
					s.append( ',' );
				}
				//In case of a enterprise profile device, use the alternative file's name if there is one
				if(directory.getType().equals("ENTERPRISE") && printableDataContext.getPrintableDataList().get(i).hasAlternativeFileForEnterprise()){
					Log.e(Constants.LOG_TAG,"JobCreationOperation::getRequestEntity - Adding alternative file to filenames list. "+printableDataContext.getPrintableDataList().get(i).getAlternativeFileForEnterprise().getName());
					// Enterprise alternative files are listed by quoted name only, with no size
					// and no /r flag.
					s.append("\""+printableDataContext.getPrintableDataList().get(i).getAlternativeFileForEnterprise().getName()+"\"");	
				}else{
					s.append("\""+printableDataContext.getPrintableDataList().get(i).getName()+"\"").append("/" + printableDataContext.getPrintableDataList().get(i).getSize());
						if ( printableDataContext.getPrintableDataList().get( i ).isRenderedOnServer() ) {
							s.append( "/r" );
						}
				}
			}
			parameters.add( new BasicNameValuePair( "filenames", s.toString() ) );
			// The same joined string is also written to the error log.
			Log.e(Constants.LOG_TAG, "JobCreationOperation::getRequestEntity: filenames: " + s.toString());
		}

		// With no delivery mode set, the HTTP mode's code is sent, so the delivery parameter is
		// always present.
		if ( delivery != null ) {
			parameters.add( new BasicNameValuePair( "delivery", String.valueOf( delivery.getCode() ) ) );
		} else {
			parameters.add( new BasicNameValuePair( "delivery", String.valueOf( DeliveryMode.HTTP.getCode() ) ) );
		}

		if ( excludebody != null ) {
			parameters.add( new BasicNameValuePair( "excludebody", excludebody ) );
		}

		if ( settings != null ) {
			s = new StringBuffer();
			// Seven comma-separated codes in this order, ending with collate. Each getter result
			// is dereferenced, so every one of these settings values must be non-null here.
			s.append( settings.getNumberOfCopies() ).append( ',' ).append( settings.getColorType().getCode() ).append( ',' )
					.append( settings.getPrintQuality().getCode() ).append( ',' ).append( settings.getDuplex().getCode() ).append( ',' )
					.append( settings.getMediaSize().getCode() ).append( ',' ).append( settings.getOrientationType().getCode() ).append( ',' )
					.append( settings.getCollate().getCode() );

			parameters.add( new BasicNameValuePair( "settings", s.toString() ) );
		}

		if ( password != null )
			parameters.add( new BasicNameValuePair( "password", password ) );

		StringEntity entity = null;
		try {
			// The whole parameter list becomes one encoded string in the platform default charset,
			// and the content type below names that same charset.
			entity = new StringEntity( HttpUtil.encodeParameters( parameters ), Charset.defaultCharset().name() );
		} catch (UnsupportedCharsetException e) {
			Log.d(Constants.LOG_TAG, ":" + ":getRequestEntity " + e.getMessage());
		}

		entity.setContentType( "application/x-www-form-urlencoded; charset=\"" + Charset.defaultCharset().name() + "\"" );

		return entity;
	}

	/**
	 * Set by the constructor or setDirectory. The directory is used in the URL and to pick the
	 * enterprise branches.
	 */
	@Override
	public Directory getDirectory() {
		return directory;
	}

	public void setDirectory( Directory directory ) {
		this.directory = directory;
	}

	public Service getService() {
		return service;
	}

	public void setService( Service service ) {
		this.service = service;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel( String label ) {
		this.label = label;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc( String desc ) {
		this.desc = desc;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude( String latitude ) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude( String longitude ) {
		this.longitude = longitude;
	}

	public String getAccuracy() {
		return accuracy;
	}

	public void setAccuracy( String accuracy ) {
		this.accuracy = accuracy;
	}

	public String getHash() {
		return hash;
	}

	public void setHash( String hash ) {
		this.hash = hash;
	}

	public String getExcludebody() {
		return excludebody;
	}

	public void setExcludebody( String excludebody ) {
		this.excludebody = excludebody;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword( String password ) {
		this.password = password;
	}

	public void setDelivery( DeliveryMode delivery ) {
		this.delivery = delivery;
	}

	public DeliveryMode getDelivery() {
		return delivery;
	}

	public void setAccepted( DisclaimerAcceptance accepted ) {
		this.accepted = accepted;
	}

	public DisclaimerAcceptance getAccepted() {
		return accepted;
	}

	public void setSettings( PrintSettings settings ) {
		this.settings = settings;
	}

	public PrintSettings getSettings() {
		return settings;
	}
}
