/*
 * Builds the home screen: a banner, a toolbar whose navigation button opens settings, a background
 * image decrypted from assets, and a set of text entries. Most entries start another screen with a
 * slide-left animation, while the exam entry opens a dialog of five choices, each of which starts
 * an exam screen and closes the dialog. The back key is intercepted so that it shows an exit
 * dialog instead of closing the screen at once.
 */
package org.valneno.tang300;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.deb.jump.BannerView;
import com.deb.jump.Hm_slideShow;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import org.valneno.business.Commons;
import org.valneno.business.EverydayPoemUtils;
import org.valneno.business.FileEncryptUtils;
import org.valneno.notification.NotificationUtils;
import org.valneno.vo.EverydayPoem;

public class MainActivity extends AdActivity {
    TextView tvEveryday, tvPoems, tvExtraPoem, tvExam, tvFavorite, tvCustom ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Hm_slideShow mBanner = findViewById(com.game.zl.ryqp.R.id.mBanner);
        new BannerView(this, mBanner);

        //以下三行代码设置标题栏
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setTitle("");
        //设置按钮，打开设置界面
        toolbar.setNavigationIcon(R.drawable.ic_settings_black_24dp);
        // The navigation button here carries a settings icon rather than a back arrow, and it
        // opens SettingsActivity with the slide-right animation.
        toolbar.setNavigationOnClickListener(v -> {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.view_move_right_show, R.anim.view_move_right_hide);
        });

        //获取解密用的Cipher
        Cipher decodeAESCipher=null;
        // A failure to get the cipher is only logged, and the cipher stays null for the stream
        // below.
        try {
            decodeAESCipher= FileEncryptUtils.getDecodeAESCipher();
        } catch (Exception e) {
            e.printStackTrace();
        }

        //获取加密过的图片数据
        Bitmap bitmap = null;
        // The asset is decrypted while it is read, and try-with-resources closes the stream.
        // BitmapFactory returns null for data it cannot decode, and an IOException is only logged;
        // in either case bitmap stays null and the layout keeps its own background.
        try (InputStream in = new CipherInputStream(getResources().getAssets().open("bg/bg39"),decodeAESCipher)) {
            bitmap=BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
        }

        //动态地设置背景
        LinearLayout linearLayout = findViewById(R.id.ll_root);
        if(bitmap!=null) {
            BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(),bitmap);
            linearLayout.setBackground(bitmapDrawable);
        }

        //每日一诗
        tvEveryday = findViewById(R.id.tv_everyday);
        //唐诗三百首
        tvPoems = findViewById(R.id.tv_poems);
        tvExtraPoem = findViewById(R.id.tv_extra_poem);
        //古诗考试
        tvExam = findViewById(R.id.tv_exam);
        //我的收藏
        tvFavorite = findViewById(R.id.tv_favorite);

        //分享诗词
        tvCustom = findViewById(R.id.tv_custom);
        tvCustom.setOnClickListener(v -> {
            // Picks the poem for the current date from the poem map and passes it to ShareActivity
            // under the "everydayPoem" extra.
            EverydayPoemUtils everydayPoemUtils = new EverydayPoemUtils(Commons.language);
            EverydayPoem poem = everydayPoemUtils.getPoem(everydayPoemUtils.getPoemsMap(),new Date());
            Intent intent = new Intent(this, ShareActivity.class);
            intent.putExtra("everydayPoem",poem);
            startActivity(intent);
            overridePendingTransition(R.anim.view_move_left_show, R.anim.view_move_left_hide);
        });

        tvEveryday.setOnClickListener(v -> {
            Intent intent = new Intent(this, EveryDayActivity.class);
            // The everyday screen receives Commons.type_before_30 as its "type" extra.
            intent.putExtra("type",Commons.type_before_30);
            startActivity(intent);
            overridePendingTransition(R.anim.view_move_left_show, R.anim.view_move_left_hide);
        });

        tvFavorite.setOnClickListener(v -> {
            Intent intent = new Intent(this, FavoriteActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.view_move_left_show, R.anim.view_move_left_hide);
        });

        tvPoems.setOnClickListener(v -> {
            Intent intent = new Intent(this, CatelogActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.view_move_left_show, R.anim.view_move_left_hide);
        });
        TextView tvGrade = findViewById(R.id.tv_grade);
        tvGrade.setOnClickListener(v -> {
            Intent intent = new Intent(this,CatelogGradeActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.view_move_left_show, R.anim.view_move_left_hide);
        });

        tvExam.setOnClickListener(v -> {
            AlertDialog.Builder dlg = new AlertDialog.Builder(this, R.style.MyDialog);
            AlertDialog dialog = dlg.create();
            // The dialog is shown before its window content is set, because AlertDialog installs
            // its own layout when first shown and would replace a view set earlier.
            dialog.show();

            Window window = dialog.getWindow();
            window.setContentView(R.layout.dlg_exam_items);
            TextView tvExam1 = window.findViewById(R.id.tv_exam1);
            TextView tvExam2 = window.findViewById(R.id.tv_exam2);
            TextView tvExam3 = window.findViewById(R.id.tv_exam3);
            TextView tvExam4 = window.findViewById(R.id.tv_exam4);
            TextView tvExam5 = window.findViewById(R.id.tv_exam5);
            //字词默写
            tvExam1.setOnClickListener(v1 -> {
                Intent intent = new Intent(this,ExamSentenceActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.view_move_left_show, R.anim.view_move_left_hide);
                // Each of the five choices starts its screen and then dismisses the dialog, so
                // returning from the exam lands on the home screen without the dialog.
                dialog.dismiss();
            });

            //作者默写
            tvExam2.setOnClickListener(v1 -> {
                Intent intent = new Intent(this,ExamAuthorActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.view_move_left_show, R.anim.view_move_left_hide);
                dialog.dismiss();
            });

            //连句排序
            tvExam4.setOnClickListener(v1 -> {
                Intent intent = new Intent(this,ExamReorderActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.view_move_left_show, R.anim.view_move_left_hide);
                dialog.dismiss();
            });

            //挑错练习
            tvExam5.setOnClickListener(v1 -> {
                Intent intent = new Intent(this,ExamWrongWordActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.view_move_left_show, R.anim.view_move_left_hide);
                dialog.dismiss();
            });

            //难句精解
            tvExam3.setOnClickListener(v1 -> {
                Intent intent = new Intent(this,ExamDifficultyActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.view_move_left_show, R.anim.view_move_left_hide);
                dialog.dismiss();
            });
        });

        tvExtraPoem.setOnClickListener(v -> {
            Intent intent = new Intent(this,CatelogExtraActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.view_move_left_show, R.anim.view_move_left_hide);
        });

        //设置提醒
        NotificationUtils.setReminder(getApplicationContext(),true);
    }

    protected void dialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dlg_exit);
        builder.setMessage(R.string.dlg_exit_tip);
        builder.setPositiveButton(R.string.dlg_exit, (dialog, which) -> {
            dialog.dismiss();
            finish();
        });
        builder.setNeutralButton(R.string.dlg_support, (dialog, which) -> {
            dialog.dismiss();
            String marketUrl = "market://details?id=" + getPackageName();
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setData(Uri.parse(marketUrl));
            try {
                startActivity(marketIntent);
            } catch (ActivityNotFoundException ignored) {
            }
        });
        builder.setNegativeButton(R.string.dlg_cancel, (dialog, which) -> {
            dialog.dismiss();
        });
        AlertDialog dialog = builder.create();
        // The dialog's window exists once create returns, so the gravity can be set before show.
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first event of a press opens the dialog, so holding back does not stack
        // dialogs, and repeat events go to the default handler. Returning true consumes the press
        // so the activity is not finished directly.
        if (keyCode==KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0){
            dialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
