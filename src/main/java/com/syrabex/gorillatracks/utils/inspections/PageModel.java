/*
 * Describes one rendered inspection page: its index, whether it is the last page, its title and
 * next title, and the section render results for its conditions.
 */
package com.syrabex.gorillatracks.utils.inspections;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class PageModel {
	private Map<String, SectionRenderResult> mRenderResults;
	private final int mPage;
	private final boolean mIsLast;
	private final String mTitle;
	private final String mNextTitle;

	public PageModel(int page, boolean isLast, String title, String nextTitle) {
		mRenderResults = new HashMap<>();
		mPage = page;
		mIsLast = isLast;
		mTitle = title;
		mNextTitle = nextTitle;
	}

	public boolean isLast() {
		return mIsLast;
	}

	public int getPage() {
		return mPage;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getNextTitle() {
		return mNextTitle;
	}

	/**
	 * Results are keyed by the condition's section name, so a later result with the same name
	 * replaces the earlier one.
	 */
	public void addSection(SectionRenderResult result) {
		mRenderResults.put(result.getCondition().getSectionName(), result);
	}

	/**
	 * Returns a live view of the map's values in HashMap order, which need not match the order in
	 * which sections were added.
	 */
	public Collection<SectionRenderResult> getSections() {
		return mRenderResults.values();
	}
}
