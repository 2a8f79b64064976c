package com.syviria.dreambook.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A chapter of a book's dream tree (GET_KNOWLEDGE_TREE_INFO) with its sections.
 */
public class ChapterInfo {

	private String chapterName;
	private List<SectionInfo> sectionInfoList = new ArrayList<>();

	public void setChapterName(String chapterName) {
		this.chapterName = chapterName;
	}

	public List<SectionInfo> getSectionInfoList() {
		return sectionInfoList;
	}

	public void setSectionInfoList(List<SectionInfo> sectionInfoList) {
		this.sectionInfoList = sectionInfoList;
	}
}
