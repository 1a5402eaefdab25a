package com.wellelia.yyc_doctor.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.wellelia.yyc_doctor.R;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * 相册列表：列出设备上存放图片的文件夹，第一项为最近照片。
 * 选择文件夹返回 code 100 与 folderPath，选择最近照片返回 code 200（见 PhotoWallActivity.onActivityResult）。
 */
public class PhotoAlbumActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private final int CODE_FOLDER = 100;
    private final int CODE_LATEST = 200;

    private ArrayList<AlbumInfo> albums = new ArrayList<AlbumInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_album);
        ((TextView) findViewById(R.id.titleText)).setText("相册");
        queryAlbums();
        ListView listView = (ListView) findViewById(R.id.albumList);
        listView.setAdapter(new AlbumAdapter());
        listView.setOnItemClickListener(this);
    }

    /**
     * 按修改时间倒序读取图片路径，按所在文件夹分组。
     */
    private void queryAlbums() {
        albums.add(new AlbumInfo(null, getString(R.string.latest_image)));
        LinkedHashMap<String, AlbumInfo> folders = new LinkedHashMap<String, AlbumInfo>();
        String mimeType = MediaStore.Images.Media.MIME_TYPE;
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA},
                mimeType + "=? or " + mimeType + "=? or " + mimeType + "=?",
                new String[]{"image/jpg", "image/jpeg", "image/png"},
                MediaStore.Images.Media.DATE_MODIFIED + " desc");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                String folderPath = path == null ? null : new File(path).getParent();
                if (folderPath == null) {
                    continue;
                }
                if (!folders.containsKey(folderPath)) {
                    folders.put(folderPath, new AlbumInfo(folderPath, new File(folderPath).getName()));
                }
            }
            cursor.close();
        }
        albums.addAll(folders.values());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        if (position == 0) {
            intent.putExtra("code", CODE_LATEST);
        } else {
            intent.putExtra("code", CODE_FOLDER);
            intent.putExtra("folderPath", albums.get(position).folderPath);
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    private static class AlbumInfo {
        String folderPath;
        String name;

        AlbumInfo(String folderPath, String name) {
            this.folderPath = folderPath;
            this.name = name;
        }
    }

    class AlbumAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return albums.size();
        }

        @Override
        public Object getItem(int position) {
            return albums.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(PhotoAlbumActivity.this).inflate(R.layout.photo_album_item, null);
            }
            ((TextView) convertView.findViewById(R.id.albumName)).setText(albums.get(position).name);
            return convertView;
        }
    }
}
