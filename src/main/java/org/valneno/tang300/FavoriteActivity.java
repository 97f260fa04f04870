/*
 * Lists the poems saved as favorites in a numbered single-column RecyclerView, and lets each row
 * be opened in ContentActivity or handled through a long-press menu. loadData runs on a worker
 * thread that replaces the list field and then posts Load_Complete. The handler runs on the
 * creating thread and hands that same list object to MyAdapter, so later removals through either
 * reference change both. Rows with a cached .amr recording, named by the MD5 of author plus title,
 * show a record icon and get delete, export and share options. A long-press stores that file in
 * recordFile and opening a row stores its position in currentPoemPosition; onActivityResult later
 * reads these to finish an export or to drop a row that the details screen unfavorited.
 */
package org.valneno.tang300;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.valneno.business.Commons;
import org.valneno.business.DataLoader;
import org.valneno.business.MD5Utils;
import org.valneno.vo.Poem;

/**
 * 我的收藏
 */
public class FavoriteActivity extends AdActivity {
    private static final String TAG=FavoriteActivity.class.getSimpleName();
    /**
     * Message codes for the handler: Load_Data is sent before the load starts and Load_Complete
     * after it finishes, and only Load_Complete changes the view.
     */
    private static final int Load_Data=0x1000;
    private static final int Load_Complete=0x1001;
    /**
     * Request codes that let onActivityResult tell a chosen export destination apart from a return
     * from the details screen.
     */
    private static final int REQUEST_CODE_FOR_CREATE_FILE = 100;
    private static final int REQUEST_CODE_FOR_DETAILS = 110;
    RecyclerView recyclerView;
    MyAdapter adapter;
    List<Poem> list=new ArrayList<>();
    /**
     * Set on each long-press to that row's cache file and read again when the export result
     * arrives, so an export copies the file of the row most recently long-pressed.
     */
    private File recordFile; //录音文件
    /**
     * An adapter position. It stays -1 until a row is opened, and it names the
     * row to drop when the details screen returns.
     */
    private int currentPoemPosition=-1;  //当前被选择的诗词位置

    /**
     * Built on the looper of the thread that creates the activity, so MyHandlerCallback can touch
     * the adapter while loadData's worker thread only posts messages.
     */
    Handler handler=new Handler(new MyHandlerCallback());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite);
        //以下三行代码设置标题栏
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setTitle("");
        //设置返回按钮
        toolbar.setNavigationIcon(R.drawable.ic_left);
        toolbar.setNavigationOnClickListener(v -> {
            finish();
            overridePendingTransition(R.anim.view_move_right_show, R.anim.view_move_right_hide);
        });

        recyclerView=findViewById(R.id.recyclerView);
        adapter=new MyAdapter();
        // One span makes the grid a plain single-column list.
        GridLayoutManager layoutManager=new GridLayoutManager(this,1);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new RecycleViewDivider(this,RecyclerView.VERTICAL,1,
                getResources().getColor(R.color.gray)));

        recyclerView.setAdapter(adapter);
        // The adapter's list stays null until Load_Complete is handled, so getItemCount reports 0
        // and the screen is empty while loading.
        loadData();    //加载收藏数据
    }

    private void loadData(){
        handler.sendEmptyMessage(Load_Data);
        new Thread(()->{
            // Replaces the field with a new list off the main thread; the adapter gets no
            // reference to it until the handler passes it over.
            list = new DataLoader(Commons.language).getFavoriteList(this);
            Log.d(TAG, "favorite size : "+list.size());

            // Posted after the assignment, so the handler reads the loaded list rather than the
            // initial empty one.
            handler.sendEmptyMessage(Load_Complete);   //收藏数据加载完成
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 处理导出录音文件及详情页返回结果
     * @param requestCode int
     * @param resultCode int
     * @param data Intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a details screen closed without RESULT_OK leaves the list and the
        // files untouched.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_FOR_CREATE_FILE){
                if (data != null) {
                    Uri destinationUri = data.getData();
                    //获取需要导出的Uri
                    Uri audioFile;
                    // From Android N the source is read through the app's FileProvider content
                    // Uri, and older versions use the file Uri directly; in both cases this app's
                    // own content resolver opens it in exportFileFromUri.
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
                        audioFile = FileProvider.getUriForFile(getApplicationContext(),Commons.FILE_CONTENT_FILEPROVIDER, recordFile);
                    }else{
                        audioFile = Uri.fromFile(recordFile);
                    }
                    boolean saved = exportFileFromUri(audioFile, destinationUri);

                    Snackbar.make(recyclerView,saved ? "录音已保存" : "录音保存失败",Snackbar.LENGTH_LONG).show();
                }
            }else if (requestCode==REQUEST_CODE_FOR_DETAILS){
                // Both ways of leaving the details screen return favoriteState; a poem that is no
                // longer a favorite loses its row.
                if (currentPoemPosition>=0 && !data.getBooleanExtra("favoriteState",false)) {
                    //选中的诗词从收藏中被移除
                    list.remove(currentPoemPosition);
                    // The row to drop comes from currentPoemPosition. Notifying a range change
                    // from there rebinds the rows below, so their displayed numbers and the
                    // positions captured in their listeners move up by one. For example, removing
                    // position 2 of 6 rebinds old rows 3 to 5 as 2 to 4.
                    adapter.notifyItemRemoved(currentPoemPosition);
                    adapter.notifyItemRangeChanged(currentPoemPosition,list.size());
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 从源Uri复制一个文件到目标Uri
     * @param sourceUri Uri
     * @param destinationUri Uri
     * @return whether the whole file was copied
     */
    private boolean exportFileFromUri(Uri sourceUri, Uri destinationUri) {

        // Both streams are closed by try-with-resources whatever happens. An IOException,
        // including a stream that cannot be opened, returns false, and the snackbar then reports
        // failure.
        try (InputStream in = getContentResolver().openInputStream(sourceUri);
             OutputStream out = getContentResolver().openOutputStream(destinationUri)) {
            byte[] buffer = new byte[1024];
            int read;
            // If either stream cannot be opened, nothing is written and the export fails.
            if (in != null && out != null) {
                // Copies in 1024-byte chunks until read signals end of stream; a 2500-byte file is
                // written as 1024, 1024 and 452 bytes.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 获取文件的MIMEType
     * @param file 文件
     * @return MIMEType
     */
    private String getMIMEType(File file){
        String fileName = file.getName();
        String ext = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase(Locale.getDefault());
        String fileCategory ="*";
        if(ext.equals("mp3")||ext.equals("aac")||ext.equals("amr")||ext.equals("mpeg")||ext.equals("mp4")) {
            fileCategory="audio";
        }else if(ext.equals("jpg")||ext.equals("gif")||ext.equals("png")||ext.equals("jpeg")){
            fileCategory="image";
        }
        return fileCategory+"/"+ext;
    }

    class MyAdapter extends RecyclerView.Adapter<MyAdapter.VH>{
        /**
         * Refers to the same list object as the activity once Load_Complete is handled, and is
         * null before that.
         */
        private List<Poem> list;

        public List<Poem> getList() {
            return list;
        }

        public void setList(List<Poem> list) {
            this.list = list;
        }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view= LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item,viewGroup,false);
            return new VH(view);
        }

        @Override
        public void onBindViewHolder(@NonNull VH vh, int i) {
            // The position i is fixed at bind time and both listeners below capture it, so they
            // depend on rows being rebound after each removal.
            Poem poem=list.get(i);
            // Rows are numbered from 1.
            vh.tvSum.setText(String.valueOf(i+1));
            vh.tvTitle.setText(MessageFormat.format("《{0}》", poem.getTitle()));
            vh.tvType.setText(MessageFormat.format("{0} {1}", poem.getAuthor(), poem.getType()));
            //判断是否存在录音文件，进而控制录音标识的显示与隐藏
            File file=new File(getCacheDir(),MD5Utils.toMd5(poem.getAuthor()+poem.getTitle())+".amr");
            // The same MD5-based name is rebuilt in the long-press handler, so the icon shown here
            // matches whether the recording options are offered.
            if (file.exists()){
                vh.ivRecord.setVisibility(View.VISIBLE);
            }else{
                vh.ivRecord.setVisibility(View.GONE);
            }
            vh.itemView.setOnClickListener(v -> {
                // Remembered so onActivityResult knows which row to drop if the poem comes back
                // unfavorited.
                currentPoemPosition=i;
                Intent intent=new Intent(FavoriteActivity.this,ContentActivity.class);
                intent.putExtra("poem",poem);
                intent.putExtra("isShowFavorite",false);   //隐藏收藏标识
                startActivityForResult(intent,REQUEST_CODE_FOR_DETAILS);
                overridePendingTransition(R.anim.view_move_left_show, R.anim.view_move_left_hide);
            });
            //长按事件处理函数
            vh.itemView.setOnLongClickListener(v -> {
                // Overwrites the activity-wide recordFile with this row's file; the export and
                // share options below, and the export result later, all read it.
                recordFile=new File(getCacheDir(),MD5Utils.toMd5(poem.getAuthor()+poem.getTitle())+".amr");
                String[] strings;
                // With a recording the menu has five entries and without one it has two, so which
                // values 2 to 4 below occur only when the file existed at press time.
                if (recordFile.exists()){
                    strings=new String[]{getString(R.string.favority_remove),getString(R.string.favorite_open),getString(R.string.record_remove),
                    getString(R.string.record_export),getString(R.string.record_share)};
                }else{
                    strings=new String[]{getString(R.string.favority_remove),getString(R.string.favorite_open)};
                }

                AlertDialog alertDialog = new AlertDialog.Builder(FavoriteActivity.this)
                        .setTitle(R.string.favority_option_title)
                        .setItems(strings, (dialog, which) -> {
                            switch(which){
                                case 0: //取消收藏
                                    // Deletes the favorite from storage first, then removes it
                                    // from the shared list and rebinds the later rows so their
                                    // numbers and captured positions move up.
                                    DataLoader dataLoader=new DataLoader(Commons.language);
                                    dataLoader.removeFavorite(FavoriteActivity.this,poem);
                                    list.remove(i);
                                    notifyItemRemoved(i);
                                    notifyItemRangeChanged(i,list.size());
                                    break;
                                case 1: //打开
                                    currentPoemPosition=i;
                                    Intent intent=new Intent(FavoriteActivity.this,ContentActivity.class);
                                    intent.putExtra("poem",poem);
                                    intent.putExtra("isShowFavorite",false);   //隐藏收藏标识
                                    startActivityForResult(intent,REQUEST_CODE_FOR_DETAILS);
                                    overridePendingTransition(R.anim.view_move_left_show, R.anim.view_move_left_hide);
                                    break;
                                case 2: //删除录音
                                    // Only a successful delete rebinds the row, which then hides
                                    // the record icon because the file is gone.
                                    if (recordFile.delete()){
                                        adapter.notifyItemChanged(i);
                                    }
                                    break;
                                case 3: //导出录音
                                    // Asks the system document picker for a destination. The
                                    // chosen Uri comes back to onActivityResult under
                                    // REQUEST_CODE_FOR_CREATE_FILE, where the copy from recordFile
                                    // is made. For a .amr file the type is "audio/amr".
                                    Intent intentCreateFile = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                                    intentCreateFile.addCategory(Intent.CATEGORY_OPENABLE);
                                    intentCreateFile.setType(getMIMEType(recordFile));
                                    String fileName=poem.getAuthor()+"-"+poem.getTitle();
                                    //设置文件名为 xx-xx
                                    intentCreateFile.putExtra(Intent.EXTRA_TITLE, fileName);
                                    startActivityForResult(intentCreateFile, REQUEST_CODE_FOR_CREATE_FILE);
                                    break;
                                case 4: //分享录音
                                    Intent intentShare = new Intent(Intent.ACTION_SEND);
                                    Uri audioUri;
                                    // From Android N the recording is shared as a FileProvider
                                    // content Uri with a read grant for the receiving app; earlier
                                    // versions pass a file Uri.
                                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
                                        audioUri = FileProvider.getUriForFile(getApplicationContext(),Commons.FILE_CONTENT_FILEPROVIDER, recordFile);
                                        intentShare.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    }else{
                                        audioUri = Uri.fromFile(recordFile);
                                    }
                                    Log.d(TAG, "recordFile : "+recordFile.getAbsolutePath());
                                    Log.d(TAG, "audioUri : "+audioUri);
                                    // The Uri goes in both as data and as EXTRA_STREAM, and the
                                    // chooser lets the user pick the receiving app.
                                    intentShare.setDataAndType(audioUri, "audio/*");
                                    intentShare.putExtra(Intent.EXTRA_STREAM, audioUri);
                                    startActivity(Intent.createChooser(intentShare, "share"));
                                    break;

                            }
                        }).create();
                alertDialog.show();
                return true;
            });
        }

        @Override
        public int getItemCount() {
            // Returns 0 until the loaded list has been handed over.
            return list==null?0:list.size();
        }

        public class VH extends RecyclerView.ViewHolder {
            TextView tvSum;
            TextView tvTitle;
            TextView tvType;
            ImageView ivRecord;

            VH(View itemView) {
                super(itemView);
                tvSum=itemView.findViewById(R.id.tv_sum);
                tvTitle=itemView.findViewById(R.id.tv_title);
                tvType=itemView.findViewById(R.id.tv_type);
                ivRecord=itemView.findViewById(R.id.iv_record);
            }
        }
    }

    class MyHandlerCallback implements Handler.Callback{
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch(msg.what){
                // Load_Data needs no action; Load_Complete attaches the loaded list and refreshes
                // the whole list.
                case Load_Data:
                    break;
                case Load_Complete:
                    adapter.setList(list);
                    adapter.notifyDataSetChanged();
                    break;
            }
            return true;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen with the same slide-right animation as the toolbar's navigation
        // button, and returning true keeps the default handling from running.
        if(keyCode== KeyEvent.KEYCODE_BACK){
            finish();
            overridePendingTransition(R.anim.view_move_right_show, R.anim.view_move_right_hide);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
