/*
 * Builds a shareable poster for one EverydayPoem and hands it to other apps. When the view is
 * created, it decrypts a background image from the assets, fills the header labels and poem lines,
 * and then places the poem block once layout sizes are known. shareImage draws a snapshot of the
 * root layout onto a larger white canvas with a QR drawable and a caption. It then writes the
 * result as a PNG in the cache directory and passes it on through MediaStore, FileProvider or a
 * create-document request, depending on the SDK level. The cache file is kept in a field so
 * onActivityResult can finish the create-document path.
 */
package org.valneno.tang300;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.core.graphics.TypefaceCompat;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import org.valneno.business.Commons;
import org.valneno.business.FileEncryptUtils;
import org.valneno.vo.EverydayPoem;
import org.valneno.vo.ShowData;

public class ShareFragment extends Fragment {

    /**
     * Sent with the ACTION_CREATE_DOCUMENT request in share and matched again in onActivityResult.
     */
    private static final int REQUEST_CODE_FOR_CREATE_FILE = 100;

    EverydayPoem everydayPoem;

    FrameLayout llRoot;
    LinearLayout vPoem;
    View vMask;
    TextView tvLeft;
    TextView tvCenter;
    TextView tvRight;

    /**
     * Root view size, filled by the first layout pass of the root view; stays 0 until then.
     */
    int viewHeight;
    int viewWidth;
    float poemTop;
    float poemRight;
    /**
     * Cache PNG written by share; it is read again in onActivityResult, so it must outlive the
     * startActivityForResult round trip.
     */
    File file;

    /**
     * Stores the poem under the argument key that onCreate reads back.
     */
    public static ShareFragment newInstance(EverydayPoem everydayPoem) {
        ShareFragment fragment = new ShareFragment();
        Bundle args = new Bundle();
        args.putSerializable("everydayPoem", everydayPoem);
        fragment.setArguments(args);
        return fragment;
    }

    public EverydayPoem getEverydayPoem() {
        return everydayPoem;
    }

    public void setEverydayPoem(EverydayPoem everydayPoem) {
        this.everydayPoem = everydayPoem;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            everydayPoem = (EverydayPoem) getArguments().getSerializable("everydayPoem");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_share, container, false);
    }

    /**
     * Needs vPoem, so it only works after onViewCreated. The title comes first at 16sp with a 12dp
     * left margin, then getC at 12sp with 24dp, then every ShowData the poem supplies. Each view
     * is inserted at index 0, so the LinearLayout shows the entries in reverse list order.
     */
    public void setPoemView(EverydayPoem everydayPoem) {
        List<ShowData> list = new ArrayList<>();
        list.add(new ShowData(everydayPoem.getT(), 16.0f, 12));
        list.add(new ShowData(everydayPoem.getC(), 12.0f, 24));
        list.addAll(everydayPoem.getShowDatas());
        vPoem.removeAllViews();
        for (ShowData showData : list) {
            TextView view = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.tv_v, null);
            view.setText(showData.getStr());
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, showData.getTextSize());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Long poems get tighter spacing: with 10 or more entries, for example a title, getC
            // and 8 lines, every entry uses 8dp and ignores its own margin.
            layoutParams.setMargins(list.size() >= 10 ? dip2px(8) : dip2px(showData.getMarginLeft()),
                    0, 0, 0);
            vPoem.addView(view, 0, layoutParams);
        }
    }

    public void setMaskVisibility(int visibility) {
        vMask.setVisibility(visibility);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        vPoem = view.findViewById(R.id.v_poem);
        llRoot = view.findViewById(R.id.ll_root);
        vMask = view.findViewById(R.id.v_mask);
        // The mask starts hidden; only setMaskVisibility shows it again.
        vMask.setVisibility(View.GONE);
        tvLeft = view.findViewById(R.id.tv_left);
        tvCenter = view.findViewById(R.id.tv_center);
        tvRight = view.findViewById(R.id.tv_right);
        tvLeft.setText(everydayPoem.getDateName());
        tvRight.setText(everydayPoem.getLunarName());
        // Without a festival, the center label keeps whatever text the layout gives it.
        if (everydayPoem.getFestivalName() != null) {
            tvCenter.setText(everydayPoem.getFestivalName());
        }
        Bitmap bmp = null;
        // If getting the cipher throws, cipher stays null and is still passed to the
        // CipherInputStream below.
        Cipher cipher = null;
        try {
            cipher = FileEncryptUtils.getDecodeAESCipher();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // background assets are stored encrypted
        try (InputStream in = new CipherInputStream(getResources().getAssets().open("bg/bg" + everydayPoem.getD()), cipher)) {
            bmp = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // If decoding failed, the layout's own background stays in place.
        if (bmp != null) {
            llRoot.setBackground(new BitmapDrawable(getResources(), bmp));
        }
        setPoemView(everydayPoem);

        // Each listener removes itself, so it records sizes only once, on the first layout pass.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Log.d("onGlobalLayout", " view onGlobalLayout");
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                viewHeight = view.getHeight();
                viewWidth = view.getWidth();
            }
        });

        vPoem.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Log.d("onGlobalLayout", " vPoem onGlobalLayout");
                vPoem.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int vPoemHeight = vPoem.getHeight();
                int vPoemWidth = vPoem.getWidth();
                // The poem's listener may run before the root's listener, so the display size
                // serves as the root size in that case.
                if (viewHeight == 0) {
                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    viewWidth = dm.widthPixels;
                    viewHeight = dm.heightPixels;
                }
                // The taller the screen is relative to the poem, the higher the poem sits. For
                // example, viewHeight 1800 and vPoemHeight 800 give a ratio of 2.25, so topRatio
                // is 0.37 and poemTop is (1800-800)*0.37 = 370. A ratio below 2.2 gives 0.4, and
                // 2.5 or more gives 0.33.
                float topRatio = viewHeight * 1.0f / vPoemHeight < 2.2 ?
                        0.4f :
                        ((viewHeight * 1.0f / vPoemHeight >= 2.2 && viewHeight * 1.0f / vPoemHeight < 2.5) ?
                                0.37f :
                                0.33f);
                poemTop = (viewHeight - vPoemHeight) * topRatio;
                // The right margin is 20% of the horizontal free space: for example,
                // (1080-400)*0.2 = 136.
                poemRight = (viewWidth - vPoemWidth) * 0.2f;
                setLayoutMarginTopAndRight(poemTop, poemRight);
                Log.d("onGlobalLayout vPoem", vPoemHeight + "\t" + vPoemWidth);
            }
        });

    }

    public void setBackground(Drawable drawable) {
        llRoot.setBackground(drawable);
    }

    private void setLayoutMarginTopAndRight(float top, float right) {
        // Copies the current margins so the left and bottom values survive. It then switches to
        // FrameLayout params with TOP|RIGHT gravity, so the top and right margins are measured
        // from the top-right corner.
        ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams((ViewGroup.MarginLayoutParams) vPoem.getLayoutParams());
        mlp.setMargins(mlp.leftMargin, (int) top, (int) right, mlp.bottomMargin);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(mlp);
        layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
        vPoem.setLayoutParams(layoutParams);
    }

    private int dip2px(float dp) {
        float scale = getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 8dp at density 2.75 gives 22.0+0.5, which truncates to 22.
        return (int) (dp * scale + 0.5f);
    }

    private int px2dip(float px) {
        float scale = getResources().getDisplayMetrics().density;

        return (int) (px / scale + 0.5f);
    }

    @Override
    public void onDestroy() {
        Log.d("EveryDayFragment", "onDestroy()");
        super.onDestroy();
        vPoem.setBackground(null);
    }

    /**
     * Matches the 900x1500 target rectangle that shareImage draws the snapshot into.
     */
    public Point getCropWH() {
        return new Point(900, 1500);
    }

    /**
     * 获取llRoot(含背景)的视图
     */
    public Bitmap getImage() {
        llRoot.setDrawingCacheEnabled(true);
        llRoot.buildDrawingCache();
        // Uses measured sizes, so it only gives a useful image after llRoot has been laid out.
        // RGB_565 keeps no alpha, so any transparent area comes out opaque.
        Bitmap bitmap = Bitmap.createBitmap(llRoot.getMeasuredWidth(), llRoot.getMeasuredHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        llRoot.draw(canvas);
        return bitmap;
    }

    public void shareImage() {
        // Layout of the 960x1800 canvas: the snapshot is scaled into a 900x1500 area with a 30px
        // border. The 200x200 QR image is placed at (730,1560), so its right edge lines up with
        // the snapshot's right edge at 930. The caption starts at (30,1560).
        Bitmap shareBitmap = Bitmap.createBitmap(960, 1800, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(shareBitmap);
        canvas.drawColor(getResources().getColor(android.R.color.white));
        Bitmap bitmap = getImage();
        canvas.drawBitmap(bitmap,
                new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new Rect(30, 30, 930, 1530), null);
        //获取二维码
        Drawable drawable = getResources().getDrawable(R.drawable.qrcode200);
        drawable.setBounds(0, 0, 200, 200);
        canvas.save();
        canvas.translate(730, 1560);
        drawable.draw(canvas);
        canvas.restore();
        //添加文字
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setColor(getResources().getColor(R.color.black));
        Typeface typeface = TypefaceCompat.createFromResourcesFontFile(
                Objects.requireNonNull(getContext()),
                getResources(),
                R.font.jt,
                "",
                0);
        textPaint.setTypeface(typeface);
        textPaint.setTextSize(60);
        StaticLayout layout = new StaticLayout(
                "扫码体验唐诗宋词",
                textPaint,
                750 - 80,
                Layout.Alignment.ALIGN_NORMAL,
                1.5f,
                0.0f,
                true);
        canvas.save();
        canvas.translate(30, 1560);
        layout.draw(canvas);
        canvas.restore();
        // share compresses the bitmap synchronously, so both bitmaps can be recycled once it
        // returns.
        share(shareBitmap);
        if (!shareBitmap.isRecycled()) {
            shareBitmap.recycle();
        }
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    private void share(Bitmap bitmap) {
        // The same cache file name is used each time, so every share overwrites the previous PNG.
        file = new File(Objects.requireNonNull(getContext()).getCacheDir(), "shareImage.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG,100,out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // On Q and later, a MediaStore row is created under Pictures/screen, the cache file is
        // copied into it through its FileProvider URI, and the MediaStore URI is shared. From M to
        // P, the FileProvider URI is shared directly. Below M, the user picks a destination and
        // the flow continues in onActivityResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.Images.ImageColumns.DESCRIPTION, "Poem Tang image");
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, "poem_tang.png");
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
            contentValues.put(MediaStore.MediaColumns.TITLE, "poem_tang.png");
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/screen");
            Uri external = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            Uri uri = getContext().getContentResolver().insert(external, contentValues);
            Log.d("", uri.toString());
            Uri imageContentUri = FileProvider.getUriForFile(getContext().getApplicationContext(), Commons.FILE_CONTENT_FILEPROVIDER, file);
            exportFileFromUri(imageContentUri, uri);
            goShare(uri);
        } else {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                Uri uri = FileProvider.getUriForFile(getContext().getApplicationContext(), Commons.FILE_CONTENT_FILEPROVIDER, file);
                goShare(uri);
            } else {
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_TITLE, "poem_tang.png");
                startActivityForResult(intent, REQUEST_CODE_FOR_CREATE_FILE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);
        switch (requestCode) {
            case REQUEST_CODE_FOR_CREATE_FILE:
                if (resultCode == Activity.RESULT_OK) {
                    if (resultIntent != null) {
                        Uri uri = resultIntent.getData();
                        Uri contentUri;
                        // Android N and later get a FileProvider URI for the cache file; older
                        // versions read it through a plain file URI.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                            contentUri = FileProvider.getUriForFile(Objects.requireNonNull(getContext()).getApplicationContext(), Commons.FILE_CONTENT_FILEPROVIDER, file);
                        } else {
                            contentUri = Uri.fromFile(file);
                        }
                        /** 导出文件的分享 **/
                        exportFileFromUri(contentUri, uri);
                        goShare(uri);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void goShare(Uri uri) {
        // The read grant lets the receiving app open the content URI without holding storage
        // permission itself.
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setDataAndType(uri, "image/*");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(share, "share"));
    }

    /**
     * Copies in 4096-byte chunks until read returns 0 or less. If either stream cannot be opened
     * (null), nothing is copied. An IOException is only printed, so the caller still goes on to
     * share the destination.
     */
    private void exportFileFromUri(Uri srcUri, Uri dstUri) {
        try (InputStream is = Objects.requireNonNull(getContext()).getContentResolver().openInputStream(srcUri);
             OutputStream os = getContext().getContentResolver().openOutputStream(dstUri)) {
            byte[] buffer = new byte[4096];
            if (is != null && os != null) {
                int n;
                while ((n = is.read(buffer)) > 0) {
                    os.write(buffer, 0, n);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
