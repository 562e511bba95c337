/*
 * Keeps images in two places: keyed files in the base directory go through the size-limited parent
 * cache, while files in a separate downloaded directory are found by generated name and tracked
 * only by a last-use time in a map. The constructor fills that map from the files' modification
 * times, and each flagged put refreshes both the file's timestamp and its map entry. The Boolean
 * flag on put and get picks which store is used.
 */
package com.nostra13.universalimageloader.cache.disc.impl;

import com.nostra13.universalimageloader.cache.disc.LimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;
import com.nostra13.universalimageloader.utils.L;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FlaggedDiscCache extends LimitedDiscCache {
	private final static int MIN_NORMAL_CACHE_SIZE_IN_MB = 20;
	/**
	 * 20 * 1024 * 1024 = 20971520 bytes; a smaller sizeLimit only triggers a log warning, not a
	 * rejection.
	 */
	private final static int MIN_NORMAL_CACHE_SIZE = MIN_NORMAL_CACHE_SIZE_IN_MB * 1024 * 1024;

	/**
	 * Wrapped as a synchronized map so that each single put is atomic across threads; keys are
	 * File objects.
	 */
	private final Map<File, Long> lastUsageDates = Collections.synchronizedMap(new HashMap<File, Long>());
	private File downloadedDir;

	public FlaggedDiscCache(File baseDir, FileNameGenerator fileNameGenerator, int sizeLimit, File downloadedDir) {
		super(baseDir, fileNameGenerator, sizeLimit);
		if (sizeLimit < MIN_NORMAL_CACHE_SIZE) {
			L.w("You set too small disc cache size (less than %1$d Mb)", MIN_NORMAL_CACHE_SIZE_IN_MB);
		}
		// Must be assigned before fillUsageMap runs, because that method lists this directory.
		this.downloadedDir = downloadedDir;
		fillUsageMap();
	}

	public FlaggedDiscCache(File baseDir, int sizeLimit, File downloadedDir) {
		this(baseDir, DefaultConfigurationFactory.createFileNameGenerator(), sizeLimit, downloadedDir);
	}

	/** Stores the last-modified dates of the files in the downloaded directory in the usage map */
	private void fillUsageMap() {
		File[] files = downloadedDir.listFiles();
		// listFiles returns null when the path is missing or not a readable directory, so the map
		// then starts empty.
		if (files == null) {
			return;
		}
		for (File file : files) {
			lastUsageDates.put(file, file.lastModified());
		}
	}

	@Override
	public void put(String key, File file, Boolean useDownloadedDir) {
		if (useDownloadedDir) {
			Long lastUsed = System.currentTimeMillis();
			// The disk timestamp and the map entry get the same value, which is what fillUsageMap
			// reads back on the next construction.
			file.setLastModified(lastUsed);
			lastUsageDates.put(file, lastUsed);
		} else {
			super.put(key, file);
		}
	}

	@Override
	public File get(String key, Boolean useDownloadedDir) {
		File file;
		if (useDownloadedDir) {
			String fileName = fileNameGenerator.generate(key);
			// The File is built from the generated name whether or not it exists on disk.
			file = new File(downloadedDir, fileName);
		} else {
			file = super.get(key);
		}
		return file;
	}

	@Override
	protected int getSize(File file) {
		return (int) file.length();
	}
}
