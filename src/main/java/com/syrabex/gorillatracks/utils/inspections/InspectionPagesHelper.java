/*
 * Loads two inspection page definitions from raw JSON resources into static fields, renders one
 * page's sections into a parent view group, and writes what the user entered back through the
 * DAOs. init must run before getInfo, whose result feeds createPage. createPage returns a
 * PageModel whose SectionRenderResult entries link each condition row to its info EditText and
 * defect button, and saveToInspection later copies those widgets' state back into the rows. Photo
 * actions go to an OnSelectPhoto callback by condition or file id. saveParams and getParams move
 * the inspection's name/value parameters to and from a string map.
 */
package com.syrabex.gorillatracks.utils.inspections;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.fleetlocate.R;
import com.google.gson.Gson;
import com.j256.ormlite.dao.ForeignCollection;
import com.makeramen.roundedimageview.RoundedImageView;
import com.syrabex.gorillatrack.model.database.Inspection;
import com.syrabex.gorillatrack.model.database.InspectionFile;
import com.syrabex.gorillatrack.model.database.InspectionFileType;
import com.syrabex.gorillatrack.model.database.InspectionParameter;
import com.syrabex.gorillatrack.model.database.InspectionVehicleCondition;
import com.syrabex.gorillatrack.model.json.InspectionInfo;
import com.syrabex.gorillatrack.model.json.InspectionPage;
import com.syrabex.gorillatrack.model.json.InspectionSection;
import com.syrabex.gorillatracks.services.FilesHelper;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;

import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class InspectionPagesHelper {
	/**
	 * Both definitions stay null until init runs; getInfo returns null before then.
	 */
	private static InspectionInfo sInfo;
	private static InspectionInfo sInfoWithTrailer;

	public static void init(final Context context) {
		int pagesId = R.raw.inspection_pages;
		int pagesWidthTrailerId = R.raw.inspection_pages_with_trailer;

		// Only the exact locale strings es_ES, es_US and es_MX, compared ignoring case, pick the
		// Spanish resources; any other Spanish locale such as es_AR keeps the default pages.
		if (Locale.getDefault().toString().equalsIgnoreCase("es_ES") || Locale.getDefault().toString().equalsIgnoreCase("es_US") || Locale.getDefault().toString().equalsIgnoreCase("es_MX")) {
			pagesId = R.raw.inspection_pages_spanish;
			pagesWidthTrailerId = R.raw.inspection_pages_with_trailer_spanish;

		}

		InputStreamReader reader = new InputStreamReader(context.getResources()
										.openRawResource(pagesId));
		try {
			sInfo =
					new Gson().fromJson(reader, InspectionInfo.class);
		} finally {
			// Closing in finally releases the resource stream even when Gson throws on malformed
			// JSON.
			closeQuietly(reader);
		}
		InputStreamReader trailerReader = new InputStreamReader(context.getResources().openRawResource(
				pagesWidthTrailerId));
		try {
			sInfoWithTrailer = new Gson().fromJson(trailerReader, InspectionInfo.class);
		} finally {
			closeQuietly(trailerReader);
		}
		// Gson returns null for an empty resource, so this rejects a blank definition in either
		// file.
		if (sInfo == null || sInfoWithTrailer == null) {

			throw new RuntimeException("Can work without pages");
		}
	}

	/**
	 * Logs a close failure instead of rethrowing, so it cannot replace a parse exception thrown
	 * from the try block it follows.
	 */
	private static void closeQuietly(InputStreamReader reader) {
		try {
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static InspectionInfo getInfo(boolean hasTrailer) {
		return hasTrailer ? sInfoWithTrailer : sInfo;
	}

	/**
	 * Each section is refreshed, overwritten with its widget values and updated on its own, so an
	 * SQLException on one section is logged and the remaining sections are still saved.
	 */
	public static void saveToInspection(PageModel page) {
		for (SectionRenderResult section : page.getSections()) {
			InspectionVehicleCondition data = section.getCondition();
			try {
				// Reloading the row first means the update writes current database values for
				// every column except info and isFail.
				DatabaseProvider.getInstance().getInspectionVehicleConditionDao().refresh(data);
				data.setInfo(section.getInfoEdit().getText().toString());
				data.setIsFail(section.getDefectBtn().isSelected());
				DatabaseProvider.getInstance().getInspectionVehicleConditionDao().update(data);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	public static void saveParams(Map<String, String> params, Inspection inspection) {
		try {
			// Refreshes so the parameters collection matches the database before keys are matched
			// against it.
			DatabaseProvider.getInstance().getInspectionDao().refresh(inspection);
			for (String key : params.keySet()) {
				boolean exists = false;
				// The loop does not stop at the first match, so every stored parameter with that
				// name receives the new value.
				for (InspectionParameter parameter : inspection.getParameters()) {
					if (key.equals(parameter.getName())) {
						exists = true;
						parameter.setValue(params.get(key));
						DatabaseProvider.getInstance().getInspectionParameterDao().update(parameter);
					}
				}
				if (!exists) {
					InspectionParameter newParam = new InspectionParameter(key, inspection);
					newParam.setValue(params.get(key));
					// Keys with no stored parameter get a new row tied to this inspection.
					DatabaseProvider.getInstance().getInspectionParameterDao().createIfNotExists(newParam);
				}
			}
			// Reloads so the caller's inspection object includes the parameters created above.
			DatabaseProvider.getInstance().getInspectionDao().refresh(inspection);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * pageIdx must lie within the pages array; with 3 pages, index 2 is marked last.
	 * oldDvirEnabledUI becomes makeFromPhoto in renderSection.
	 */
	public static PageModel createPage(final InspectionInfo info, final Context context, final ViewGroup parent,
			int pageIdx,
			final Inspection inspection,
			final OnSelectPhoto onSelectPhoto, boolean oldDvirEnabledUI) {
		parent.removeAllViews();
		InspectionPage pageData = info.getPages()[pageIdx];

		PageModel result = new PageModel(pageIdx, pageIdx == info.getPages().length - 1, pageData.getTitle(), pageData.getNextTitle());

		for (InspectionSection section : pageData.getSections()) {
			try {
				// A section whose condition lookup fails is logged and left out; its view is never
				// added because addView runs only after the lookup succeeds.
				result.addSection(renderSection(context, parent, section, inspection, onSelectPhoto, oldDvirEnabledUI));
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	private static SectionRenderResult renderSection(final Context context, ViewGroup parent,
			final InspectionSection section, final Inspection inspection, final OnSelectPhoto onSelectPhoto, final boolean makeFromPhoto)
			throws SQLException {
		// Inflated without attaching so the layout parameters come from parent, and the view is
		// added only at the end.
		View result =
				LayoutInflater.from(context).inflate(R.layout.view_inspection_section, parent, false);
		((TextView)result.findViewById(R.id.txt_title)).setText(section.getTitle().toUpperCase());

		final InspectionVehicleCondition condition = getSectionData(inspection, section);

		final TextView defectBtn = (TextView)result.findViewById(R.id.btn_defect);
		final EditText infoEdit = (EditText)result.findViewById(R.id.edit_info);
		final View viewDefect = result.findViewById(R.id.lyt_defect);

		// The defect layout starts visible only when the stored condition is marked failed.
		if (condition.getIsFail()) {
			defectBtn.setSelected(true);
			viewDefect.setVisibility(View.VISIBLE);
		} else {
			viewDefect.setVisibility(View.GONE);
		}

		// Toggling changes only the widgets; the new state reaches the database only when
		// saveToInspection reads the button's selected flag.
		result.findViewById(R.id.lyt_btn_defect).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				boolean selected = !defectBtn.isSelected();
				defectBtn.setSelected(selected);

				viewDefect.setVisibility(selected ? View.VISIBLE : View.GONE);
			}
		});

		// The add-photo listener is set only when the condition has no image files.
		if (countImagesInCondtion(condition.getFiles()) == 0) {
			result.findViewById(R.id.btn_add_photo).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					// True calls makeNewPhoto and false calls selectPhoto, both with the
					// condition's id.
					if (makeFromPhoto) {
						onSelectPhoto.makeNewPhoto(condition.getId());
					} else {
						onSelectPhoto.selectPhoto(condition.getId());
					}
				}
			});
		}

		if (!makeFromPhoto) {
			((ImageView)result.findViewById(R.id.btn_add_photo)).setImageResource(R.drawable.search_medium);
		}

		infoEdit.setText(condition.getInfo());

		// This counts files of every type, so a condition holding only non-image files falls
		// through to the imageFound check below and shows the add-photo button again.
		if (condition.getFiles().size() > 0) {
			result.findViewById(R.id.btn_add_photo).setVisibility(View.GONE);
			result.findViewById(R.id.lyt_photo).setVisibility(View.VISIBLE);
			// Only the first image of the condition is shown
			boolean imageFound = false;
			for (final InspectionFile file : condition.getFiles()) {

				if (file.getFileType() == InspectionFileType.Image && !imageFound) {
					imageFound = true;
					((RoundedImageView)result.findViewById(R.id.img_photo)).setImageURI(
							FilesHelper.getImageThumb(context, file));
					// Delete is wired to the first image's id, the same file whose thumbnail is
					// shown.
					result.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
						@Override public void onClick(View v) {
							onSelectPhoto.removePhoto(file.getId());
						}
					});
				}
			}
			if (!imageFound) {
				result.findViewById(R.id.lyt_photo).setVisibility(View.GONE);
				result.findViewById(R.id.btn_add_photo).setVisibility(View.VISIBLE);
			}
		} else {
			result.findViewById(R.id.lyt_photo).setVisibility(View.GONE);
			result.findViewById(R.id.btn_add_photo).setVisibility(View.VISIBLE);
		}

		parent.addView(result);
		return new SectionRenderResult(condition, infoEdit, defectBtn);
	}

	/**
	 * Returns 0 for a null or empty collection and otherwise counts only Image files; two images
	 * and one other file give 2.
	 */
	private static int countImagesInCondtion(ForeignCollection<InspectionFile> files) {
		int counter = 0;
		if (files != null && files.size() > 0) {
			for (InspectionFile file : files) {
				if (file.getFileType() == InspectionFileType.Image) {
					counter++;
				}
			}
		}
		return counter;
	}

	/**
	 * Inflates a photo tile, shows the file's thumbnail, wires its remove button to the file id
	 * and appends it to parent.
	 */
	private static void renderFile(Context context, ViewGroup parent, final InspectionFile file,
			final OnSelectPhoto onSelectPhoto) {
		View result =
				LayoutInflater.from(context).inflate(R.layout.view_inspection_photo, parent, false);
		result.findViewById(R.id.btn_remove).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				onSelectPhoto.removePhoto(file.getId());
			}
		});
		((ImageView)result.findViewById(R.id.img_photo)).setImageURI(
				FilesHelper.getImageThumb(context, file));

		parent.addView(result);
	}

	private static InspectionVehicleCondition getSectionData(Inspection insp,
			InspectionSection section) throws SQLException {
		// Matches a stored condition to the section by comparing its section name with the section
		// key, then reloads that row by id.
		for (InspectionVehicleCondition cur : insp.getConditions()) {
			if (cur.getSectionName().equals(section.getKey())) {
				return DatabaseProvider.getInstance().getInspectionVehicleConditionDao().queryForId(cur.getId());
			}
		}
		// No match yet, so a condition row is created from the section's key, category type and
		// advanced DVIR flag.
		InspectionVehicleCondition cond =
				new InspectionVehicleCondition(section.getKey(), insp, section.getCategoryType(), section.getAdvanceDVIRSection());
		InspectionVehicleCondition result =
				DatabaseProvider.getInstance().getInspectionVehicleConditionDao().createIfNotExists(cond);
		DatabaseProvider.getInstance().getInspectionVehicleConditionDao().refresh(result);
		// Refreshing the inspection adds the new row to its conditions, so the next lookup for
		// this key finds it instead of creating another.
		DatabaseProvider.getInstance().getInspectionDao().refresh(insp);
		return result;
	}

	/**
	 * Parameters with the same name collapse to one entry, the last one iterated; on an
	 * SQLException the map holds whatever was read before the failure.
	 */
	public static Map<String, String> getParams(Inspection inspection) {
		Map<String, String> params = new HashMap<>();
		try {
			DatabaseProvider.getInstance().getInspectionDao().refresh(inspection);
			for (InspectionParameter parameter : inspection.getParameters()) {
				params.put(parameter.getName(), parameter.getValue());
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return params;
	}
}
