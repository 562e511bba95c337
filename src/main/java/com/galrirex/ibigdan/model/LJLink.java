/*
 * Holds the parts of a parsed link: a journal name, post and thread ids, and a flag telling
 * whether it is such a link.
 */
package com.galrirex.ibigdan.model;

public class LJLink {
	private String journal;
	/**
	 * Both ids start at -1 rather than null and keep that value until a setter runs; as boxed
	 * Longs, they can still be set to null.
	 */
	private Long postExternalID = -1L;
	private Long threadExternalID = -1L;
	private boolean isLJLink;

	public String getJournal() {
		return journal;
	}

	public void setJournal(String journal) {
		this.journal = journal;
	}

	public Long getPostExternalID() {
		return postExternalID;
	}

	public void setPostExternalID(Long externalID) {
		this.postExternalID = externalID;
	}

	public Long getThreadExternalID() {
		return threadExternalID;
	}

	public void setThreadExternalID(Long threadExternalID) {
		this.threadExternalID = threadExternalID;
	}

	public boolean isLJLink() {
		return isLJLink;
	}

	public void setLJLink(boolean isLJLink) {
		this.isLJLink = isLJLink;
	}

}
