/*
 * Callback contract: implementers receive the OrgManagement instance through onChanged.
 */
package net.brirozo.bpm.resource.api;

public interface OrgChangeListner {
	public void onChanged(OrgManagement mgr);

}
