/*
 * Turns a list of text pieces into local sound files, one HTTP text-to-speech request per piece,
 * and splits a poem into such pieces. Both download methods walk the list in order and reuse a
 * cached file named by the MD5 of the text in the given directory. Otherwise they download it and
 * report percentage progress through IAISoundDownloadStatus. The volatile exit flag is shared with
 * setExit so another thread can stop a running loop, and each download method clears it on entry.
 */
package org.valneno.business;

import android.util.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.valneno.vo.Poem;

public class AISoundUtils {

    /**
     * Volatile so that a setExit(true) from another thread is seen at the loop's next per-item
     * check; the loop then returns null and drops the files gathered so far.
     */
    private volatile boolean exit = false;

    public void setExit(boolean exit) {
        this.exit = exit;
    }

    int childFinishCount = 0;
    //百度AI语音合成接口
    public List<File> getAllSounds(List<String> contents, int spd, File soundPathDir, boolean useCache, IAISoundDownloadStatus callback) {
        exit = false;
        List<File> rt = new ArrayList<>();
        childFinishCount = contents.size();
        for (int i = 0; i < contents.size(); i++) {
            if (exit) {
                return null;
            }
            String md5 = MD5Utils.toMd5(contents.get(i));
            File soundFile = new File(soundPathDir, md5);
            // A cached file of 500 bytes or less is fetched again; cache hits skip the progress
            // callback.
            if (useCache && soundFile.exists() && soundFile.length() > 500) {
                rt.add(soundFile);
            } else {
                String url = null;
                try {
                    url = "https://fanyi.baidu.com/gettts?lan=zh&text=" + URLEncoder.encode(contents.get(i), "utf-8") + "&spd=" + spd + "&source=web";
                    Log.d(TAG, url);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // One failed download makes the whole method return null, even when earlier pieces
                // succeeded.
                if (OKHttpUtils.get().downloadSmallFileSynchronous(url, soundFile)) {
                    rt.add(soundFile);
                } else {
                    return null;
                }
                // Progress uses the index before the piece counts as done: with 4 pieces it
                // reports 0, 25, 50 and 75, never 100.
                callback.callback((int) (i * 100.0f / contents.size()));
            }
        }
        return rt;
    }
    //阿里云语音合成WEB接口
    public List<File> getAllSoundsFromAliyun(List<String> contents, int spd , File soundPathDir, boolean useCache, IAISoundDownloadStatus callback) {
        exit = false;
        List<File> rt = new ArrayList<>();
        childFinishCount = contents.size();
        for (int i = 0; i < contents.size(); i++) {
            if(exit){
                return null;
            }
            String md5 = MD5Utils.toMd5(contents.get(i));
            File soundFile = new File(soundPathDir, md5);
            // Same cache rule as getAllSounds: only files longer than 500 bytes are reused.
            if (useCache && soundFile.exists() && soundFile.length() > 500) {
                rt.add(soundFile);
            } else {
                String url = null;
                String appKey = "YOUR_APP_KEY";
                String token = "YOUR_TOKEN";
                try {
                    // Output format, sample rate, speech rate and voice are fixed in the query;
                    // only the encoded text changes per piece.
                    url = "https://nls-gateway.cn-shanghai.aliyuncs.com/stream/v1/tts?appkey=" + appKey + "&token=" + token + "&text="
                            + URLEncoder.encode(contents.get(i), "utf-8")
                             +"&format=mp3&sample_rate=16000&speech_rate=-500&voice=sitong";
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (OKHttpUtils.get().downloadSmallFileSynchronous(url, soundFile)) {
                    rt.add(soundFile);
                } else {
                    return null;
                }
                callback.callback((int) (i * 100.0f / contents.size()));
            }

        }
        return rt;
    }

    private static final String TAG = AISoundUtils.class.getName();

    public interface IAISoundDownloadStatus {
        void callback(int num);
    }

    /**
     * Joins title, dynasty, author and content with 。 and removes <br/>, then cuts after every 。
     * by inserting | and splitting on it, so each piece keeps its closing 。.
     */
    public List<String> getParagraphs(Poem p, int maxLineCount) {
        String tx = p.getTitle() + "。" + p.getChaodai() + "。" + p.getAuthor() + "。" + p.getContent().replaceAll("<br/>", "");
        List<String> rt = new ArrayList<>();
        String[] lns = tx.replaceAll("<br/>", "").replaceAll("。", "。|").split("\\|");
        StringBuilder lnsb = new StringBuilder();
        int count = 0;
        for (String ln : lns) {
            int thisLineMaxCount = maxLineCount;
            // The first group also carries the three header pieces, so it takes maxLineCount + 3
            // pieces. With maxLineCount 2 and three content sentences, the first group is title
            // through the second sentence (5 pieces), and the third sentence is left over.
            if (rt.size() == 0) {
                thisLineMaxCount = maxLineCount + 3;
            }
            lnsb = lnsb.append(ln);
            if (++count >= thisLineMaxCount) {
                rt.add(lnsb.toString());
                lnsb = new StringBuilder();
                count = 0;
            }
        }
        // Adds the leftover pieces that did not fill a whole group.
        if (lnsb.length() > 0) {
            rt.add(lnsb.toString());
        }
        return rt;
    }
}
