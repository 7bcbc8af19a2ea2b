/*
 * Lets the user pick an image from the device gallery, show it in a WundaBackgroudImageSelectView,
 * and return it to the caller as JPEG bytes. A picker opens automatically on first creation with
 * request code 1; the button opens another with request code 2. onActivityResult loads the chosen
 * image into the view, and OK compresses the view's bitmap and finishes with RESULT_OK.
 */
package com.teldevio.android.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.util2.Logger;

import com.teldevio.android.app.helpers.WundaBackgroudImageSelectView;
import com.wundasmart.app.R;

import java.io.ByteArrayOutputStream;

public class SelectBackgroundImageActivity extends AppCompatActivity
{
	private WundaBackgroudImageSelectView imageSelector;

	/**
	 * Request code 2 marks a picker opened by the user, so cancelling it keeps the screen open.
	 */
	private void onPickImageClicked(View v)
	{
		launchPicker(2);
	}

	private void onOkClicked(View v)
	{
		returnBitmap();
	}

	private void launchPicker(int requestCode)
	{
		Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(pickPhoto, requestCode);
	}

	/**
	 * Encodes the bitmap the view returns as JPEG at quality 100 and puts the bytes under "BITMAP"
	 * with RESULT_OK. Any failure is only printed, and the activity then stays open without a
	 * result.
	 */
	private void returnBitmap()
	{
		try
		{
			// from bitmap to byte array
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			Bitmap bitmap = imageSelector.getBitmap();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			byte[] bArray = stream.toByteArray();
			stream.close();

			Intent i = new Intent();
			i.putExtra("BITMAP", bArray);
			setResult(RESULT_OK, i);
			finish();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent)
	{
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

		Logger.debug("SelectBackgroundImageActivity", "onActivityResult(" + requestCode + "," + resultCode + ")");

		// Cancelling only the automatic first pick closes the screen; cancelling a later pick
		// keeps the current image.
		switch (resultCode)
		{
			case RESULT_CANCELED:
				if (requestCode == 1)
					finish();
				break;

			case RESULT_OK:
				// Both request codes load the chosen image the same way; if loading fails, the
				// view keeps its previous bitmap.
				if (requestCode == 1 || requestCode == 2)
				{
					try
					{
						Uri selectedImage = imageReturnedIntent.getData();
						Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImage);
						imageSelector.setBitmap(bitmap);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_background_image);

		ActionBar ab = getSupportActionBar();
		ab.setDisplayShowHomeEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);

		imageSelector = (WundaBackgroudImageSelectView) findViewById(R.id.myview);
		findViewById(R.id.btn_selectImage).setOnClickListener(view -> onPickImageClicked(view));
		findViewById(R.id.btn_Ok).setOnClickListener(view -> onOkClicked(view));

		// The picker opens only on a fresh start, not when the activity is recreated with saved
		// state.
		if (savedInstanceState == null)
		{
			launchPicker(1);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem)
	{
		switch (menuItem.getItemId())
		{
			case android.R.id.home:
				setResult(Activity.RESULT_CANCELED);
				finish();
				break;
		}
		return super.onOptionsItemSelected(menuItem);
	}
}
