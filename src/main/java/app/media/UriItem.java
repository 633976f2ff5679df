package app.media;

import android.net.Uri;

import logging.Blacklist;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/** Encapsulates a MediaWidget that plays a video from a uri */
public final class UriItem extends VideoMedia {

	@Override
	public final boolean isPlayable() {
		
		if (isReady() == false) {
			return false;
		}
		
		// Check we haven't marked this file as corrupt.
		if (Blacklist.isBlacklisted(options.get("uri"))) {
			return false;
		}
		return true;
	}
	
	@Override
	public final void markReady() {
		super.markReady();
		
		try	{
			// The uri is URL-decoded as UTF-8 before parsing. If the encoding is unsupported, the
			// item stays not ready.
			videoUri = Uri.parse(URLDecoder.decode(options.get("uri"), "UTF-8"));
			setReady(true);			
		} catch (UnsupportedEncodingException e) {
			setReady(false);				
		}
	}
}
