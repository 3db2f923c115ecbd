/*
 * Builds the entries of a dynamic menu for one component. It takes the component id from this
 * item's own id and looks the component up through the plugin's Activator. It then lists the
 * launcher commands, then the interaction commands, then the documentation commands; with no
 * matching component the menu is empty.
 */
package com.intel.launchers.main.ui;

import com.intel.launchers.main.Activator;
import com.intel.launchers.main.model.Component;
import com.intel.launchers.main.model.ComponentDocumentation;
import com.intel.launchers.main.model.ComponentInteraction;
import com.intel.launchers.main.model.ComponentLauncher;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.actions.CompoundContributionItem;

public class MenuDynamicComponentContent extends CompoundContributionItem {
	
	@Override
	protected IContributionItem[] getContributionItems() {
		String[] idSplit = getId().split("\\.");
		// The component id is the second-last dot-separated segment, e.g. "a.b.myComp.menu" gives
		// "myComp"; the item id needs at least one dot, or the index becomes -1 and throws.
		String id = idSplit[idSplit.length-2];
		Component descriptor = Activator.getDefault().getComponent(id);
		List<IContributionItem> contributions = new ArrayList<IContributionItem>();
		
		if (descriptor != null) {
			List<ComponentLauncher> launchers = descriptor.getLaunchers();
			if (launchers!=null) {
				for (ComponentLauncher launcher : launchers) {
					contributions.add(launcher.getCommandContributionItem());
				}
			}
			
			List<ComponentInteraction> interactions = descriptor.getInteractions();
			// The separator appears only when there are interactions, so launchers and
			// interactions are split only when both exist; docs follow interactions with no
			// separator.
			if (interactions.size()>0) {
				contributions.add(new Separator());
			}
			for (ComponentInteraction interaction : interactions) {
				contributions.add(interaction.getCommandContributionItem());
			}
			
			List<ComponentDocumentation> docs = descriptor.getDocs();
			for (ComponentDocumentation doc : docs) {
				contributions.add(doc.getCommandContributionItem());
			}
		}
		
		// convert list to array and return
		return contributions.toArray(new IContributionItem[contributions.size()]);
	}
}
