/*
 * Builds a dialog that lists metadata of one photo or video file as title/value rows. The
 * constructor only stores the path, the video flag and the resources. The base dialog's initViews
 * then sets the title, runs loadInfo and tints the button. loadInfo reads EXIF attributes for both
 * kinds of file, adds MediaMetadataRetriever fields for videos, and falls back to a MediaStore
 * query for a video's location. Each field is wrapped in an InfoEntry that parses and formats one
 * key, and tryAddEntry inflates a row into the content wrapper only when that entry ended up
 * valid.
 */
package com.cysavan.android.gpulumera.ui;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;
import android.support.annotation.StringRes;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysavan.android.gpulumera.filter.AppState;
import com.cysavan.android.gpulumera.filter.FontHolder;
import com.cysavan.android.gpulumera.util.LocationService;
import com.elvaren.base.ui.CustomDialog;
import com.elvaren.base.ui.LetterSpacingTextView;
import com.elvaren.base.ui.RippleRelativeLayout;
import com.elvaren.base.util.log.Logger;
import com.teacorp.foodcam.R;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InfoDialog extends CustomDialog {

	/**
	 * Path of the media file, read by the EXIF reader, the retriever, the size and name rows, and
	 * shown as the final row.
	 */
	private String filePath = null;
	/**
	 * Chooses the title text, the ripple color and which metadata sources loadInfo reads.
	 */
	private boolean isVideo = false;

	private Resources resources;
	/**
	 * Container that every info row is appended to; it is set in initViews, and addInfoRow skips
	 * the row while it is still null.
	 */
	private LinearLayout dialogContentWrapper;

	public InfoDialog(Context context, String filePath, boolean isVideo) {

		super(context);

		// Both buttons only close the dialog; it returns no result to the caller.
		setDialogListener(new CustomDialogListener() {

			@Override
			public void onPositive(CustomDialog dialog) {

				if (dialog != null) dialog.dismiss();
			}

			@Override
			public void onNegative(CustomDialog dialog) {

				if (dialog != null) dialog.dismiss();
			}
		});

		this.filePath = filePath;
		this.isVideo = isVideo;
		resources = context.getResources();
	}

	/**
	 * Resolves through the resources captured in the constructor; InfoEntry's load methods call
	 * this same helper for their row titles.
	 */
	private String getString(@StringRes int resId) {

		return resources.getString(resId);
	}

	@Override
	protected int getLayoutResId() {

		return R.layout.custom_dialog_info;
	}

	@Override
	protected void initViews() {

		// A ripple layout gets the ripple listener and any other view a plain click listener, with
		// the dialog itself handling both.
		positiveButton = this.findViewById(R.id.btn_posi);
		if (positiveButton != null) {
			if (positiveButton instanceof RippleRelativeLayout) {
				((RippleRelativeLayout) positiveButton).setOnClickRippleListener(this);
			} else {
				positiveButton.setOnClickListener(this);
			}
		}

		// Must be found before setupTitle and loadInfo, because the title is looked up inside it
		// and all rows are added to it.
		dialogContentWrapper = (LinearLayout) dialogView.findViewById(R.id.ly_dialog_content_wrapper);

		titleView = (LetterSpacingTextView) dialogContentWrapper.findViewById(R.id.tv_title);

		// Set the title
		this.setupTitle();

		// Start loading the info
		this.loadInfo();

		// Cosmetic stuff
		if (positiveButton != null && positiveButton instanceof RippleRelativeLayout) {
			((RippleRelativeLayout) positiveButton).setRippleColor((isVideo) ? -4681008 : AppState.defaultColor);
		}
	}

	/**
	 * Does nothing if tv_title was not found inside the content wrapper.
	 */
	private void setupTitle() {

		if (titleView != null) {
			if (isVideo) {
				titleView.setText("Video Info");
			} else {
				titleView.setText("Photo Info");
			}

			titleView.setTextColor(Color.parseColor("#454545"));
		}
	}

	@Override
	protected void resizeViews() {

		scaleHelper.applyFont(FontHolder.typeface, R.dimen.dialog_photo_info_title, new TextView[] {titleView});
		// The font is applied in every case, but margins and paddings are rescaled only here; this
		// branch uses titleView and positiveButton without null checks, so both ids must exist in
		// the layout.
		if (scaleHelper.shouldAdjustLayout()) {
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) dialogContentWrapper.getLayoutParams();
			int newPadding = (int) scaleHelper.getDimension(R.dimen.custom_dialog_user_input_wrapper_padding_lrt);
			params.rightMargin = newPadding;
			params.leftMargin = newPadding;
			params.topMargin = newPadding;
			dialogContentWrapper.setLayoutParams(params);

			params = (ViewGroup.MarginLayoutParams) titleView.getLayoutParams();
			params.bottomMargin = (int) scaleHelper.getDimension(R.dimen.custom_dialog_user_input_wrapper_padding_lrt);
			titleView.setLayoutParams(params);

			int paddingV = (int) scaleHelper.getDimension(R.dimen.custom_dialog_user_input_btn_padding_tb);
			int paddingH = (int) scaleHelper.getDimension(R.dimen.custom_dialog_user_input_btn_padding_lr);
			positiveButton.setPadding(paddingH, paddingV, paddingH, paddingV);
			params = (ViewGroup.MarginLayoutParams) positiveButton.getLayoutParams();
			params.bottomMargin = (int) scaleHelper.getDimension(R.dimen.custom_dialog_user_input_btn_margin_tb);
			params.rightMargin = (int) scaleHelper.getDimension(R.dimen.custom_dialog_user_input_btn_margin_right);
			positiveButton.setLayoutParams(params);
		}
	}

	private void loadInfo() {

		// A failed read leaves this null instead of throwing out of initViews.
		ExifInterface exifInterface = null;
		try {
			exifInterface = new ExifInterface(filePath);
		} catch (Exception e) {
			// Ignored, checked below
		}

		// Requests dismissal when there is no path or its EXIF data could not be read.
		if (filePath == null || exifInterface == null) {
			this.dismiss();
		}

		// Created only for videos; a failing setDataSource sets it back to null, so a video then
		// gets the photo set of EXIF rows below.
		MediaMetadataRetriever mediaMetadataRetriever = null;
		try {
			if (isVideo) {
				mediaMetadataRetriever = new MediaMetadataRetriever();
				mediaMetadataRetriever.setDataSource(filePath);
			}
		} catch (Exception e) {
			mediaMetadataRetriever = null;
		}

		// Force on top
		this.addFileName();
		this.addFileSize();

		// Load the metadata
		if (isVideo && mediaMetadataRetriever != null) {
			addExifEntry(exifInterface, ExifInterface.TAG_DATETIME);
			addRetrieverEntry(mediaMetadataRetriever, MediaMetadataRetriever.METADATA_KEY_DURATION);
			addRetrieverEntry(mediaMetadataRetriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
			addRetrieverEntry(mediaMetadataRetriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
		} else {
			addExifEntry(exifInterface, ExifInterface.TAG_DATETIME);
			addExifEntry(exifInterface, ExifInterface.TAG_IMAGE_WIDTH);
			addExifEntry(exifInterface, ExifInterface.TAG_ORIENTATION);
		}

		// Rows shared by both kinds of file; each one is silently left out when its attribute is
		// absent.
		addExifEntry(exifInterface, ExifInterface.TAG_MAKE);
		addExifEntry(exifInterface, ExifInterface.TAG_MODEL);
		addExifEntry(exifInterface, ExifInterface.TAG_FOCAL_LENGTH);
		addExifEntry(exifInterface, ExifInterface.TAG_WHITE_BALANCE);
		addExifEntry(exifInterface, ExifInterface.TAG_F_NUMBER);
		addExifEntry(exifInterface, ExifInterface.TAG_EXPOSURE_TIME);

		if (isVideo) {
			// Tries the container's own location first; a false result, including one from a null
			// retriever, falls back to the media database.
			boolean locationAdded = addRetrieverEntry(mediaMetadataRetriever, MediaMetadataRetriever.METADATA_KEY_LOCATION);
			if (locationAdded == false) {
				String[] proj = { MediaStore.Video.VideoColumns.LATITUDE, MediaStore.Video.VideoColumns.LONGITUDE };

				// Matches the MediaStore row whose stored file path equals filePath.
				String where = MediaStore.Audio.Media.DATA + "=?";
				Cursor cursor = this.getContext().getContentResolver().query(
						MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, where, new String[] { filePath },
						null);
				// Only the first matching row is read, and the LATITUDE key makes the entry read
				// both coordinate columns.
				addCursorEntry(cursor, MediaStore.Video.VideoColumns.LATITUDE);
				// The entry does not close the cursor, so it is closed here once the row has been
				// built.
				if (cursor != null) cursor.close();
			}
		} else {
			addExifEntry(exifInterface, ExifInterface.TAG_GPS_LATITUDE);
		}
		// Released after its last use, the location lookup above, and before the remaining EXIF
		// rows.
		if (mediaMetadataRetriever != null) {
			try {
				mediaMetadataRetriever.release();
			} catch (IOException e) {
				// Ignored
			}
		}

		addExifEntry(exifInterface, ExifInterface.TAG_ISO);
		// The path row is added unconditionally, so it is always the last row.
		addInfoRow(this.getString(R.string.album_info_path), filePath);
	}

	private void addFileSize() {

		try {
			// File.length gives 0 for a missing file, which formatFileSize turns into "0".
			String fileSizeStr = formatFileSize(new File(filePath).length());
			if ((fileSizeStr != null) && (!fileSizeStr.isEmpty()))
				addInfoRow(this.getString(R.string.album_info_size), fileSizeStr);
		} catch (Exception e) {
			// Ignored
		}
	}

	/**
	 * Picks the largest power of 1024 not above size. For example, 1536 gives
	 * log10(1536)/log10(1024) ≈ 1.06, which truncates to 1, so 1536/1024 = 1.5 and the result is
	 * "1.5 kB". 500 gives group 0 and "500 Byte". Zero or negative sizes return "0" with no unit.
	 */
	public String formatFileSize(long size) {

		if (size <= 0) return "0";

		final String[] units = new String[] {"Byte", "kB", "MB", "GB", "TB"};
		int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
		// The pattern groups thousands and keeps at most two decimals, so 1048576 shows as "1 MB".
		return new DecimalFormat("#,##0.##").format(size / Math.pow(1024, digitGroups))
				+ " " + units[digitGroups];
	}

	private void addFileName() {

		try {
			// For "/sdcard/DCIM/a.b.jpg", fileName is "a.b.jpg", baseName is "a.b" and the
			// extension is "jpg", shown as "jpeg". A name with no dot makes substring(0, -1)
			// throw, so neither row is added. A path with no slash keeps the whole string.
			String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
			String baseName = fileName.substring(0, fileName.lastIndexOf("."));
			String extension = fileName.substring(fileName.lastIndexOf(".") + 1)
					.replace("jpg", "jpeg");

			if ((baseName != null) && (!baseName.isEmpty()))
				addInfoRow(this.getString(R.string.album_info_name), baseName);
			if ((extension != null) && (!extension.isEmpty()))
				addInfoRow(this.getString(R.string.album_info_mime), extension);
		} catch (Exception e) {
			// Ignored
		}
	}

	/**
	 * These three wrappers differ only in which InfoEntry constructor picks the parsing rules for
	 * the key.
	 */
	private boolean addCursorEntry(Cursor cursor, String key) {

		return tryAddEntry(new InfoEntry(cursor, key));
	}

	private boolean addRetrieverEntry(MediaMetadataRetriever retriever, int key) {

		return tryAddEntry(new InfoEntry(retriever, key));
	}

	private boolean addExifEntry(ExifInterface exifInterface, String key) {

		return tryAddEntry(new InfoEntry(exifInterface, key));
	}

	/**
	 * A valid entry becomes one row and is then cleared. The boolean lets loadInfo know whether a
	 * fallback is needed, as with video location.
	 */
	private boolean tryAddEntry(InfoEntry entry) {

		boolean result = false;

		if (entry != null && entry.isValid()) {
			addInfoRow(entry.getTitle(), entry.getValue());

			// Remove the information from the entry
			entry.clear();
			result = true;
		}

		return result;
	}

	/**
	 * Inflated without a parent, so the row takes the wrapper's layout params once added. Font
	 * scaling is applied per row, and bottom padding only when the layout is adjusted.
	 */
	private void addInfoRow(String title, String value) {

		View item = getLayoutInflater().inflate(R.layout.custom_dialog_info_item, null, false);

		View viewInfo = item.findViewById(R.id.ly_info);
		LetterSpacingTextView tvTitle = (LetterSpacingTextView) viewInfo.findViewById(R.id.tv_info_title);
		LetterSpacingTextView tvInfo = (LetterSpacingTextView) viewInfo.findViewById(R.id.tv_info);
		tvTitle.setText(title);
		tvInfo.setText(value);

		scaleHelper.applyFont(FontHolder.typeface, R.dimen.dialog_photo_info_name, new TextView[] {tvTitle, tvInfo});

		if (scaleHelper.shouldAdjustLayout()) {
			viewInfo.setPadding(viewInfo.getPaddingLeft(), viewInfo.getPaddingTop(), viewInfo.getPaddingRight(),
					(int) scaleHelper.getDimension(R.dimen.custom_dialog_info_margin_bottom));
		}

		if (dialogContentWrapper != null)
			dialogContentWrapper.addView(item);
	}

	/**
	 * Inner class so that its loads can use the dialog's getString and context. valid becomes true
	 * only at the end of a load's try block, so an early return or any exception, such as a null
	 * source, leaves it false and no row is shown.
	 */
	private class InfoEntry {

		private boolean valid = false;
		private String title = null;
		private String value = null;

		public InfoEntry(Cursor cursor, String key) {

			load(cursor, key);
		}

		public InfoEntry(ExifInterface exifInterface, String key) {

			load(exifInterface, key);
		}

		public InfoEntry(MediaMetadataRetriever retriever, int key) {

			load(retriever, key);
		}

		public boolean isValid() {

			return valid;
		}

		public String getTitle() {

			return title;
		}

		public String getValue() {

			return value;
		}

		private void load(Cursor cursor, String key) {

			try {
				switch (key) {
					case MediaStore.Video.VideoColumns.LATITUDE:
						if (cursor.moveToNext()) {
							// getColumnIndexOrThrow throws when a column is missing, which the
							// catch below turns into an invalid entry.
							double latitude = cursor
									.getDouble(cursor
											.getColumnIndexOrThrow("LATITUDE"));
							double longitude = cursor
									.getDouble(cursor
											.getColumnIndexOrThrow("LONGITUDE"));
							String addr = reverseGeocode(latitude, longitude);
							// An empty or null address leaves the entry invalid rather than
							// showing raw coordinates.
							if ((addr != null) && (!addr.isEmpty())) {
								value = addr;
								title = getString(R.string.album_info_gps);
							} else {
								return;
							}
						}
						break;
					default:
						break;
				}

				valid = true;
			} catch (Exception e) {
				// Ignored
			}
		}

		private void load(MediaMetadataRetriever retriever, int key) {

			String temp = null;
			try {
				switch (key) {
					case MediaMetadataRetriever.METADATA_KEY_DURATION:
						// Duration arrives as milliseconds in text form; non-numeric text makes
						// parseLong throw and the entry invalid.
						temp = retriever.extractMetadata(key);
						if ((temp != null) && (!temp.isEmpty())) {
							long duration = Long.parseLong(temp);
							// Rounds to whole seconds: 125400 ms becomes 125 s, giving hh 0, mm 2,
							// ss 5 and "02:05". 3725000 ms gives 1, 2, 5 and "01:02:05".
							long actualDuration = Math.round(duration / (float) 1000);
							title = getString(R.string.album_info_duration);
							if (duration > 0) {
								long hh = actualDuration / 3600;
								long mm = (actualDuration - hh * 3600) / 60;
								long ss = actualDuration - (hh * 3600 + mm * 60);

								if (hh == 0) {
									value = String.format("%02d:%02d", mm, ss);
								} else {
									value = String.format("%02d:%02d:%02d", hh, mm,
											ss);
								}
							}
						} else {
							return;
						}
						break;
					case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
						temp = retriever.extractMetadata(key);
						String height = retriever
								.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
						// Both dimensions are required, giving for example "1920X1080".
						if ((temp != null) && (height != null) && (!temp.isEmpty())
								&& (!height.isEmpty())) {
							title = getString(R.string.album_info_resolution);
							value = temp + "X" + height;
						} else {
							return;
						}
						break;
					case MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION:
						temp = retriever.extractMetadata(key);
						if ((temp != null) && (!temp.isEmpty())) {
							title = getString(R.string.album_info_rotate);
							value = temp;
						} else {
							return;
						}
						break;
					case MediaMetadataRetriever.METADATA_KEY_LOCATION:
						String address = retriever.extractMetadata(key);
						Logger.logTagged("HJ", "address : " + address);
						// Takes two signed decimals written back to back, as in the ISO 6709 text
						// the retriever returns. "+37.5665+126.9780/" yields the groups "+37.5665"
						// and "+126.9780". Each number needs at least two digits. A null string
						// throws here and leaves the entry invalid.
						Matcher matcher = Pattern.compile(
								"([+-]?\\d+\\.?\\d+)([+-]?\\d+\\.?\\d+)")
								.matcher(address);
						if (matcher.find()) {
							value = reverseGeocode(
									Double.parseDouble(matcher.group(1)),
									Double.parseDouble(matcher.group(2)));
							if (value != null) {
								title = getString(R.string.album_info_gps);
							} else {
								return;
							}
						} else {
							return;
						}
						break;
					default:
						break;
				}

				valid = true;
			} catch (Exception e) {
				// Ignored
			}
		}

		private void load(ExifInterface exifInterface, String key) {

			String temp = null;
			try {
				switch (key) {
					case ExifInterface.TAG_DATETIME:
						temp = exifInterface.getAttribute(key);
						if (temp != null) {
							title = getString(R.string.album_info_date);
							value = temp;
						} else {
							return;
						}
						break;
					case ExifInterface.TAG_IMAGE_WIDTH:
						// Missing tags read as 0, and either one being 0 drops the row. For
						// example, 4032 by 3024 shows as "4032X3024".
						int imageWidth = exifInterface.getAttributeInt(
								ExifInterface.TAG_IMAGE_WIDTH, 0);
						int imageHeight = exifInterface.getAttributeInt(
								ExifInterface.TAG_IMAGE_LENGTH, 0);
						if ((imageWidth != 0) && (imageHeight != 0)) {
							title = getString(R.string.album_info_resolution);
							value = imageWidth + "X" + imageHeight;
						} else {
							return;
						}
						break;
					case ExifInterface.TAG_MAKE:
						temp = exifInterface.getAttribute(key);
						if (temp != null) {
							title = getString(R.string.album_info_creator);
							value = temp;
						} else {
							return;
						}
						break;
					case ExifInterface.TAG_MODEL:
						temp = exifInterface.getAttribute(key);
						if (temp != null) {
							title = getString(R.string.album_info_model);
							value = temp;
						} else {
							return;
						}
						break;
					case ExifInterface.TAG_ORIENTATION:
						// Defaults to 1 when the tag is absent. Only the three plain rotation
						// codes map to degrees; every other code shows "0", so this row is always
						// produced for readable EXIF.
						int orientation = exifInterface.getAttributeInt(key, 1);
						int rotate = 0;
						switch (orientation) {
							case ExifInterface.ORIENTATION_ROTATE_90:
								rotate = 90;
								break;
							case ExifInterface.ORIENTATION_ROTATE_180:
								rotate = 180;
								break;
							case ExifInterface.ORIENTATION_ROTATE_270:
								rotate = 270;
								break;
							default:
								break;
						}
						title = getString(R.string.album_info_rotate);
						value = "" + rotate;
						break;
					case ExifInterface.TAG_FOCAL_LENGTH:
						temp = exifInterface.getAttribute(key);
						if (temp != null) {
							// EXIF stores focal length as a rational: "4300/1000" gives 4.3 and
							// "4.3mm". A value without a slash gives no row, and unparsable parts
							// throw and leave the entry invalid.
							if (temp.contains("/")) {
								String[] attrs = temp.split("/");
								float length = Integer.parseInt(attrs[0])
										/ (float) Integer.parseInt(attrs[1]);
								value = length + "mm";
								title = getString(R.string.album_info_focal);
							} else {
								return;
							}
						} else {
							return;
						}
						break;
					case ExifInterface.TAG_WHITE_BALANCE:
						temp = exifInterface.getAttribute(key);
						if (temp != null) {
							// Only the raw text "1" selects the auto label; any other present
							// value shows the manual label.
							if (temp.equalsIgnoreCase("1")) {
								value = getString(R.string.album_whitebalance_auto);
							} else {
								value = getString(R.string.album_whitebalance_manual);
							}
							title = getString(R.string.album_info_wb);
						} else {
							return;
						}
						break;
					case ExifInterface.TAG_F_NUMBER:
						temp = exifInterface.getAttribute(key);
						if (temp != null) {
							title = getString(R.string.album_info_diaph);
							value = temp;
						} else {
							return;
						}
						break;
					case ExifInterface.TAG_EXPOSURE_TIME:
						temp = exifInterface.getAttribute(key);
						if (temp != null) {
							title = getString(R.string.album_info_exposure);
							value = temp;
						} else {
							return;
						}
						break;
					case ExifInterface.TAG_GPS_LATITUDE:
						String latitude = exifInterface.getAttribute(key);
						String longitude = exifInterface
								.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
						// Both coordinate tags are required; each is converted to degrees by
						// LocationService, and the pair is reverse-geocoded into an address line.
						if (latitude != null && longitude != null) {
							value = reverseGeocode(
									LocationService.convertToDegree(latitude),
									LocationService.convertToDegree(longitude));
							title = getString(R.string.album_info_gps);
						} else {
							return;
						}
						break;
					case ExifInterface.TAG_ISO:
						temp = exifInterface.getAttribute(key);
						if (temp != null) {
							title = getString(R.string.album_info_iso);
							value = temp;
						} else {
							return;
						}
						break;
					default:
						break;
				}

				valid = true;
			} catch (Exception e) {
				// Ignored
			}
		}

		/**
		 * Asks the Geocoder for at most one match and returns its first address line. An
		 * IOException returns null, while an empty result list makes get(0) throw into the calling
		 * load's catch, leaving that entry invalid.
		 */
		private String reverseGeocode(double latitude, double longitude) {

			Geocoder geocoder = new Geocoder(InfoDialog.this.getContext(),
					Locale.getDefault());
			String result = null;

			List<Address> addresses;
			try {
				addresses = geocoder.getFromLocation(latitude, longitude, 1);
			} catch (IOException e) {
				return result;
			}

			result = addresses.get(0).getAddressLine(0);
			String locality = addresses.get(0).getLocality();
			String state = addresses.get(0).getAdminArea();
			String country = addresses.get(0).getCountryName();
			String postalCode = addresses.get(0).getPostalCode();
			String knownName = addresses.get(0).getFeatureName();

			return result;
		}

		/**
		 * Drops the text once tryAddEntry has built the row; valid keeps its value.
		 */
		public void clear() {

			title = null;
			value = null;
		}
	}
}
