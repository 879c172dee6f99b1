package com.lanviza.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.lanviza.DeveloperOptions;
import com.lanviza.LanviZa;
import com.lanviza.engine.Engine;

import java.util.Collections;

/**
 * The example app's only screen: it starts the SDK against the app server named in the "server"
 * extra.
 */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Hello from the LanviZa example");
        setContentView(text);

        DeveloperOptions developerOptions = new DeveloperOptions();
        developerOptions.setOptions(Collections.singletonMap(Engine.APP_SERVER_ENDPOINT_OPTION, getIntent().getStringExtra("server")));
        LanviZa.begin(this, "example-app-token", developerOptions);
    }
}
