/*
 * Callback contract a wizard page uses to ask its host to open a sub-page for an item, launch an
 * activity for a result, or show a dialog.
 */
package com.syrabex.gorillatracks.driverscreens.accident.pages;

import android.content.Intent;

import androidx.fragment.app.DialogFragment;

public interface OnSubItemShow {
    void showSubPage(Page page,Long subItemId);
    void startActivityForResult(Intent intent, int i);
    void showDialog(DialogFragment dialogFragment);
}
