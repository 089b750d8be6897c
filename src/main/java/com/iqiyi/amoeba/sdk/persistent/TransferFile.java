/*
 * Plain record of one file inside a transfer: its title, name, byte count and path, plus the rowId
 * of the TransferFileList it belongs to.
 */
package com.iqiyi.amoeba.sdk.persistent;

public class TransferFile {
	private Long rowId;
	/**
	 * Filled from ResourceData.type, or from the entry label for web transfers.
	 */
	private String fileTitle;
	private String fileName;
	private Long byteCount;
	private String filePath;
	/**
	 * TransferRecordManager copies the owning list's rowId here; TransferFileList.getFiles finds a
	 * list's files by that rowId.
	 */
	private Long fileListId;

	public TransferFile(Long rowId, String fileTitle, String fileName, Long byteCount, String filePath, Long fileListId) {
		this.rowId = rowId;
		this.fileTitle = fileTitle;
		this.fileName = fileName;
		this.byteCount = byteCount;
		this.filePath = filePath;
		this.fileListId = fileListId;
	}

	public TransferFile() {
	}

	public Long getRowId() {
		return rowId;
	}

	public void setRowId(Long rowId) {
		this.rowId = rowId;
	}

	public String getFileTitle() {
		return fileTitle;
	}

	public void setFileTitle(String fileTitle) {
		this.fileTitle = fileTitle;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public Long getByteCount() {
		return byteCount;
	}

	public void setByteCount(Long byteCount) {
		this.byteCount = byteCount;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public Long getFileListId() {
		return fileListId;
	}

	public void setFileListId(Long fileId) {
		this.fileListId = fileId;
	}

}
