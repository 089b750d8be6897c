/*
 * Maps small integer avatar ids to drawable resources through one eagerly built singleton, falling
 * back to avatar_0 for unknown ids.
 */
package com.iqiyi.amoeba.avatar;

import com.iqiyi.wlanplay.R;

import java.util.HashMap;
import java.util.Map;

public class AvatarManager {

	private static final AvatarManager instance = new AvatarManager();

	private Map<Integer, Integer> avatarResources;

	private AvatarManager() {
		avatarResources = new HashMap<>();
		avatarResources.put(0, R.drawable.avatar_0);
		avatarResources.put(1, R.drawable.avatar_1);
		avatarResources.put(2, R.drawable.avatar_2);
		avatarResources.put(3, R.drawable.avatar_3);
		avatarResources.put(4, R.drawable.avatar_4);
		avatarResources.put(5, R.drawable.avatar_5);
	}

	public static AvatarManager getInstance() {
		return instance;
	}

	/**
	 * Any id outside 0 to 5, such as 9 or -1, misses the map and yields avatar_0.
	 */
	public int getAvatarResId(int avatarId) {
		Integer id = avatarResources.get(avatarId);
		return id == null ? R.drawable.avatar_0 : id;
	}

	/**
	 * Returns the map object itself, so changes made by callers affect every later lookup.
	 */
	public Map<Integer, Integer> getAvatarResources() {
		return avatarResources;
	}
}
