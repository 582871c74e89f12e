/*
 * Holds the result of one sync exchange read from XML, made of optional directory, service and job
 * lists. Each list may be null when its element was absent, so callers must check each getter's
 * result before using it.
 */
package com.ralrolor.eprint.ppl.client.data.sync;

import com.ralrolor.eprint.ppl.client.data.directory.DirectoryList;
import com.ralrolor.eprint.ppl.client.data.job.JobList;
import com.ralrolor.eprint.ppl.client.data.service.ServiceList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class Sync {
    /**
     * Optional, so a sync reply carrying only jobs or only services still parses, with the missing
     * lists left null.
     */
    @Element(required = false)
    private DirectoryList directories;
    @Element(required = false)
    private ServiceList services;
    @Element(required = false)
    private JobList jobs;

    public DirectoryList getDirectories() {
        return directories;
    }

    public void setDirectories(DirectoryList directories) {
        this.directories = directories;
    }

    public ServiceList getServices() {
        return services;
    }

    public void setServices(ServiceList services) {
        this.services = services;
    }

    public JobList getJobs() {
        return jobs;
    }

    public void setJobs(JobList jobs) {
        this.jobs = jobs;
    }
}
