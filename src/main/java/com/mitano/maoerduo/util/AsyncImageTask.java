/*
 * Loads a drawable in the background from the first string argument through FileUtils. Back on the
 * UI thread, it sets that drawable as the given ImageView's background.
 */
package com.mitano.maoerduo.util;

import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

public class AsyncImageTask extends AsyncTask<String, Integer, BitmapDrawable>
{
	private ImageView iv;

	public AsyncImageTask(ImageView iv)
	{
		this.iv = iv;

	}

	@Override
	protected BitmapDrawable doInBackground(String... params)
	{

		BitmapDrawable btimapDrawable = null;
		try
		{
			// Only params[0] is read; any exception is printed and leaves the result null.
			btimapDrawable = FileUtils.getBtimapDrawable(params[0]);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return btimapDrawable;
	}

	@Override
	protected void onCancelled()
	{
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(BitmapDrawable result)
	{
		super.onPostExecute(result);
		// A failed load or a missing view leaves the current background untouched.
		if (iv != null && result != null)
		{
			iv.setBackgroundDrawable(result);
		}
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Integer... values)
	{
		super.onProgressUpdate(values);
	}
}
