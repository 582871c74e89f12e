/*
 * Builds the URL of a bodyless GET that searches services, optionally within a directory, from
 * state set through the setters and addSegment before getUrl is called. getUrl gathers the set
 * values into ordered name/value pairs: keywords, segments, maxresults, profile, latitude,
 * longitude and accuracy. HttpUtil.encodeParameters turns those pairs into a query string, which
 * is appended to /service/search/ and the directory id. getUrl only reads the fields, so calling
 * it again gives the same URL.
 */
package com.ralrolor.eprint.ppl.client.operations.directory;

import com.ralrolor.eprint.ppl.client.data.directory.Directory;
import com.ralrolor.eprint.ppl.client.operations.OperationBase;
import com.ralrolor.eprint.ppl.client.operations.OperationMethod;
import com.ralrolor.eprint.ppl.client.util.HttpUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DirectorySearchOperation extends OperationBase<DirectorySearchEnvelope> {

	/**
	 * Segment ids accumulate across addSegment calls and nothing here clears them, so each later
	 * getUrl includes all of them.
	 */
	private ArrayList<String> segmentsList = new ArrayList<String>();
	private String searchQuery;
	/**
	 * Zero, the default, or any negative value leaves maxresults out of the query.
	 */
	private int maxresults = 0;
	private SearchProfile profile=SearchProfile.FULL;
	private String latitude;
	private String longitude;
	private String accuracy;
	
	@Override
	public OperationMethod getMethod() {
		return OperationMethod.GET;
	}

	@Override
	public HttpEntity getRequestEntity() {
		return null;
	}

	@Override
	public String getUrl() {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		String[] aux;
		ArrayList<String> attrKeys = new ArrayList<String>();
		StringBuffer auxBuffer = new StringBuffer();

		String url = null;
		if (searchQuery != null) {
			// Splits on single spaces, so "color laser" gives keywords color,laser and a double
			// space gives color,,laser. An empty query still yields one empty keyword, so keywords
			// is sent with an empty value.
			aux = searchQuery.split(" ");
			for (String keyword : aux) {
				attrKeys.add(keyword);
			}
		}

		if (attrKeys.size() > 0) {
			auxBuffer.append(attrKeys.get(0));
			for (int i = 1; i < attrKeys.size(); i++) {
				auxBuffer.append(',');
				auxBuffer.append(attrKeys.get(i));
			}
			parameters.add(new BasicNameValuePair("keywords", auxBuffer
					.toString()));
		}

		auxBuffer = new StringBuffer();
		if (segmentsList.size() > 0) {
			auxBuffer.append(segmentsList.get(0));
			for (int i = 1; i < segmentsList.size(); i++) {
				auxBuffer.append(',');
				auxBuffer.append(segmentsList.get(i));
			}
			parameters.add(new BasicNameValuePair("segments", auxBuffer
					.toString()));
		}

		if (this.maxresults > 0) {
			parameters.add(new BasicNameValuePair("maxresults", String
					.valueOf(this.maxresults)));
		}

		// Always sent; the default FULL becomes profile=full.
		parameters.add(new BasicNameValuePair("profile", String
				.valueOf(profile.name().toLowerCase())));

		// Each location value is sent as the given string, and only when it is non-null.
		if (this.latitude != null) {
			parameters.add(new BasicNameValuePair("latitude", this.latitude));
		}
		if (this.longitude != null) {
			parameters.add(new BasicNameValuePair("longitude", this.longitude));
		}
		if (this.accuracy != null) {
			parameters.add(new BasicNameValuePair("accuracy", this.accuracy));
		}

		String param = HttpUtil.encodeParameters(parameters);
		// directory is an inherited field; when it is null the id 0 is used, giving
		// /service/search/0/? followed by the query.
		url = "/service/search/"
				+ ((directory!= null) ? directory.getId():"0")
				+ "/?" + param;
		return url;
	}
	
	public void addSegment(String segmentId) {
		
		// Ids are trimmed, so " 12 " is stored as 12; a null id throws NullPointerException.
		segmentsList.add(segmentId.trim());
		
	}

	public void setSearchQuery(String searchQuery) {
		this.searchQuery = searchQuery;
	}

	public String getSearchQuery() {
		return searchQuery;
	}

	public int getMaxresults() {
		return maxresults;
	}

	public void setMaxresults(int maxresults) {
		this.maxresults = maxresults;
	}
	
	public void setDirectory(Directory directory) {
		this.directory = directory;
	}

	public SearchProfile getProfile() {
		return profile;
	}

	public void setProfile(SearchProfile profile) {
		this.profile = profile;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(String accuracy) {
		this.accuracy = accuracy;
	}
}
