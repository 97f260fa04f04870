/*
 * Shows a frameless, non-cancelable dialog with scrollable privacy text and an agree button.
 * newInstance stores the text in the fragment arguments, onCreate reads it back or falls back to
 * the bundled raw resource, and onCreateView puts it into the scrolling TextView. A caller learns
 * of the agreement through an IListener set with setListener, and the button dismisses the dialog
 * only after that callback has run.
 */
package com.mirevik.protocal;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Objects;

public class UserPrivacyProtocolDialog extends DialogFragment {
    private static final String TAG = UserPrivacyProtocolDialog.class.getSimpleName();
    private IListener mListener;
    private String content;

    /**
     * Both branches store the key, so onCreate always finds an argument bundle; a null text is
     * stored as an explicit null value.
     */
    public static UserPrivacyProtocolDialog newInstance(String txt) {
        UserPrivacyProtocolDialog fragment = new UserPrivacyProtocolDialog();
        if(txt!=null){
            Bundle args = new Bundle();
            args.putString("content", txt);
            fragment.setArguments(args);
        }else{
            Bundle args = new Bundle();
            args.putString("content", null);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run here, before the dialog is built, or the frameless rounded style is
        // not applied.
        setStyle(STYLE_NO_FRAME, R.style.Pro_Round_Dialog);
        // Bundle.getString with a default also returns the default when the stored value is null,
        // so newInstance(null) shows the raw resource text; read() is evaluated as the argument on
        // every call, even when a text was passed.
        content = getArguments().getString("content",read());
    }

    /**
     * 创建View
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_privacy_protocol, container);
        TextView pro_txt_content = view.findViewById(R.id.tv);
        pro_txt_content.setMovementMethod(ScrollingMovementMethod.getInstance());
        pro_txt_content.setText(content);
        // With no listener set, a click does nothing, and since cancelling is turned off below,
        // the dialog then stays open.
        view.findViewById(R.id.btn_agree).setOnClickListener(v -> {
            if (mListener!=null){
                mListener.agree();
                Objects.requireNonNull(this.getDialog()).dismiss();
            }
        });
        ((TextView)view.findViewById(R.id.tv_title0)).setText(R.string.pro_privacy_protocol);
        // Together with setCancelable(false), neither a touch outside nor the back key closes the
        // dialog, so the agree button is the only way out.
        Objects.requireNonNull(getDialog()).setCanceledOnTouchOutside(false);
        setCancelable(false);
        return view;
    }

    /**
     * Decodes the raw resource as UTF-8 and appends the platform line separator after every line,
     * including the last; on an IOException it returns whatever was read before the failure.
     */
    private String read() {
        StringBuilder sb = new StringBuilder();
        InputStream ins = getResources().openRawResource(R.raw.privacy_protocol);
        try (BufferedReader bin = new BufferedReader(new InputStreamReader(ins, "utf-8"))) {
            sb = new StringBuilder();
            String line;
            while ((line = bin.readLine()) != null) {
                sb.append(line);
                sb.append(System.getProperty("line.separator"));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * 同意回调
     */
    public void setListener(IListener listener) {
        this.mListener = listener;
    }

    public interface IListener {
        void agree();
    }

}
