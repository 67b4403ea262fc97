/*
 * Text helpers for the lists. One turns #tags and @names in a post into tappable links; the other
 * renders a server time as an age.
 */
package com.mitano.maoerduo.util;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.mitano.maoerduo.app.TagActivity;
import com.mitano.maoerduo.app.UserActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
	/** The form of every ctime the server sends. */
	public static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	/** A #tag or an @name runs up to the next space, # or @. */
	public static final Pattern LINK = Pattern.compile("[#@][^\\s#@]+");

	/**
	 * Appends text to the view; each #tag opens TagActivity and each @name opens UserActivity.
	 */
	public static void parseString(final Context context, TextView textView, String text) {
		if (text == null) {
			return;
		}
		SpannableString span = new SpannableString(text);
		Matcher matcher = LINK.matcher(text);
		while (matcher.find()) {
			// Drops the leading # or @, so "#cat" passes "cat".
			final String word = matcher.group().substring(1);
			final boolean isTag = matcher.group().charAt(0) == '#';
			span.setSpan(new ClickableSpan() {
				@Override
				public void updateDrawState(TextPaint ds) {
					ds.setColor(0xFF3bafda);
					ds.setUnderlineText(false);
				}

				@Override
				public void onClick(View view) {
					Intent intent = new Intent(context, isTag ? TagActivity.class : UserActivity.class);
					// Each screen gets its own key: tag for TagActivity and userName for
					// UserActivity.
					intent.putExtra(isTag ? "tag" : "userName", word);
					context.startActivity(intent);
				}
			}, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		// Appends rather than replaces, so any text already in the view stays in front.
		textView.append(span);
		// Without LinkMovementMethod the spans are drawn in colour, but taps never reach onClick.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * The server's ctime as the lists show it: how long ago, or the day for anything older than a
	 * day.
	 */
	public static String parseTime(String ctime) {
		if (ctime == null) {
			return "";
		}
		try {
			// Whole minutes elapsed, rounded down. A ctime in the future gives a negative count
			// and shows as 刚刚.
			long minutes = (System.currentTimeMillis()
					- new SimpleDateFormat(TIME_FORMAT, Locale.US).parse(ctime).getTime()) / 60000;
			if (minutes < 1) {
				return "刚刚";
			} else if (minutes < 60) {
				return minutes + "分钟前";
			} else if (minutes < 24 * 60) {
				// Example: 135 minutes shows as 2小时前.
				return minutes / 60 + "小时前";
			}
			// Keeps the yyyy-MM-dd part of the original text. A text that fails to parse is
			// returned unchanged in the catch below.
			return ctime.substring(0, 10);
		} catch (ParseException e) {
			return ctime;
		}
	}
}
