/*
 * Sample host app with a vertical layout: a banner AdView sits above a button that opens the app
 * wall. After the layout is set it fetches the banner and inits the wall, both with the same
 * position id. The fields stay package-private so ExampleLauncher can reach the banner and click
 * the button.
 */
package com.example.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import com.qq.ads.AdRequest;
import com.qq.ads.AdSize;
import com.qq.ads.AdView;
import com.qq.e.appwall.GdtAppwall;

/** An app that embeds the SDK: a banner, and a button that opens the app wall. */
public class ExampleActivity extends Activity {
    static final String POS_ID = "example-pos";
    AdView adView;
    Button wallButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        adView = new AdView(this, AdSize.BANNER, POS_ID);
        layout.addView(adView);
        wallButton = new Button(this);
        wallButton.setText("App wall");
        wallButton.setOnClickListener(v -> GdtAppwall.showAppwall());
        layout.addView(wallButton);
        setContentView(layout);

        AdRequest request = new AdRequest();
        // Refresh is given in seconds; BannerTest expects 60 to come back as 60000.
        request.setRefresh(60);
        request.addKeyValues("channel", "example");
        adView.fetchAd(request);
        GdtAppwall.init(this, POS_ID);
    }
}
