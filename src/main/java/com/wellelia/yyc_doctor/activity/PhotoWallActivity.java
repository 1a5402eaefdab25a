/*
 * Shows a grid of device images and lets the user pick up to five, counting the ones the caller
 * reports as already chosen in the "count" extra. It opens on the 100 newest jpeg and png images
 * from MediaStore. The left title button opens PhotoAlbumActivity, whose result switches the grid
 * to one folder's images or back to the latest. The list photos is shared with the adapter and
 * edited in place, and each PhotoWallInfo's chosen flag drives both the checkbox drawn and the
 * paths returned. Confirm puts the chosen paths in the "data" extra with RESULT_OK and finishes.
 */
package com.wellelia.yyc_doctor.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellelia.yyc_doctor.R;
import com.wellelia.yyc_doctor.info.PhotoWallInfo;
import com.wellelia.yyc_doctor.util.FileHandler;
import com.wellelia.yyc_doctor.util.ImageOption;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;
import java.util.ArrayList;

/**
 * 照片墙
 */
public class PhotoWallActivity extends BaseActivity implements View.OnClickListener {
	private final String CHECKED = "checked";
	private final String UNCHECKED = "unChecked";
	private ArrayList<PhotoWallInfo> photos = new ArrayList<PhotoWallInfo>();
	private PhotoWallAdapter adapter;
	private GridView mPhotoWall;
	/**
	 * The folder on screen; together with isLatest it decides whether an album result only repeats
	 * what is already shown.
	 */
	private String currentFolder = null;
	/**
	 * count covers picks among the photos shown, and restarts when they are replaced. alreadyCount
	 * is what the caller passed in, and together they are capped at 5.
	 */
	private int count = 0;// 记录选择照片的数量
	private int alreadyCount = 0;
	/**
	 * True while the grid shows the latest images rather than a folder.
	 */
	private boolean isLatest = true;
	/**
	 * Filled only on confirm, just before it is returned.
	 */
	private ArrayList<String> paths = new ArrayList<String>();
	private TextView titleText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_wall);

		setTitleView();
		initView();
		getImageCount();
	}

	/**
	 * @category 设置titleView
	 */
	private void setTitleView() {
		findViewById(R.id.titleLeftImage).setVisibility(View.GONE);

		titleText = (TextView) findViewById(R.id.titleText);
		titleText.setText("最近照片");

		Button rightButton = (Button) findViewById(R.id.titleRightButton);
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setText("确定");
		rightButton.setOnClickListener(this);

		Button leftButton = (Button) findViewById(R.id.titleLeftButton);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setText("相册");
		leftButton.setOnClickListener(this);

	}

	/**
	 * @category 初始化View
	 */
	private void initView() {
		mPhotoWall = (GridView) findViewById(R.id.photo_wall_grid);

		// Initial load of up to 100 newest images; the scan yields null when it finds none.
		photos = getLatestImagePaths(100);
		// 没有图片时使用空集合
		if (photos == null) {
			photos = new ArrayList<PhotoWallInfo>();
		}
		adapter = new PhotoWallAdapter(this, photos);
		mPhotoWall.setAdapter(adapter);

		mPhotoWall.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The cap counts the caller's picks plus the picks made here: with alreadyCount 3
				// and count 2 a new pick is refused, but tapping a chosen photo still unchecks it.
				if (alreadyCount + count >= 5 && !photos.get(position).isChoose()) {
					toastInfo("一次最多上传5张图片哦");
				} else {
					boolean isChoose = photos.get(position).isChoose();
					if (isChoose) {
						photos.get(position).setIsChoose(false);
						count--;
					} else {
						photos.get(position).setIsChoose(true);
						count++;
					}

					// Redraws the grid so getView swaps the checkbox drawable for the toggled
					// item.
					adapter.notifyDataSetChanged();

				}
			}
		});
	}

	/**
	 * @category 获取选择照片的地址,并将其放入paths中
	 */
	private void getSelectPhotoPaths() {
		// Only photos in the current list count; picks made before a folder switch went away with
		// their objects.
		for (PhotoWallInfo photoWallInfo : photos) {
			if (photoWallInfo.isChoose()) {
				paths.add(photoWallInfo.getPhotoPath());
			}
		}
	}

	/**
	 * @category 回传临时数据
	 */
	private void bringDataReturn() {
		Intent intent = new Intent();

		// The caller reads this list under the key "data" in its onActivityResult.
		intent.putStringArrayListExtra("data", paths);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * @category 获取当前照片选择的数量
	 */
	private void getImageCount() {
		Intent intent = getIntent();
		// Number of images the caller already holds, 0 when the extra is absent.
		alreadyCount = intent.getIntExtra("count", 0);
	}

	/**
	 * @category 返回行为
	 */
	private void backAction() {

		Intent intent = new Intent(this, PhotoAlbumActivity.class);
		// The request code is not checked on return; onActivityResult reads only the result code
		// and extras.
		startActivityForResult(intent, 0);
	}

	@Override
	public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Finishing without setResult delivers RESULT_CANCELED, so back discards the picks.
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	class PhotoWallAdapter extends BaseAdapter {
		private Context context;
		/**
		 * The same list object as the activity's photos, so clear and addAll there show up here
		 * after notifyDataSetChanged.
		 */
		private ArrayList<PhotoWallInfo> photos = null;

		public PhotoWallAdapter(Context context, ArrayList<PhotoWallInfo> photos) {
			this.context = context;
			this.photos = photos;
		}

		@Override
		public int getCount() {
			return photos.size();
		}

		@Override
		public Object getItem(int position) {
			return photos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.photo_wall_item, null);
				holder = new ViewHolder();
				holder.photoImage = (ImageView) convertView
						.findViewById(R.id.photo_wall_item_photo);
				holder.chooseImage = (ImageView) convertView
						.findViewById(R.id.photo_wall_item_cb);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The content description holds the path this ImageView last loaded, so a recycled
			// view already showing this path skips a new ImageLoader request.
			if (!holder.photoImage.getContentDescription().equals(
					photos.get(position).getPhotoPath())) {
				
				// Paths from disk are wrapped as file URIs for the image loader, with empty_photo
				// as the placeholder.
				String photoPath = ImageDownloader.Scheme.FILE.wrap(photos.get(position).getPhotoPath());
				ImageLoader.getInstance().displayImage(photoPath, holder.photoImage, ImageOption.getDisplayImageOptions(R.drawable.empty_photo));
				holder.photoImage.setContentDescription(photos.get(position)
						.getPhotoPath());
			}

			if (photos.get(position).isChoose()) {
				holder.chooseImage.setImageResource(R.drawable.checkbox_checked);
			} else {
				holder.chooseImage.setImageResource(R.drawable.checkbox_normal);
			}

			return convertView;
		}

		private class ViewHolder {
			ImageView photoImage, chooseImage;
		}
	}

	/**
	 * @category 刷新视图
	 * @param code
	 *            处理最近照片和相册标志
	 * @param folderPath
	 *            相册地址
	 */
	private void updateView(int code, String folderPath) {
		// Code 100 shows a folder titled by its last path segment, e.g. /sdcard/DCIM/Camera gives
		// Camera; code 200 shows the latest images again.
		if (code == 100) {
			int lastSeparator = folderPath.lastIndexOf(File.separator);
			String folderName = folderPath.substring(lastSeparator + 1);
			titleText.setText(folderName);

			// Cleared and refilled rather than replaced, because the adapter keeps a reference to
			// this list.
			photos.clear();
			// Both scans return null when they find no images, which leaves the wall empty.
			ArrayList<PhotoWallInfo> folderPhotos = getAllImagePathsByFolder(folderPath);
			if (folderPhotos != null) {
				photos.addAll(folderPhotos);
			}
		} else if (code == 200) {
			titleText.setText(R.string.latest_image);
			photos.clear();
			ArrayList<PhotoWallInfo> latestPhotos = getLatestImagePaths(100);
			if (latestPhotos != null) {
				photos.addAll(latestPhotos);
			}
		}
		// The new PhotoWallInfo objects start unchosen, so the local count restarts; alreadyCount
		// is kept.
		count = 0;

		adapter.notifyDataSetChanged();

		// Scrolls to the top only when there is something to show.
		if (photos.size() > 0) {
			mPhotoWall.smoothScrollToPosition(0);
		}

	}

	/**
	 * @category 获取某个相册内的图片
	 * @param folderPath
	 *            某个相册地址
	 * @return 某个相册内所有图片数据
	 */
	private ArrayList<PhotoWallInfo> getAllImagePathsByFolder(String folderPath) {
		ArrayList<PhotoWallInfo> photos;

		File folder = new File(folderPath);
		String[] allFileNames = folder.list();// 相册下面所有的名字

		// null when the folder cannot be listed or is empty; a folder with files but no images
		// yields an empty list.
		if (allFileNames == null || allFileNames.length == 0) {
			photos = null;
		} else {
			photos = new ArrayList<PhotoWallInfo>();
			// Walks the names from last to first and keeps only names FileHandler accepts as
			// images.
			for (int i = allFileNames.length - 1; i >= 0; i--) {
				if (FileHandler.isImage(allFileNames[i])) {
					PhotoWallInfo photo = new PhotoWallInfo(folderPath
							+ File.separator + allFileNames[i], false);
					photos.add(photo);
				}
			}
		}

		return photos;
	}

	/**
	 * @category 获取最近的照片
	 * @param maxCount
	 *            需要照片的数量
	 * @return 照片数据集合
	 */
	private ArrayList<PhotoWallInfo> getLatestImagePaths(int maxCount) {
		Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		String key_MIME_TYPE = MediaStore.Images.Media.MIME_TYPE;
		String key_DATA = MediaStore.Images.Media.DATA;

		ContentResolver mContentResolver = getContentResolver();

		// 只查询jpeg和png的图片
		Cursor cursor = mContentResolver.query(mImageUri, new String[] {
				key_DATA
				},
				key_MIME_TYPE + "=? or " + key_MIME_TYPE + "=? or "
						+ key_MIME_TYPE + "=?",
				new String[] { "image/jpg", "image/jpeg", "image/png" },
				MediaStore.Images.Media.DATE_MODIFIED);

		// The query sorts by DATE_MODIFIED ascending, so the loop starts at the last row and steps
		// backwards to collect the newest first, stopping at maxCount; with no cursor or no rows
		// it returns null.
		ArrayList<PhotoWallInfo> photos = null;
		if (cursor != null) {
			if (cursor.moveToLast()) {
				photos = new ArrayList<PhotoWallInfo>();
				do {
					String path = cursor.getString(0);
					photos.add(new PhotoWallInfo(path, false));

					if (photos.size() >= maxCount) {
						break;
					}
				} while (cursor.moveToPrevious());
			}
			cursor.close();
		}

		return photos;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			overridePendingTransition(R.anim.in_from_right,
					R.anim.out_from_left);
			// -1 when no code was set, which matches neither branch.
			int code = data.getIntExtra("code", -1);

			if (code == 100) {
				String folderPath = data.getStringExtra("folderPath");

				// While a folder is shown, a missing path or the same folder is ignored; from the
				// latest view any folder result reloads.
				if (!isLatest) {
					if (folderPath == null || folderPath.equals(currentFolder)) {
						return;
					}
				}

				currentFolder = folderPath;
				updateView(100, currentFolder);
				isLatest = false;

			} else if (code == 200) {
				// Going back to the latest images reloads only when a folder is currently shown.
				if (!isLatest) {
					isLatest = true;
					updateView(200, null);
				}

			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titleLeftButton:
			backAction();
			break;
		case R.id.titleRightButton:
			// Collects first, since bringDataReturn sends paths as it stands.
			getSelectPhotoPaths();

			bringDataReturn();
			break;
		default:
			break;
		}
	}
}
