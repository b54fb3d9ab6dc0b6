/*
 * Gives report pages a default setGroupShown that does nothing, so pages without groups can be
 * called the same way.
 */
package com.elsafen.mcube.fragments;

import android.support.v4.app.Fragment;

/**
 * The page type ReportView keeps for both account types. Only business reports have groups, so
 * the individual report keeps this default, which does nothing.
 */
public class ReportFragmentBase extends Fragment {

	public void setGroupShown(int groupPosition, boolean isGroupShown, String groupName) {
	}
}
