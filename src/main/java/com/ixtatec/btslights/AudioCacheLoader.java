/*
 * Loads a saved cache map on IntentService's worker thread, one request at a time. read parses the
 * file. onHandleIntent then merges or registers the result, unless the service was destroyed
 * meanwhile, and reports the outcome as a local broadcast whose action ends in the result name.
 * The FILENAME and MERGE_AND_DELETE extras are echoed, so the receiver knows which file the answer
 * is for and what to do next.
 */
package com.ixtatec.btslights;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's private files into the map registered under its name in
 * AudioCacheService's registry, or registers the map it read when none is, and answers with
 * LOADED, FILE_NOT_FOUND, CANCELLED or ERROR for AudioCacheService's loader receiver.
 */
public class AudioCacheLoader extends IntentService {

	/**
	 * Written by onDestroy on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	/**
	 * Shared with AudioCacheUpdater. A missing file surfaces as FileNotFoundException from
	 * openFileInput, and the map built here has no delete listener.
	 */
	static AudioCacheMap read(Context context, String filename) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
		try {
			AudioCacheMap map = new AudioCacheMap(null);
			map.readFrom(in);
			return map;
		} finally {
			in.close();
		}
	}

	@Override
	public void onDestroy() {
		// Stopping the service cancels a load that has not yet been applied to the registry.
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.ixtatec.btslights.extra.FILENAME");
		String result;
		try {
			AudioCacheMap loaded = read(this, filename);
			if(cancelled) {
				result = "CANCELLED";
			} else {
				// Items set in the registered map since the load began are newer than the file's.
				AudioCacheMap map = AudioCacheService.getCacheMap(filename);
				if(map != null) {
					map.addMissing(loaded);
				} else {
					AudioCacheService.registerCacheMap(filename, loaded);
				}
				result = "LOADED";
			}
		} catch(FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch(IOException e) {
			result = "ERROR";
		}
		// For example, a missing file gives the action
		// com.ixtatec.btslights.AudioCacheLoader.broadcast.FILE_NOT_FOUND.
		Intent broadcastIntent = new Intent("com.ixtatec.btslights.AudioCacheLoader.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ixtatec.btslights.extra.FILENAME", filename);
		broadcastIntent.putExtra("com.ixtatec.btslights.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.ixtatec.btslights.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
