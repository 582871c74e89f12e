/*
 * Keeps an ordered, XML-serializable list of jobs with lookup, replacement and removal. Lookups by
 * Job use Job.equals and so need both id and directory, whereas get(String) matches the id alone,
 * ignoring case, and returns the first hit. Removal by directory type collects the matching jobs
 * first, deletes them, and then has ApplicationData persist the jobs if any were removed.
 */
package com.ralrolor.eprint.ppl.client.data.job;

import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;

import java.util.ArrayList;
import java.util.Vector;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class JobList {

	/**
	 * inline = true writes each job directly under the root, with no wrapping list element.
	 */
	@ElementList(inline = true, required = false)
	private ArrayList<Job> jobs;

	public JobList() {
		jobs = new ArrayList<Job>();
	}

	public ArrayList<Job> getJobs() {
		return jobs;
	}

	/**
	 * Returns true at the first cancelled, denied, aborted or connection-error job whose id is not
	 * in the settings' hide list, compared ignoring case. All other statuses count as active. With
	 * a null or empty hide list, the first inactive job is enough.
	 */
	public boolean isThereInactiveJobsNotHidden() {
		Vector<String> jobsIDsToHide = ApplicationData.getInstance().getApplicationSettings().getJobsHide();
		
		for ( Job job : jobs ) {
			boolean isInactive = false;
			switch ( job.getStatus().getJobStatus() ) {
				case READY:
				case IN_PROGRESS:
				case PROCESSING:
				case CREATED:
					isInactive = false;
					break;
				case CANCELLED:
				case DENIED:
				case ABORTED:
				case CONNECTION_ERROR:
					isInactive = true;
					break;
				default:
					isInactive = false;
			}
			// If inactive and not hidden --> return true
			if (isInactive) {
				boolean isJobHidden = false;
				if (jobsIDsToHide != null && jobsIDsToHide.size() > 0) {
					for (String jobId : jobsIDsToHide) {
						if (jobId.equalsIgnoreCase(job.getId())) {
							isJobHidden = true;
							break;
						}
					}
					if (!isJobHidden) {
						return true;
					}
				} else { //it's inactive and we don't have any job hidden
					return true;
				}
			}
		}
		
		return false;
	}
	
	public void setJobs( ArrayList<Job> jobs ) {
		this.jobs = jobs;
	}

	public boolean add( Job job ) {
		return jobs.add( job );
	}

	public void add( int index, Job job ) {
		jobs.add( index, job );
	}

	public Job get( int index ) {

		return jobs.get( index );
	}

	public Job get( String id ) {

		for ( int i = 0; i < jobs.size(); i++ ) {

			if ( jobs.get( i ).getId().equalsIgnoreCase( id ) ) {

				return jobs.get( i );
			}
		}

		return null;
	}

	public Job remove( int index ) {
		return jobs.remove( index );
	}

	public boolean remove( Job job ) {

		boolean removed = false;

		int index = indexOf( job );

		if ( index != -1 ) {
			jobs.remove( index );
			removed = true;
		}

		return removed;
	}

	public int size() {
		return jobs.size();
	}

	public int indexOf( Job item ) {

		for ( int i = 0; i < jobs.size(); i++ ) {

			Job element = jobs.get( i );

			if ( item.equals( element ) ) {
				return i;
			}
		}

		return -1;
	}

	public void addAll( JobList jobs ) {

		// Jobs are appended in order, and nothing is added if this list's field was set to null.
		if ( this.jobs != null ) {

			for ( int i = 0; i < jobs.size(); i++ ) {

				this.jobs.add( jobs.get( i ) );
			}
		}
	}

	/**
	 * Replaces the job that matches by id and directory in place, keeping its position, or appends
	 * the job when none matches.
	 */
	public void update( Job job ) {

		int index = indexOf( job );

		if ( index >= 0 ) {
			jobs.set( index, job );
		}
		else {
			jobs.add( job );
		}
	}

	public void removeJobsFromDirectoryType( String directoryType ) {
		// Collecting first avoids changing the list while iterating over it. ENTERPRISE removes
		// only enterprise jobs, and PPL removes both PPL and PARTNER jobs. Jobs whose directory or
		// directory type cannot be resolved are removed whatever the argument.
		ArrayList<Job> jobsToRemove = new ArrayList<Job>();

		for ( Job job : jobs ) {
			if ( job != null && job.getDirectory() != null && job.getDirectory().getType() != null ) {
				if ( directoryType.equals( "ENTERPRISE" ) ) {
					if ( job.getDirectory().getType().equals( "ENTERPRISE" ) ) {
						jobsToRemove.add( job );
					}
				}
				else if ( directoryType.equals( "PPL" ) ) {
					if ( ( job.getDirectory().getType().equals( "PPL" ) ) || ( job.getDirectory().getType()
								.equals( "PARTNER" ) )) {
						jobsToRemove.add( job );
					}
				}
			}
			else if ( job.getDirectory() == null || job.getDirectory().getType() == null ) {
				jobsToRemove.add( job );
			}
		}

		Log.d( Constants.LOG_TAG, "JobList::removeJobsFromDirectoryType removing: " + jobsToRemove.size() +
					" from: " + directoryType );

		for ( Job job : jobsToRemove ) {
			if ( !remove( job ) ) {
				Log.e( Constants.LOG_TAG, "JogList::removeJobsFromDirectoryType not found" );
			}
		}

		if ( jobsToRemove.size() > 0 ) {
			ApplicationData.getInstance().persist( ApplicationData.PersistenceType.JOBS );
		}
	}

	/**
	 * Matches by id alone and overwrites only the status of the first match, so the incoming job's
	 * other fields are dropped; unknown ids are appended.
	 */
	public void updateStatus( Job job ) {

		Job jobWaitingUpdate = get( job.getId() );
		if ( jobWaitingUpdate != null ) {
			jobWaitingUpdate.setStatus( job.getStatus() );
		}
		else {
			this.add( job );
		}
	}
}
