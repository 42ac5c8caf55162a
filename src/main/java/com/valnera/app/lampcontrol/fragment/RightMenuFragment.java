/*
 * Builds the side settings menu: a help page, the app version with a new-version marker, the light
 * strip point count, line order and background. Point count and line order are kept in SpUtil; the
 * point dialog saves what the user confirms, and notice updates both from device notifications, so
 * the menu and AdjustLineDialog show what the device reports. The version text is the fixed string
 * 1.18, compared with the latest version stored in UpdateSp both for the marker and for what
 * AskUpdateActivity is told to show.
 */
package com.valnera.app.lampcontrol.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnera.app.lampcontrol.OrderSet;
import com.valnera.app.lampcontrol.R;
import com.valnera.app.lampcontrol.SpUtil;
import com.valnera.app.lampcontrol.activity.OperateActivity;
import com.valnera.app.lampcontrol.dialog.AdjustLineDialog;
import com.valnera.app.lampcontrol.dialog.BackgroundDialog;
import com.valnera.app.lampcontrol.dialog.SetPointDialog;
import com.valnera.bt.Convert;
import com.valnera.update.AskUpdateActivity;
import com.valnera.update.UpdateHelper;
import com.valnera.update.UpdateSp;

import java.util.UUID;

public class RightMenuFragment extends BaseFragment {

    /**
     * 根布局
     */
    private View mRootView;
    /**
     * 使用说明
     */
    private TextView tv_instructions;
    /**
     * 版本信息
     */
    private TextView tv_version;
    /**
     * 是否有新版本
     */
    private ImageView iv_update_notice;
    /**
     * 灯带点数的设置项
     */
    private LinearLayout ll_point_setting;
    private TextView tv_point_setting;
    /**
     * 调整线序
     */
    private TextView tv_adjust_line;
    /**
     * 背景
     */
    private TextView tv_background;
    /**
     * 版本信息栏
     */
    private RelativeLayout rl_version;
    /**
     * SP 用户配置
     */
    private SpUtil mSpUtil;
    /**
     * 判断最新软件版本
     */
    private UpdateSp mUpdateSp;
    /**
     * 控件点击监听器
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tv_instructions: {// 使用说明
                    Intent intent = new Intent(getContext(), OperateActivity.class);
                    startActivity(intent);
                    break;
                }
                case R.id.rl_version: { //版本信息
                    // A negative compareVersion result is treated as the stored latest version
                    // being newer than 1.18; SHOW_UPDATE tells AskUpdateActivity which case
                    // applies.
                    String latestVersion = mUpdateSp.getLatestVersion();
                    Intent intent = new Intent(getContext(), AskUpdateActivity.class);
                    if (UpdateHelper.compareVersion("1.18", latestVersion) < 0) {//有新版本
                        intent.putExtra("SHOW_UPDATE", true);
                    } else {//跳转版本界面
                        intent.putExtra("SHOW_UPDATE", false);
                    }
                    startActivity(intent);
                    break;
                }
                case R.id.ll_point_setting: {
                    //灯带长度
                    SetPointDialog pointDialog = new SetPointDialog(getContext(), mMainListener);
                    // Limits the choice to 10..1024 points; the confirm callback saves it and
                    // updates tv_point_setting, which onCreateView finds before any click can
                    // happen.
                    pointDialog.setRange(10, 1024, true);
                    pointDialog.setOnConfirmListener(new SetPointDialog.OnConfirmListener() {
                        @Override
                        public void OnConfirm(int point) {
                            mSpUtil.setPointSet(point);
                            //更新显示
                            tv_point_setting.setText(String.valueOf(point));
                        }
                    });
                    pointDialog.show();
                    break;
                }
                case R.id.tv_adjust_line: {
                    AdjustLineDialog lineDialog = new AdjustLineDialog(getContext(), mMainListener);
                    // Starts the dialog from the stored order string, which notice keeps in step
                    // with the device, for example GRB.
                    lineDialog.setLineRgb(mSpUtil.getLineRgb());
                    lineDialog.show();
                    break;
                }
                case R.id.tv_background: {
                   new BackgroundDialog(getContext(),mMainListener).show();
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Everything below runs once per fragment instance; mSpUtil is set first because the
        // listeners and notice use it.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.right_menu, container, false);
            //sp工具类初始化
            mSpUtil=SpUtil.getInstance(getContext());
            tv_instructions = mRootView.findViewById(R.id.tv_instructions);
            tv_instructions.setOnClickListener(mOnClickListener);
            tv_version = mRootView.findViewById(R.id.tv_version);
            rl_version = mRootView.findViewById(R.id.rl_version);
            rl_version.setOnClickListener(mOnClickListener);
            tv_background = mRootView.findViewById(R.id.tv_background);
            tv_background.setOnClickListener(mOnClickListener);
            //版本信息初始化
            mUpdateSp = UpdateSp.getInstance(getContext());
            // The shown version is the same literal the click handler compares against.
            tv_version.setText("1.18");
            //是否有新版本
            iv_update_notice = mRootView.findViewById(R.id.iv_update_notice);
            // The marker reflects UpdateSp only at view creation; the cached view is not rechecked
            // on later calls.
            if (UpdateHelper.compareVersion("1.18", mUpdateSp.getLatestVersion()) < 0) {
                iv_update_notice.setVisibility(View.VISIBLE);
            } else {
                iv_update_notice.setVisibility(View.GONE);
            }
            //点数设置
            tv_point_setting = mRootView.findViewById(R.id.tv_point_setting);
            ll_point_setting = mRootView.findViewById(R.id.ll_point_setting);
            ll_point_setting.setOnClickListener(mOnClickListener);
            // Shows the saved count until the device or the dialog supplies a new one.
            tv_point_setting.setText(String.valueOf(mSpUtil.getPointSet()));
            //调整线序
            tv_adjust_line = mRootView.findViewById(R.id.tv_adjust_line);
            tv_adjust_line.setOnClickListener(mOnClickListener);
        }
        // Adding a view that still has a parent throws IllegalStateException, so the cached view
        // is detached from any previous container first.
        ViewGroup parent = (ViewGroup) mRootView.getParent();
        if (parent != null) {
            parent.removeView(mRootView);
        }
        return mRootView;
    }

    /**
     * 信息通告
     *
     * @param address   当前设备的地址
     * @param serviceId 服务的UUID
     * @param data      数据
     */
    @Override
    public void notice(String address, UUID serviceId, byte[] data) {
        try {
            // Drops the first 12 hex characters (bytes 0 to 5) and lower-cases the rest, so the
            // OrderSet prefixes are matched from byte 6 on against lower-case text.
            String substring = Convert.bytesToHexString(data).toLowerCase().substring(12);
            if (substring.startsWith(OrderSet.notice_light_belt_length)) {//点数
                // Skips bytes 6 and 7 and reads the remaining hex text as a decimal number: bytes
                // 03 00 give the text 0300 and a count of 300. A letter a to f makes parseInt
                // throw, and the catch drops the notice with nothing saved.
                String pointNum = substring.substring(4);
                int point = Integer.parseInt(pointNum);
                tv_point_setting.setText(String.valueOf(point));
                mSpUtil.setPointSet(point);
                // Each match returns, so only the first matching prefix in this order takes
                // effect.
                return;
            }
            if (substring.startsWith(OrderSet.notice_line_rgb)) {//rgb
                // Each of the six line-order notices stores a fixed three-letter string that
                // AdjustLineDialog receives later.
                mSpUtil.setLineRgb("RGB");
                return;
            }
            if (substring.startsWith(OrderSet.notice_line_rbg)) {//rbg
                mSpUtil.setLineRgb("RBG");
                return;
            }
            if (substring.startsWith(OrderSet.notice_line_grb)) {//grb
                mSpUtil.setLineRgb("GRB");
                return;
            }
            if (substring.startsWith(OrderSet.notice_line_brg)) {//brg
                mSpUtil.setLineRgb("BRG");
                return;
            }
            if (substring.startsWith(OrderSet.notice_line_gbr)) {//gbr
                mSpUtil.setLineRgb("GBR");
                return;
            }
            if (substring.startsWith(OrderSet.notice_line_bgr)) {//bgr
                mSpUtil.setLineRgb("BGR");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
