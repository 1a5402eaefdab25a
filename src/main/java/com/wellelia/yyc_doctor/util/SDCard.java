/*
 * Builds a folder path under external storage named after this class's package, and on class load
 * blocks until storage is mounted, then creates that folder.
 */
package com.wellelia.yyc_doctor.util;

import android.os.Environment;

import java.io.File;

/**
 * Title: SDCard
 * Description: 管理
 *
 */
public class SDCard {

    /**
     *存放数据库的文件夹
     */
    public final static String DB_DIR = Environment.getExternalStorageDirectory().getPath() + File.separator + SDCard.class.getPackage().getName();

    static
    {
        // Polls every 500 ms with no time limit; an interrupt ends the wait early and goes on to
        // the folder step.
        while (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            try
            {
                Thread.sleep(500);
            } catch (InterruptedException e)
            {
                e.printStackTrace();
                break;
            }
        }
        File folder = new File(DB_DIR);
        if(!folder.exists()) {
            folder.mkdirs();
        }
    }


}
