/*
 * Shows the app version and handles taps on its rows. One row opens a web page in the browser, and
 * one composes a feedback e-mail with device details through an app chooser.
 */
package com.fentalix.klviewfree;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Infomation extends Activity implements View.OnClickListener{
    private TextView tv_version = null;    
    private LinearLayout ll_homepage = null;
    private LinearLayout ll_sendopinion = null;
    private LinearLayout ll_klviewenterprise = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
        // 타이틀 바 숨김
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.infomation);

        tv_version = (TextView)findViewById(R.id.tv_version);        
        ll_homepage = (LinearLayout)findViewById(R.id.ll_homepage);
        ll_sendopinion = (LinearLayout)findViewById(R.id.ll_send_opinion);
        ll_klviewenterprise = (LinearLayout)findViewById(R.id.ll_klview_enterprise);
        ll_homepage.setOnClickListener(this);
        ll_sendopinion.setOnClickListener(this);
        ll_klviewenterprise.setOnClickListener(this);

        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
            // The label is a string resource followed by versionName; if the package lookup fails,
            // the view keeps its layout text.
            tv_version.setText(getResources().getString(R.string.information_6) + pi.versionName);
        } 
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.ll_homepage) {
            Uri uri = Uri.parse("http://www.viewer-home.example");
            Intent it  = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(it);
        } 
        else if(v.getId() == R.id.ll_send_opinion) {
            String szTitle = getResources().getString(R.string.information_5);

            // The body lists model, device, build display string, manufacturer and the version
            // label text, which already carries its resource prefix, then a blank gap and a
            // resource message.
            String sz1 = "Model : " + Build.MODEL+"\n";
            String sz2 = "Device : " + Build.DEVICE+"\n";
            String sz3 = "Android Version : " + Build.DISPLAY+"\n";
            String sz4 = "Manufacturer : " + Build.MANUFACTURER+"\n";
            String sz5 = "Ver : " + tv_version.getText()+"\n";

            String szMessage = getResources().getString(R.string.information_4);
            Intent it = new Intent(android.content.Intent.ACTION_SEND);
            String[] tos = {"support@mail.example"};
            String[] ccs = {"feedback@mail.example"};
            it.putExtra(android.content.Intent.EXTRA_EMAIL, tos);
            it.putExtra(android.content.Intent.EXTRA_CC, ccs);
            it.putExtra(android.content.Intent.EXTRA_SUBJECT, szTitle);
            it.putExtra(android.content.Intent.EXTRA_TEXT, sz1+sz2+sz3+sz4+sz5+"\n\n"+szMessage);
            // The message/rfc822 type limits the chooser to apps that handle e-mail messages.
            it.setType("message/rfc822");
            startActivity(Intent.createChooser(it,getResources().getString(R.string.information_7)));
        }
        else if(v.getId() == R.id.ll_klview_enterprise) {   
        }
    }
}
