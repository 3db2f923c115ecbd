/*
 * Groups one component's documentation entries, interactions and launchers under an id. Callers
 * fill the lists through the add methods, and the getters return those same lists rather than
 * copies. getDocsByType and getDoc search the documentation list by type or by exact URL.
 */
package com.intel.launchers.main.model;

import java.util.ArrayList;
import java.util.List;

public class Component {
	private String id;
	private List<ComponentDocumentation> docs = new ArrayList<ComponentDocumentation>();
	private List<ComponentInteraction> interactions = new ArrayList<ComponentInteraction>();
	private List<ComponentLauncher> launchers = new ArrayList<ComponentLauncher>();

	/**
	 * Builds a new list, so the caller can change the result without touching docs; matching
	 * entries keep their insertion order.
	 */
	public List<ComponentDocumentation> getDocsByType(ComponentDocumentation.Type type) {
		List<ComponentDocumentation> ret = new ArrayList<ComponentDocumentation>();

		for (ComponentDocumentation doc : getDocs()) {
			if (doc.getType().equals(type)) {
				ret.add(doc);
			}
		}

		return ret;
	}

	public List<ComponentLauncher> getLaunchers()
	{
		return launchers;
	}
	
	public void addLauncher(ComponentLauncher launcher)
	{
		launchers.add(launcher);
	}
	
	public List<ComponentDocumentation> getDocs() {
		return docs;
	}

	public void addDocumentation(ComponentDocumentation doc) {
		docs.add(doc);
	}

	public List<ComponentInteraction> getInteractions() {
		return interactions;
	}

	public void addInteraction(ComponentInteraction interaction) {
		interactions.add(interaction);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Returns the first entry whose URL equals url and skips entries with no URL. A null result
	 * means nothing matched, which is also what a null url gives.
	 */
	public ComponentDocumentation getDoc(String url) {
		for(ComponentDocumentation doc : getDocs()) {
			if(doc.getUrl() != null && doc.getUrl().equals(url)) {
				return doc;
			}
		}
		
		return null;
	}

}
