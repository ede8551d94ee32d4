/*
 * Shows no screen of its own: it immediately starts GameSdkActivity, finishes itself and turns off
 * the transition animation.
 */
package com.game.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("TAG","~~H365 SplashActivity 已禁用，直接进入 GameSdkActivity");
        startActivity(new Intent(SplashActivity.this,GameSdkActivity.class));
        finish();
        overridePendingTransition(0,0);
    }




}
