// Stand-in for the game-centre SDK's page (no registry serves it): once Android starts it, it
// answers the callback that waits for it and finishes.
package com.garvotor.insdk.activity;

import android.app.Activity;
import android.os.Bundle;

import com.garvotor.insdk.matrix.Matrix;

public class ContainerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Matrix.answerPage(this);
        finish();
    }
}
