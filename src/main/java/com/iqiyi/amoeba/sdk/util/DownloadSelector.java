/*
 * Keeps the user's current selection of files, keyed by path, and republishes the whole selection
 * for nearby sharing on every change. toggleTask adds or removes one DownloadTask, converting it
 * to a ShareFile through createPersistentTask, and buildItemList turns the stored ShareFiles back
 * into MediaItems for AmoebaClient.
 */
package com.iqiyi.amoeba.sdk.util;

import android.graphics.BitmapFactory;

import com.iqiyi.amoeba.common.config.ActivityHolder;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.data.FileCategory;
import com.iqiyi.amoeba.sdk.connect.AmoebaClient;
import com.iqiyi.amoeba.sdk.device.MediaItem;
import com.iqiyi.amoeba.sdk.persistent.ShareFile;
import com.iqiyi.amoeba.sdk.service.AmoebaService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 封装选择下载项目的逻辑
 * 
 */
public class DownloadSelector {
	
	/**
	 * Keyed by file path, so selecting a path that is already present removes it instead of adding
	 * a duplicate.
	 */
	public static Map<String, ShareFile> selectedTasks = new HashMap<>();
	public static boolean dirty = false;
	
    public static List<MediaItem> buildItemList(Map<String, ShareFile> tasks){
    	List<MediaItem> list = new ArrayList<>();
    	
    	// Items come out in HashMap iteration order, not in the order they were selected. A stored
    	// thumbnail is decoded from its bytes into a bitmap, video items take their duration from
    	// the note, and audio items take their artist from the tag.
    	for (ShareFile task : tasks.values()){
    		String category = FileCategory.getCategoryByExtension(task.getFilePath());
    		if (task.getThumbnail() != null){
    			MediaItem item = new MediaItem(category, task.getFileTitle(), task.getFileSize(), task.getFilePath(), BitmapFactory.decodeByteArray(task.getThumbnail(), 0, task.getThumbnail().length));
    			if (category.equals("video")){
    				item.duration = task.getFileNote();
    			} else if (category.equals("audio")){
    				item.artist = task.getFileTag();
    			}
    			list.add(item);
    		} else {
    			MediaItem item = new MediaItem(category, task.getFileTitle(), task.getFileSize(), task.getFilePath(), null);
    			if (category.equals("video")){
    				item.duration = task.getFileNote();
    			} else if (category.equals("audio")){
    				item.artist = task.getFileTag();
    			}
    			
    			list.add(item);
    		}
    	}
    	
    	return list;
    }
    
    private static ShareFile createPersistentTask(DownloadTask task){
    	String category = FileCategory.getCategoryByExtension(task.getPath());
    	// A checked task is stored as a folder whatever its extension.
    	if (task.checked){
    		category = "folder";
    	}
    	
    	ShareFile newTask = new ShareFile(
    		task.getId(), category, task.getDisplayName(), task.getSize(), task.getPath(), task.getUrl(), task.getDurationText(), 
    		task.getThumbnail() != null ? ImageUtils.compressToBytes(task.getThumbnail()) : null
        );
    	
    	if (category.equals("video")){
    		if (task.getDurationText() != null){
        		try {
        			// The duration text is read as milliseconds: 3723000 becomes 3723 seconds and
        			// is shown as 01:02:03, while text that is not a number is kept as it is.
        			long duration = Long.parseLong(task.getDurationText());
            		duration /= 1000;
        			String formattedDuration = String.format(Locale.getDefault(), "%02d:%02d:%02d", duration / 3600, duration % 3600/60, duration % 60);
    				newTask.setFileNote(formattedDuration); 
    			} catch (Exception e) {
    				newTask.setFileNote(task.getDurationText());
    			}
        	} 
    	} else if (category.equals("audio")){
    		newTask.setFileTag(task.getUrl());
    	}
    	
    	return newTask;
    }
    
    public static void toggleTask(DownloadTask task){
    	
    	if (task == null){
    		return;
    	}
    	
    	if (task.getPath() == null){
    		return;
    	}
    	
    	// Starts the client from the current activity when the service is not running yet.
    	if (!AmoebaService.isRunning()){
    		AmoebaClient.getInstance().start(ActivityHolder.getInstance().getActivity(), false);
    	}
    	
    	dirty = false;
    	
    	if (selectedTasks.containsKey(task.getPath())){
    		selectedTasks.remove(task.getPath());
    	} else {
    		selectedTasks.put(task.getPath(), createPersistentTask(task));
    	}
    	
    	AmoebaClient.getInstance().shareFileNearby(buildItemList(selectedTasks));
    }
}
