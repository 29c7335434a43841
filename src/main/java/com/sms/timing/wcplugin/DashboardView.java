package com.sms.timing.wcplugin;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.RelativeLayout;

import obravia.util.Res;

/**
 * Root view of the dashboard drawer content; gives access to its WeChat share button.
 */
public class DashboardView extends RelativeLayout
{
    public Button weChatButton;

    public DashboardView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        weChatButton = (Button) findViewById(Res.id("btn_wechat"));
    }
}
