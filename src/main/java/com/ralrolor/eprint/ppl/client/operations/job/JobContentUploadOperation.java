/*
 * Builds the multipart POST that uploads a job's content to /job/ plus the job id.
 * getRequestEntity adds an optional settings part, then one stream part per printable item, and
 * grows the job's total size as it goes. A listener on the entity turns bytes sent into progress
 * broadcasts for the job held in the shared ApplicationData job list. abort reaches the parts of
 * the entity built by the latest getRequestEntity call and sets a flag that callers can read.
 */
package com.ralrolor.eprint.ppl.client.operations.job;

import android.content.Intent;

import com.ralrolor.eprint.ppl.client.core.networking.multipart.MultipartEntity;
import com.ralrolor.eprint.ppl.client.core.networking.multipart.parts.EncodedParametersPart;
import com.ralrolor.eprint.ppl.client.core.networking.multipart.parts.InputStreamPart;
import com.ralrolor.eprint.ppl.client.core.networking.multipart.parts.Part;
import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.data.application.PrintableDataContext;
import com.ralrolor.eprint.ppl.client.data.job.Job;
import com.ralrolor.eprint.ppl.client.data.job.PrintSettings;
import com.ralrolor.eprint.ppl.client.operations.OperationBase;
import com.ralrolor.eprint.ppl.client.operations.OperationMethod;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class JobContentUploadOperation extends OperationBase< JobEnvelope > {

	private PrintableDataContext printableDataContext;
	private Job job;

	private PrintSettings settings;

	private MultipartEntity entity;

	/**
	 * Set by abort and never cleared.
	 */
	private boolean aborted;

	public JobContentUploadOperation( Job job, PrintableDataContext printableDataContext ) {
		this.job = job;
		this.printableDataContext = printableDataContext;
		directory = job.getDirectory();
		service = job.getService();
	}

	/**
	 * If getRequestEntity has not yet built an entity, there are no parts to stop, so only the
	 * flag is set.
	 */
	public void abort() {
		if ( entity != null ) {
			for ( Part part : entity.getParts() ) {
				part.abort();
			}
		}
		aborted = true;
	}

	public boolean isAborted() {
		return aborted;
	}

	@Override
	public String getUrl() {
		return "/job/" + job.getId();
	}

	@Override
	public OperationMethod getMethod() {
		return OperationMethod.POST;
	}

	@Override
	public HttpEntity getRequestEntity() {

		List< NameValuePair > parameters = new ArrayList< NameValuePair >();

		// Six comma-separated fields in this order, each written in its string form. A null
		// settings object sends no settings part.
		StringBuffer s = new StringBuffer();
		if ( settings != null ) {
			s.append( settings.getNumberOfCopies() ).append( ',' ).append( settings.getColorType() ).append( ',' )
					.append( settings.getPrintQuality() ).append( ',' ).append( settings.getDuplex() ).append( ',' )
					.append( settings.getMediaSize() ).append( ',' ).append( settings.getOrientationType() );

			parameters.add( new BasicNameValuePair( "settings", s.toString() ) );
		}

		// A new entity is made on every call and replaces the one that abort will reach.
		entity = new MultipartEntity( Charset.defaultCharset() );
		entity.setDataSentListener( new MultipartEntity.DataSentListener() {

			@Override
			public void onDataSent( int totalSent ) {
				// Progress is tracked on the job found by id in the shared list, not on this
				// operation's job field.
				Job jobAux = ApplicationData.getInstance().getJobList().get( job.getId() );
				if ( jobAux != null ) {
					long previous = jobAux.getTotalSent();

					// Example: total size 2000, last reported 0. totalSent 15 gives 15*100/2000 =
					// 0, so nothing is sent. totalSent 20 gives 1, so 20 is stored and the
					// broadcast fires.
					long diff = Math.abs( totalSent - previous );
					long percent = ( diff * 100 ) / jobAux.getTotalSize();
					// Only report progress once it advanced by at least one percent
					if ( percent >= 1 ) {
						jobAux.setTotalSent( totalSent );

						Intent intent = new Intent();
						intent.setAction( "com.ralrolor.eprint.ppl.client.intent.action.JOB_PROGRESS_CHANGED" );

						ApplicationData.getInstance().getApplicationContext().sendBroadcast( intent );
					}
				}else{
					Log.e(Constants.LOG_TAG,"JobContentUploadOperation.getRequestEntity().new DataSentListener() {...}:onDataSent jobAux is NULL ");
				}
			}

		} );

		if ( parameters.size() > 0 ) {
			try {
				// If encoding fails, the error is only logged and the upload goes on without a
				// settings part.
				entity.addPart( new EncodedParametersPart( parameters, Charset.defaultCharset() ) );	
			} catch (UnsupportedEncodingException e) {
				Log.d(Constants.LOG_TAG, "JobContentUploadOperation::getRequestEntity " + e.getMessage());
			}
		}
		
		InputStreamPart part;
		// Each call adds every part size onto the job's existing total, so the total starts from
		// whatever the job already holds.
		for(int i = 0; i < printableDataContext.getPrintableDataList().size();i++){
			
			//In case of a enterprise device, use alternative file if present
			if(directory.getType().equals("ENTERPRISE") && printableDataContext.getPrintableDataList().get(i).hasAlternativeFileForEnterprise()){
				Log.d(Constants.LOG_TAG,"JobContentUploadOperation::getRequestEntity - Creating multipart for alternative part.");
				try {
					// The alternative file is sent under its own name and length with the
					// message/rfc822 type. If it cannot be opened, the item is logged and left
					// out, and its size is not counted.
					part = new InputStreamPart((printableDataContext.getPrintableDataList().get(i).getAlternativeFileForEnterprise().getName()),(printableDataContext.getPrintableDataList().get(i).getAlternativeFileForEnterprise().length()),new FileInputStream(printableDataContext.getPrintableDataList().get(i).getAlternativeFileForEnterprise()),"message/rfc822");
					entity.addPart(part);
					job.setTotalSize( job.getTotalSize() + part.getSize() );
				} catch (FileNotFoundException e) {
					Log.e(Constants.LOG_TAG,"JobContentUploadOperation::getRequestEntity - Not able to get alternative file stream.");	
				}
			}else{
				// A null or empty content type falls back to the InputStreamPart constructor that
				// takes no type.
				if(printableDataContext.getPrintableDataList().get(i).getContentType() != null && !printableDataContext.getPrintableDataList().get(i).getContentType().equals("")){	
					part = new InputStreamPart(printableDataContext.getPrintableDataList().get(i).getName(),printableDataContext.getPrintableDataList().get(i).getSize(),printableDataContext.getPrintableDataList().get(i).getStream(),printableDataContext.getPrintableDataList().get(i).getContentType());
				}else{
					part = new InputStreamPart(printableDataContext.getPrintableDataList().get(i).getName(),printableDataContext.getPrintableDataList().get(i).getSize(),printableDataContext.getPrintableDataList().get(i).getStream());		
					
				}
				entity.addPart( part );
				job.setTotalSize( job.getTotalSize() + part.getSize() );
				
			}
		}
		
		return entity;
	}

	public void setJob( Job job ) {
		this.job = job;
	}

	public Job getJob() {
		return job;
	}

	public void setSettings( PrintSettings settings ) {
		this.settings = settings;
	}

	public PrintSettings getSettings() {
		return settings;
	}
}
