/*
 * Describes a perspective or wizard entry of a component and renders it either as a menu item or
 * as a welcome-page list item. The menu item always runs the OpenPerspective command, passing the
 * stored id as the perspective id parameter and showing the icon that Activator loads from the
 * stored path. The welcome-page item links straight to the stored URL and adds a perspective icon
 * only for PERSPECTIVE entries.
 */
package com.intel.launchers.main.model;

import com.intel.launchers.main.Activator;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ComponentInteraction extends ComponentContent {
	public enum Type { PERSPECTIVE, WIZARD }

	private Type type;
	private String url;
	private String id;
	private String icon;

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setIcon(String path) {
		this.icon = path;
	}

	/**
	 * Resolves the stored path through Activator on every call instead of keeping an
	 * ImageDescriptor.
	 */
	public ImageDescriptor getIcon()
	{
		return Activator.getImageDescriptor(icon);
	}

	@Override
	public IContributionItem getCommandContributionItem() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		Map<String, String> params = new HashMap<>();
		params.put("com.intel.launchers.actions.perspective.id", getId());

		// The item id is built from title and type, as for documentation entries; for example,
		// Tools and WIZARD give com.intel.launchers.Tools.execute.WIZARD. A WIZARD entry runs the
		// same OpenPerspective command.
		CommandContributionItemParameter contributionParameters =
				new CommandContributionItemParameter(window, "com.intel.launchers." + getTitle() + ".execute." + getType(),
						"com.intel.launchers.main.actions.OpenPerspective", CommandContributionItem.STYLE_PUSH);
		contributionParameters.parameters = params;
		contributionParameters.icon = getIcon();
		contributionParameters.label = getTitle();
		return new CommandContributionItem(contributionParameters);
	}

	@Override
	public void addIntroActionToList(Node list) {

		Document targetDoc = list.getOwnerDocument();

		Node listElement = targetDoc.createElementNS("http://www.w3.org/1999/xhtml", "li");

		Element linkElement = targetDoc.createElementNS("http://www.w3.org/1999/xhtml", "a");
		// Unlike documentation links, the URL is used as given, with no runAction wrapping and no
		// encoding.
		linkElement.setAttribute("href", getUrl());
		Node linkText = targetDoc.createTextNode(getTitle());
		linkElement.appendChild(linkText);

		switch(getType()) {
		case PERSPECTIVE:
			Element perspectiveImage = targetDoc.createElementNS("http://www.w3.org/1999/xhtml", "img");
			perspectiveImage.setAttribute("src", "../../icons/perspective.png");
			perspectiveImage.setAttribute("alt", "");
			perspectiveImage.setAttribute("title", "Open Perspective");
			perspectiveImage.setAttribute("class", "perspective_indicator");
			linkElement.appendChild(perspectiveImage);
			break;
		default:
			break;
		}

		listElement.appendChild(linkElement);
		list.appendChild(listElement);
	}
}
