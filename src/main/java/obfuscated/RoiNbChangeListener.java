/*
 * Forwards each change event from the ROI number spinner to its owning dialog, which then
 * refreshes its attribution status.
 */
package obfuscated;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class RoiNbChangeListener implements ChangeListener{
	final RoiSelectionDialog owner;
	
	RoiNbChangeListener(RoiSelectionDialog _owner){
		owner=_owner;
	}
	@Override
	public void stateChanged(ChangeEvent evt) {		
		owner.onRoiNbChanged(evt);		
	}
}
