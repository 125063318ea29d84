/*
 * Shows a modal consent dialog with animated entry and exit. Its body is a SpannableString that
 * joins a fixed notice with caller-added extra segments, and tapped links in it open
 * H5WebViewDialog. getInstance keeps one dialog per live activity, and the setters store titles,
 * button texts and extra segments, several in static fields that later instances also read. onPop
 * checks the stored acceptance value: it either reports acceptance at once, or it wires both
 * buttons, calls show() and only then applies the texts. That order works because the first show()
 * runs onCreate, which finds the views. A close plays the out animations and then performs the
 * real cancel or dismiss.
 */
package com.dravirel.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.TextView;

import com.dravirel.dialog.listener.DialogExitListener;
import com.dravirel.dialog.listener.OnSyDialogClickListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The dialog registers itself as the click listener of both buttons, so one onClick tells them
 * apart by view id.
 */
public class SyUserDialog extends SyDialog implements View.OnClickListener{

    /**
     * The dialog cannot be closed by the back key or by touching outside it, so it closes only
     * through its buttons or a code call.
     */
    public SyUserDialog(Context context) {
        super(context, ResourceUtils.getStyleId(context ,"alert_dialog"));
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        //创建对话框视图时加载动画
        mModalInAnim = (AnimationSet) OptAnimationLoader.loadAnimation(getContext(), ResourceUtils.getAnimId(context ,"sy_dialog_modal_in"));
        // The out animation's end listener does the real close, so the window stays up until the
        // animation finishes.
        mModalOutAnim = (AnimationSet) OptAnimationLoader.loadAnimation(getContext(), ResourceUtils.getAnimId(context ,"sy_dialog_modal_out"));
        //对话框动画,监听事件
        mModalOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }
            //动画结束后,隐藏对话框
            @Override
            public void onAnimationEnd(Animation animation) {
                // Hiding the view first stops the finished animation's last frame from staying on
                // screen. The close is then posted so that it runs after the animation callback
                // returns.
                mDialogView.setVisibility(View.GONE);
                mDialogView.post(new Runnable() {
                    @Override
                    public void run() {
                        // mCloseFromCancel picks Dialog.cancel, which also notifies a cancel
                        // listener, or a plain dismiss.
                        if (mCloseFromCancel) {
                            SyUserDialog.super.cancel();
                        } else {
                            SyUserDialog.super.dismiss();
                        }
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Over its 120 ms run, this animation fades the whole window from alpha 1 toward 0; at
        // interpolatedTime 0.5, alpha is 0.5.
        mOverlayOutAnim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                WindowManager.LayoutParams wlp = getWindow().getAttributes();
                wlp.alpha = 1 - interpolatedTime;
                getWindow().setAttributes(wlp);
            }
        };
        //动画持续时间
        mOverlayOutAnim.setDuration(120);
    }

    private class MyOrientation{
        final static String Landscape = "landscape";
        final static String Portrait = "potrait";
    }

    private String mCustomTextContent;

    /**
     * One shared instance, replaced by getInstance only when it is null or its activity is
     * destroyed.
     */
    public static SyUserDialog mSyUserDialog = null;
    /**
     * The list is static, so segments added through one instance still show in a later instance,
     * until setExtraOnly clears them.
     */
    private static List<JSONObject> extraShowList = new ArrayList<>();
    /**
     * This flag belongs to the instance, unlike the list, so a new instance from getInstance
     * starts with it false again.
     */
    private boolean extraOnlyShow = false;
    /**
     * These values are static and survive a new instance; onPop applies them only when they are
     * non-empty.
     */
    private static String dialogTitle, dialogRejectText, dialogAcceptText;
    private static String channel = "";
    private static String channelId = "";
    private static Activity mActivity;

    /**
     * The first call, and the first after the recorded activity was destroyed, creates the dialog
     * and records the activity. Other calls return the same instance and ignore their argument.
     */
    public static SyUserDialog getInstance(Activity activity) {
        // The `||` check reads mActivity only when an instance exists, and at that point it was
        // set together with that instance.
        if (mSyUserDialog == null || mActivity.isDestroyed()) {
            mActivity = activity;
            mSyUserDialog = new SyUserDialog(activity);
            // The cancel button is given the accept text, and onPop stores consent when that
            // button is clicked.
            mSyUserDialog.setCancelText("同意").setConfirmText("暂不使用");
            // Returning false leaves each key to default dialog handling, and since the dialog is
            // not cancelable, back does not close it.
            mSyUserDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
                    }
                    return false;
                }
            });
        }
        return mSyUserDialog;
    }


    private Button mConfirmButton;
    private Button mCancelButton;
    private TextView mCustomText;
    private TextView mCustomTitleText;

    private AnimationSet mModalInAnim;     //动画集合对象
    private AnimationSet mModalOutAnim;
    private Animation mOverlayOutAnim;
    private View mDialogView;

    private OnSyDialogClickListener mCancelClickListener;
    private OnSyDialogClickListener mConfirmClickListener;

    private String mConfirmText;
    private String mCancelText;

    private boolean mShowCancel;
    /**
     * Set in dismissWithAnimation and read when the out animation ends.
     */
    private boolean mCloseFromCancel;

    /**
     * The views exist only from here on. The setters called before show() just store their text,
     * and this method's closing calls copy it into the views.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("SDKDelegate","-----SyDialog onCreate-----");
        //加载布局文件及获取组件对象实例
        setContentView(ResourceUtils.getLayoutId(getContext(), "sy_user_dialog"));
        mDialogView = getWindow().getDecorView().findViewById(android.R.id.content);
        mCustomText = (TextView) findViewById(ResourceUtils.getId(getContext(), "content_text"));

        mCustomTitleText = (TextView) findViewById(ResourceUtils.getId(getContext(), "title_text"));

        mConfirmButton = (Button) findViewById(ResourceUtils.getId(getContext(), "confirm_button"));
        mCancelButton = (Button) findViewById(ResourceUtils.getId(getContext(), "cancel_button"));

        mConfirmButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);

        // The real metrics include system bars, so the sizes follow the full display, not the app
        // window.
        DisplayMetrics dm = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        // min_width becomes the shorter side: on 1080x2400 it is 1080, giving a container 1026 px
        // wide and text capped at 1440 px.
        int min_width = dm.widthPixels;
        int heightPixel = dm.heightPixels;
        if(min_width > heightPixel){
            min_width = heightPixel;
        }
        //对话框宽度为屏幕较短边的95%
        setLayoutContainerWidth((int)(min_width * 0.95), "alert_container");
        //内容文字最大高度为屏幕高度的60%
        mCustomText.setMaxHeight((int)(heightPixel * 0.6));


        // This replays texts that were stored before the views existed. setCancelText also makes
        // the cancel button visible when its text is non-null.
        setCancelText(mCancelText);
        setConfirmText(mConfirmText);
        setCustomText(mCustomTextContent);
    }


    /**
     * Equal sides count as landscape, since only width < height returns portrait.
     */
    @SuppressLint("NewApi")
    private String checkOrientation(){
        DisplayMetrics dm = new DisplayMetrics();
        String orientation = "";
        mActivity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        int widthPixel = dm.widthPixels;
        int heightPixel = dm.heightPixels;
        if(widthPixel < heightPixel){
            orientation = MyOrientation.Portrait;
        }else{
            orientation = MyOrientation.Landscape;
        }
        return orientation;
    }



    /**
     * 设置取消按钮的监听事件
     *
     * @param listener 监听事件
     */
    public SyUserDialog setCancelClickListener(OnSyDialogClickListener listener) {
        mCancelClickListener = listener;
        return this;
    }

    /**
     * 设置确定按钮的监听事件
     *
     * @param listener 监听事件
     */
    public SyUserDialog setConfirmClickListener(OnSyDialogClickListener listener) {
        mConfirmClickListener = listener;
        return this;
    }


    @Override
    protected void onStart() {
        // A close through the out animation left the view gone and the window faded out.
        mDialogView.setVisibility(View.VISIBLE);
        WindowManager.LayoutParams wlp = getWindow().getAttributes();
        wlp.alpha = 1;
        getWindow().setAttributes(wlp);
        //对话框进入动画
        mDialogView.startAnimation(mModalInAnim);
    }

    /**
     * 无参数取消对话框
     */
    @Override
    public void cancel() {
        dismissWithAnimation(true);
    }

    /**
     * 用灵动效果,取消对话框
     */
    public void dismissWithAnimation() {
        dismissWithAnimation(false);
    }

    /**
     * 灵动效果取消对话框
     * @param fromCancel 是否由取消操作关闭
     */
    private void dismissWithAnimation(boolean fromCancel) {
        // The flag must be stored before the animation starts, because the end listener reads it
        // to choose cancel or dismiss.
        mCloseFromCancel = fromCancel;
        // Starting the fade on a view that is attached drives applyTransformation, which changes
        // the whole window's alpha.
        mConfirmButton.startAnimation(mOverlayOutAnim);
        mDialogView.startAnimation(mModalOutAnim);
    }

    /**
     * 按钮点击事件回调
     */
    @Override
    public void onClick(View v) {
        // Ids are looked up by resource name on every click. A listener that is set replaces the
        // default animated close, so it must close the dialog itself.
        if (v.getId() == ResourceUtils.getId(getContext(), "cancel_button")) {
            if (mCancelClickListener != null) {
                mCancelClickListener.onClick(SyUserDialog.this);
            } else {
                dismissWithAnimation();
            }
        } else if (v.getId() == ResourceUtils.getId(getContext(), "confirm_button")) {
            if (mConfirmClickListener != null) {
                mConfirmClickListener.onClick(SyUserDialog.this);
            } else {
                dismissWithAnimation();
            }
        }
    }

    /**
     * 设置取消按钮的文字
     */
    public SyUserDialog setCancelText(String text) {
        mCancelText = text;
        // A null text only clears the stored field and leaves the button's current label.
        if (mCancelButton != null && mCancelText != null) {
            showCancelButton(true);
            mCancelButton.setText(mCancelText);
        }
        return this;
    }

    /**
     * 设置确认按钮的文字
     */
    public SyUserDialog setConfirmText(String text) {
        mConfirmText = text;
        if (mConfirmButton != null && mConfirmText != null) {
            mConfirmButton.setText(mConfirmText);
        }

        return this;
    }

    /**
     * 设置自定义文字
     */
    private SyUserDialog setCustomText(String text){
        mCustomTextContent = text;
        // The String form keeps its text for onCreate to replay. The SpannableString form below
        // does not, so it must be called after the views exist.
        if(mCustomTextContent != null && mCustomText != null){
            showCustomText(true);
            mCustomText.setText(mCustomTextContent);
        }
        return this;
    }

    private SyUserDialog setCustomText(SpannableString text){
        if(text != null && mCustomText !=null){
            showCustomText(true);
            mCustomText.setText(text);
            // LinkMovementMethod is what lets ClickableSpan taps reach their onClick.
            mCustomText.setMovementMethod(LinkMovementMethod.getInstance());
        }
        return this;
    }

    /**
     * 是否显示取消按钮
     */
    private SyUserDialog showCancelButton(boolean isShow) {
        mShowCancel = isShow;
        if (mCancelButton != null) {
            mCancelButton.setVisibility(mShowCancel ? View.VISIBLE : View.GONE);
        }
        return this;
    }

    private void showCustomText(boolean is_show){
        if(mCustomText != null){
            if(is_show){
                mCustomText.setVisibility(View.VISIBLE);
            } else {
                mCustomText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Plain segments have no "type" key. optString then returns an empty string, so
     * getClickableSpan treats them as non-links.
     */
    public void setExtraStr(String str){
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("content", str);
        }catch (JSONException e){
            e.printStackTrace();
        }
        extraShowList.add(jsonObj);
    }

    /**
     * A link segment with an empty URL still gets the blue style, but it gets no click handler.
     */
    public void setExtraLink(String str, String linkUrl){
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("content", str);
            jsonObj.put("url", linkUrl);
            jsonObj.put("type", "link");
        }catch (JSONException e){
            e.printStackTrace();
        }
        extraShowList.add(jsonObj);
    }

    /**
     * After this call, the body holds only segments added from now on, without the fixed header or
     * closing sentence.
     */
    public void setExtraOnly(){
        extraOnlyShow = true;
        extraShowList.clear();
    }

    public void setDialogTitle(String title){
        dialogTitle = title;
    }

    public void setDialogRejectText(String text){
        dialogRejectText = text;
    }

    public void setDialogAcceptText(String text){
        dialogAcceptText = text;
    }

    public void setChannel(String tmpChannel){
        channel = tmpChannel;
    }

    public void setChannelId(String tmpChannelId){
        channelId = tmpChannelId;
    }


    /**
     * The text is built as header, then each segment in order, then the closing sentence. Span
     * offsets count from the start of that text, so segment spans begin at the header length.
     */
    private SpannableString getClickableSpan(final Activity activity){
        String headerStr = "请你务必审慎阅读、充分理解\"服务协议\"和\"隐私政策\"各条款，包括但不限于：为了向你提供完善的游戏服务，我们需要收集你的设备信息、操作日志等个人信息。你可以在\"设置\"中查看、变更、删除个人信息并管理你的授权。\r\n你可阅读<<服务协议>>和<<隐私政策>>了解详细信息。";
        // With extraOnlyShow true the header is empty, so segment offsets start at 0.
        if(extraOnlyShow){
            headerStr = "";
        }
        String str = headerStr;
        if(extraShowList.size() > 0){
            for(final JSONObject jsonObj: extraShowList){
                str += jsonObj.optString("content");
            }
        }
        if(!extraOnlyShow){
            str += "如你同意，请点击\"同意\"开始接受我们的服务。";
        }
        SpannableString spannableString = new SpannableString(str);
        if(extraShowList.size() > 0) {
            // Example: an empty header and the segments "abc" (plain) and "de" (link) put the link
            // span at 3 to 5, since len advances past every segment, links or not.
            int len = headerStr.length();
            for (final JSONObject jsonObj : extraShowList) {
                int tmpLen = jsonObj.optString("content").length();
                if (jsonObj.optString("type").equals("link")){
                    String linkUrl = jsonObj.optString("url");
                    if(!linkUrl.equals("")) {
                        spannableString.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                H5WebViewDialog.getInstance(activity, SyUserDialog.this)
                                        .setWebUrl(linkUrl).show();
                            }
                        }, len, len + tmpLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    // Despite the class, this span only recolors the text, because updateDrawState
                    // turns the underline off.
                    spannableString.setSpan(new UnderlineSpan() { // 文字设为蓝色
                        public void updateDrawState(TextPaint ds) {
                            ds.setColor(Color.rgb(90, 198, 249));
                            ds.setUnderlineText(false); // 去除下划线
                        }
                    }, len, len + tmpLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                len += tmpLen;
            }
        }
        // The fixed offsets here are applied only when the header is present. They come before any
        // segment text, so extra segments never shift them. Both link URLs carry the channel and
        // channelId set through the setters.
        if(!extraOnlyShow) {
            //单击事件
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    H5WebViewDialog.getInstance(activity, SyUserDialog.this)
                            .setWebUrl("http://www.publisher.example/protocol2?channel="+channel+"&channelId="+channelId).show();
                }
            }, 109, 117, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new UnderlineSpan() { // 文字设为蓝色
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(Color.rgb(90, 198, 249));
                    ds.setUnderlineText(false); // 去除下划线
                }
            }, 109, 117, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    H5WebViewDialog.getInstance(activity, SyUserDialog.this)
                            .setWebUrl("http://www.publisher.example/policy2?channel="+channel+"&channelId="+channelId).show();
                }
            }, 118, 126, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new UnderlineSpan() { // 文字设为蓝色
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(Color.rgb(90, 198, 249));
                    ds.setUnderlineText(false); // 去除下划线
                }
            }, 118, 126, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableString;
    }

    /**
     * Set only by isLoginAccept, and reset whenever getInstance creates a new instance.
     */
    private boolean isReachLogin = false;

    public boolean isLoginAccept(Activity activity){
        isReachLogin = true;
        return isAccepted(activity);
    }

    public boolean isReachLogin(){
        return isReachLogin;
    }

    /**
     * Consent counts only when the stored value equals SyUtils.SUCCESS; a missing value or any
     * other value returns false.
     */
    public boolean isAccepted(Activity activity){
        String acceptResult = SyUtils.getCookieInfo(activity, SyUtils.ONACCEPTKEY);
        if (acceptResult != null && acceptResult.equals(SyUtils.SUCCESS)) {
            return true;
        }
        return false;
    }

    /**
     * Already accepted means no dialog: the listener gets onAccept at once.
     */
    public void onPop(final Activity activity, final DialogExitListener dialogExitListener){
        String acceptResult = SyUtils.getCookieInfo(activity, SyUtils.ONACCEPTKEY);
        if (acceptResult != null && acceptResult.equals(SyUtils.SUCCESS)) {
            if(dialogExitListener != null) {
                dialogExitListener.onAccept();
            }
        }else{
            // These listeners act on mSyUserDialog, which may be a different object from this one.
            // They replace the default animated close, so each one dismisses the dialog itself
            // after calling the exit listener.
            mSyUserDialog.setCancelClickListener(new OnSyDialogClickListener() {
                @Override
                public void onClick(SyDialog sDialog) {
                    SyUtils.setCookieInfo(activity, SyUtils.ONACCEPTKEY, SyUtils.SUCCESS);
                    if(dialogExitListener != null) {
                        dialogExitListener.onAccept();
                    }
                    sDialog.dismiss();
                }
            }).setConfirmClickListener(new OnSyDialogClickListener() {
                @Override
                public void onClick(SyDialog sDialog) {
                    if(dialogExitListener != null) {
                        dialogExitListener.onReject();
                    }
                    sDialog.dismiss();
                }
            }).show();
            // The texts are applied after show(), so the views exist. Button texts set here also
            // become the stored texts that a later onCreate on this instance would replay.
            if(mCustomTitleText != null && dialogTitle != null && !dialogTitle.equals(""))
                mCustomTitleText.setText(dialogTitle);
            if(dialogRejectText != null && !dialogRejectText.equals(""))
                mSyUserDialog.setConfirmText(dialogRejectText);
            if(dialogAcceptText != null && !dialogAcceptText.equals(""))
                mSyUserDialog.setCancelText(dialogAcceptText);
            // The body is rebuilt on every pop, so segments added since the last pop appear in it.
            setCustomText(getClickableSpan(activity));
        }
    }

    /**
     * A null activity does nothing. Otherwise the activity is finished and then the app's own
     * process is killed at once.
     */
    public void exitGame(Activity activity){
        if(activity == null){
            return;
        }
        activity.finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

}
