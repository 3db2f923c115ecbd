/*
 * Describes one documentation link of a given type and renders it in two forms. The first is a
 * push-button menu item that runs the OpenDocumentation command with the URL as its parameter. The
 * second is an XHTML list item appended to a welcome-page list, whose link goes through the intro
 * runAction URL with the target URL percent-encoded. That list item adds a video icon for VIDEO
 * entries and, unless the entry is marked offline, an online icon plus an optional link to the
 * offline fallback URL.
 */
package com.intel.launchers.main.model;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ComponentDocumentation extends ComponentContent {
	public enum Type { TUTORIAL, GETTING_STARTED, SAMPLE, VIDEO }

	private Type type;
	private String url;
	private String offlineFallback;

	/**
	 * False by default, so an entry shows as needing an Internet connection unless
	 * setOffline(true) is called.
	 */
	private boolean offline;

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

	public void setOffline(boolean offline) {
		this.offline = offline;
	}

	public boolean isOffline() { 
		return offline;
	}

	@Override
	public IContributionItem getCommandContributionItem() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		Map<String, String> params = new HashMap<>();
		params.put("com.intel.launchers.documentation.url", getUrl());

		// The item id joins title and type, so two entries with the same title and type share an
		// id. For example, title Guide and type SAMPLE give
		// com.intel.launchers.Guide.execute.SAMPLE.
		CommandContributionItemParameter contributionParameters =
				new CommandContributionItemParameter(window, "com.intel.launchers." + getTitle() + ".execute." + getType(),
						"com.intel.launchers.actions.OpenDocumentation", CommandContributionItem.STYLE_PUSH);
		contributionParameters.parameters = params;
		contributionParameters.label = getTitle();

		return new CommandContributionItem(contributionParameters);
	}

	@Override
	public void addIntroActionToList(Node list) {

		// New nodes are created from the list's own document, because DOM refuses to append a node
		// that belongs to another document.
		Document targetDoc = list.getOwnerDocument();

		Node listElement = targetDoc.createElementNS("http://www.w3.org/1999/xhtml", "li");

		Element linkElement = targetDoc.createElementNS("http://www.w3.org/1999/xhtml", "a");

		String url = "http://org.eclipse.ui.intro/runAction?";
		url += "pluginId=com.intel.launchers.main&";
		url += "class=com.intel.launchers.actions.OpenDocumentation&";
		// With no URL, the link ends in a bare '&' and carries no url parameter. Every Java
		// platform supports UTF-8, so the catch is not expected to run.
		try {
			if(getUrl()!=null)
				url += "url=" + URLEncoder.encode(getUrl(), "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		linkElement.setAttribute("href", url);
			
		Node linkText = targetDoc.createTextNode(getTitle());
		linkElement.appendChild(linkText);

		// Only VIDEO adds an icon here; every other type falls through with just the title text.
		switch(getType()) {
		case VIDEO:
			Element videoImage = targetDoc.createElementNS("http://www.w3.org/1999/xhtml", "img");
			videoImage.setAttribute("src", "../../icons/video.png");
			videoImage.setAttribute("alt", "");
			videoImage.setAttribute("title", "Video Content");
			videoImage.setAttribute("class", "video_indicator");
			linkElement.appendChild(videoImage);
			break;
		default:
			break;
		}

		// The online icon and the fallback link go inside the main anchor, after its text and any
		// video icon. The fallback link appears only for entries that are not offline and have a
		// fallback URL.
		if (!isOffline())
		{
			Element onlineImage = targetDoc.createElementNS("http://www.w3.org/1999/xhtml", "img");
			onlineImage.setAttribute("src", "../../icons/online.png");
			onlineImage.setAttribute("alt", "");
			onlineImage.setAttribute("title", "Requires Internet Connection");
			onlineImage.setAttribute("class", "online_indicator");
			linkElement.appendChild(onlineImage);
			
			if(getOfflineFallback()!=null) {
				// Built the same way as the main link, so OpenDocumentation receives the fallback
				// URL as its url parameter.
				String fallBackUrl = "http://org.eclipse.ui.intro/runAction?";
				fallBackUrl += "pluginId=com.intel.launchers.main&";
				fallBackUrl += "class=com.intel.launchers.actions.OpenDocumentation&";
				try {
					fallBackUrl += "url=" + URLEncoder.encode(getOfflineFallback(), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				Element offlineFallback = targetDoc.createElementNS("http://www.w3.org/1999/xhtml", "a");
				offlineFallback.setAttribute("href", fallBackUrl);
			
				Element offlineFallbackImage = targetDoc.createElementNS("http://www.w3.org/1999/xhtml", "img");
				offlineFallbackImage.setAttribute("src", "../../icons/offline.png");
				offlineFallbackImage.setAttribute("alt", "");
				offlineFallbackImage.setAttribute("title", "Fallback Content in Case of no Internet Connection");
				offlineFallbackImage.setAttribute("class", "offline_indicator");				
				offlineFallback.appendChild(offlineFallbackImage);

				linkElement.appendChild(offlineFallback);
			}
		}
		
		listElement.appendChild(linkElement);
		list.appendChild(listElement);		
		
	}

	public String getOfflineFallback() {
		return offlineFallback;
	}

	public void setOfflineFallback(String url) {
		offlineFallback = url;	
	}
}
