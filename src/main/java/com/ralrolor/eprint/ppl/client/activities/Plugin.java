/*
 * Holds the data of one plugin entry: a title, a tag, a source string, a drawable resource id and
 * an activity class. Every field is set by the constructor and can be read and replaced through
 * plain getters and setters, with no checks.
 */
package com.ralrolor.eprint.ppl.client.activities;

public class Plugin {

	private int drawable;

	private String title;

	private String tag;

	private String source;

	/**
	 * Any class is accepted here.
	 */
	private Class<?> activity;

	public Plugin(String title, String tag, String source, Class<?> activity, int drawable) {

		this.title=title;
		this.tag=tag;
		this.source=source;
		this.activity=activity;
		this.drawable=drawable;

	}

	public int getDrawable() {

		return this.drawable;

	}

	public String getTitle() {

		return this.title;

	}

	public String getTag() {

		return this.tag;

	}

	public String getSource() {

		return this.source;

	}

	public Class<?> getActivity() {

		return activity;

	}

	public void setTitle(String title) {

		this.title=title;

	}

	public void setTag(String tag) {

		this.tag=tag;

	}

	public void setSource(String source) {

		this.source=source;

	}

	public void setActivity(Class<?> activity) {

		this.activity=activity;

	}

	public void setDrawable(int drawable) {

		this.drawable=drawable;

	}

}
