/*
 * Concatenates sound files byte by byte, keeping the first file whole and dropping the first six
 * bytes of each later file, so only one leading header stays in the result. merge appends a second
 * file onto the first in place, while uniteAMRFile writes an ordered list of files into a new
 * file. skipAmrHead reads a stream up to and past a fixed six-byte marker.
 */
package org.valneno.business;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class AmrMergeTools {
    private static String TAG = "AmrMergeTools";

 /**
  * Opens the first file in append mode, so its bytes stay and the second file's bytes from offset
  * 6 follow them; the second file is not changed. The logged sum is six more than the result, e.g.
  * 1000 + 800 logs 1800 but gives 1794.
  */
 public void merge(File one ,File two){
     Log.d(TAG,""+one.length());
     Log.d(TAG,""+two.length());
     Log.d(TAG,""+(one.length()+two.length()));
     try (FileOutputStream os = new FileOutputStream(one, true);
          RandomAccessFile ra = new RandomAccessFile(two,"r")) {
         ra.seek(6);
         byte[] buffer = new byte[8192];
         int len = -1;
         while ((len = ra.read(buffer)) != -1) {
             os.write(buffer, 0, len);
         }
         os.flush();
     } catch (FileNotFoundException e) {
         e.printStackTrace();
     } catch (IOException e) {
         e.printStackTrace();
     }
 }
    /**
     * Reads one byte at a time until the six marker bytes have been seen in order, which leaves
     * the stream just past the sixth, or until end of stream; read errors are logged, not thrown.
     */
    private void skipAmrHead(FileInputStream in){
        int nowFileMdatIndex = 0;
        byte[] mdats = new byte[]{(byte)35,(byte)33,(byte)65,(byte)77,(byte)82,(byte)10};
        try {
            int byt = -1;
            while(true){
                byt = in.read();
                if(-1==byt){
                    break;
                }
                //比对当前的这个byte 是否在mdat中有目标
                if(mdats[0] == byt){
                    if(0 == nowFileMdatIndex){
                        nowFileMdatIndex++;
                    }else{
                        nowFileMdatIndex = 0;
                    }
                }else if(mdats[1] == byt){
                    if(1 == nowFileMdatIndex){
                        nowFileMdatIndex++;
                    }else{
                        nowFileMdatIndex = 0;
                    }
                }else if(mdats[2] == byt){
                    if(2 == nowFileMdatIndex){
                        nowFileMdatIndex++;
                    }else{
                        nowFileMdatIndex = 0;
                    }
                }else if(mdats[3] == byt){
                    if(3 == nowFileMdatIndex){
                        nowFileMdatIndex++;
                    }else{
                        nowFileMdatIndex = 0;
                    }
                }else if(mdats[4] == byt){
                    if(4 == nowFileMdatIndex){
                        nowFileMdatIndex++;
                    }else{
                        nowFileMdatIndex = 0;
                    }
                }else if(mdats[5] == byt){
                    if(5 == nowFileMdatIndex){
                        nowFileMdatIndex++;
                        break;
                    }else{
                        nowFileMdatIndex = 0;
                    }
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "read mdat error...");
        }
    }
    //合并多个AMR文件，除第一个外跳过6字节的文件头
    public void uniteAMRFile(String[] oldFilePath, String newFilePath) {
        RandomAccessFile ra = null;
        FileOutputStream out = null;
        byte[] buffer =null;
        try {
            File file = new File(newFilePath);
            out = new FileOutputStream(file);
            int length = oldFilePath.length;
            for (int i = 0; i < length; i++) {
                ra = new RandomAccessFile(oldFilePath[i], "r");
                // Only file 0 keeps its first six bytes.
                if (i!=0)
                    ra.seek(6);
                buffer = new byte[8192];
                int len = -1;
                while ((len = ra.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                ra.close();
            }
            out.close();
        } catch (Exception e) {
        }
    }
}
