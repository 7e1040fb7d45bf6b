/*
 * Holds the folder that videos are saved to and two I/O helpers: one decodes an image from a URL,
 * the other copies a post, described by the intent extras that MainService fills, into storage.
 */
package com.bravedex.instasaver;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class Utils {
	// Where videos are saved
	public static String folder_path;

	public static Bitmap getBitmapFromURL(String src) {
		// Returns null on any failure; decodeStream also gives null when the stream is not an
		// image.
		try {
			InputStream in = new URL(src).openStream();
			Bitmap bmp = BitmapFactory.decodeStream(in);
			in.close();
			return bmp;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// Saves the post that SaveActivity's extras describe: a picture from its cached file into Pictures/InstaSaver,
	// a video downloaded from vlink into folder_path. Returns the message to show.
	public static String save(Context context, Intent post) {
		try {
			File out;
			InputStream in;
			// Any type other than video, including a missing type, takes the picture branch.
			if ("video".equals(post.getStringExtra("type"))) {
				// With fname pCODE the file is folder_path/pCODE.mp4.
				out = new File(folder_path, post.getStringExtra("fname") + ".mp4");
				in = new URL(post.getStringExtra("vlink")).openStream();
			} else {
				// Pictures go to Pictures/InstaSaver/<fname>.png; that folder must already exist,
				// or opening the output stream throws.
				out = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
						"InstaSaver/" + post.getStringExtra("fname") + ".png");
				in = context.openFileInput(post.getStringExtra("bmpF"));
			}
			OutputStream os = new FileOutputStream(out);
			try {
				byte[] buf = new byte[8192];
				// read returns -1 at end of stream; the loop stops on any result that is not
				// positive.
				for (int n; (n = in.read(buf)) > 0; ) {
					os.write(buf, 0, n);
				}
			} finally {
				os.close();
				in.close();
			}
			// The success message includes the full path of the saved file.
			return context.getString(R.string.saved, out.getPath());
		} catch (Exception e) {
			e.printStackTrace();
			return context.getString(R.string.downloadError);
		}
	}
}
