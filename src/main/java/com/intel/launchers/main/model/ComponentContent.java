/*
 * Base for a component's menu and welcome-page entries. Each subclass builds a menu command item
 * and appends itself to a welcome-page list, while this class holds the title and where the entry
 * may show.
 */
package com.intel.launchers.main.model;

import java.util.List;

import org.eclipse.jface.action.IContributionItem;
import org.w3c.dom.Node;

public abstract class ComponentContent {
	public enum VisibleIn { NONE, MENU, WELCOME, ALL }

	private String title;
	private List<VisibleIn> visibleIn = null;

	public abstract IContributionItem getCommandContributionItem();
	public abstract void addIntroActionToList(Node list);

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setVisibleIn(List<VisibleIn> visibleIn) {
		this.visibleIn = visibleIn;
	}

	/**
	 * An unset or empty list, or one holding ALL, means visible everywhere. NONE on its own
	 * therefore hides the entry in every context.
	 */
	public boolean isVisibleIn(VisibleIn context) {
		if (visibleIn == null || visibleIn.isEmpty())
			return true;
		if (visibleIn.contains(VisibleIn.ALL))
			return true;
		if (visibleIn.contains(context))
			return true;

		return false;
	}
}
