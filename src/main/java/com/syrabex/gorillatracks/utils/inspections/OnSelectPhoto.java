/*
 * Callback through which rendered sections request adding or removing a photo by condition or file
 * id.
 */
package com.syrabex.gorillatracks.utils.inspections;

public interface OnSelectPhoto {
	void selectPhoto(Long conditionId);
	void removePhoto(Long fileId);

	void makeNewPhoto(Long id);
}
