/*
 * Plain record of one file offered for sharing, holding its path, display fields, size and an
 * optional compressed thumbnail.
 */
package com.iqiyi.amoeba.sdk.persistent;

public class ShareFile {
	/**
	 * TransferRecordManager never sets this field itself.
	 */
	private Long rowId;
	/**
	 * TransferRecordManager stores the media type here, not a file name, and passes it back as the
	 * first MediaItem constructor argument.
	 */
	private String fileName;
	private String fileTitle;
	private Long fileSize;
	private String filePath;
	/**
	 * Holds the artist string when the record is saved from a MediaItem.
	 */
	private String fileTag;
	/**
	 * Holds the duration string when the record is saved from a MediaItem.
	 */
	private String fileNote;
	/**
	 * Holds the bytes from ImageUtils.compressToBytes, or null when the item had no thumbnail;
	 * loadShareFiles decodes these bytes back into a bitmap.
	 */
	private byte[] thumbnail;

	public ShareFile(Long rowId, String fileName, String fileTitle, Long fileSize, String filePath, String fileTag, String fileNote, byte[] thumbnail) {
		this.rowId = rowId;
		this.fileName = fileName;
		this.fileTitle = fileTitle;
		this.fileSize = fileSize;
		this.filePath = filePath;
		this.fileTag = fileTag;
		this.fileNote = fileNote;
		this.thumbnail = thumbnail;
	}

	public ShareFile() {
	}

	public Long getRowId() {
		return rowId;
	}

	public void setRowId(Long rowId) {
		this.rowId = rowId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileTitle() {
		return fileTitle;
	}

	public void setFileTitle(String fileTitle) {
		this.fileTitle = fileTitle;
	}

	public Long getFileSize() {
		return fileSize;
	}

	public void setFileSize(Long fileSize) {
		this.fileSize = fileSize;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFileTag() {
		return fileTag;
	}

	public void setFileTag(String fileTag) {
		this.fileTag = fileTag;
	}

	public String getFileNote() {
		return fileNote;
	}

	public void setFileNote(String fileNote) {
		this.fileNote = fileNote;
	}

	public byte[] getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(byte[] thumbnail) {
		this.thumbnail = thumbnail;
	}

}
